/*
 * Runs on its own thread after this app's package is added or replaced, posting the report form to
 * the install address; the answer is discarded.
 */
package com.jalnotra.update;

import android.content.Context;

final class SendInstallRequestTask implements Runnable {
    private final Context context;

    SendInstallRequestTask(KyUpdate.UpdateRec updateRec, Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        KyUpdate.getResponse(context, KyUpdate.appInstallUrl, KyUpdate.getApplyInfo(context, false));
    }
}
