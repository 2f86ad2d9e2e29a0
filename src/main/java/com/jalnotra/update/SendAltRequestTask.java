package com.jalnotra.update;

import android.content.Context;

final class SendAltRequestTask implements Runnable {
    private final Context context;

    SendAltRequestTask(KyUpdate.UpdateRec updateRec, Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        KyUpdate.getResponse(context, KyUpdate.appGotUrl, KyUpdate.getApplyInfo(context, false));
    }
}
