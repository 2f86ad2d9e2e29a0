/*
 * Runs on its own thread after the offered download completes, posting the report form to the got
 * address; the answer is discarded.
 */
package com.jalnotra.update;

import android.content.Context;

final class SendGotRequestTask implements Runnable {
    private final Context context;

    SendGotRequestTask(KyUpdate.UpdateRec updateRec, Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        KyUpdate.getResponse(context, KyUpdate.appGotUrl, KyUpdate.getApplyInfo(context, false));
    }
}
