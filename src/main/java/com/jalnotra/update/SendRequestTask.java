package com.jalnotra.update;

import android.content.Context;

final class SendRequestTask implements Runnable {
    private final Context context;

    SendRequestTask(KyUpdate.UpdateRec updateRec, Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        KyUpdate.getResponse(context, KyUpdate.appInstallUrl, KyUpdate.getApplyInfo(context, false));
    }
}
