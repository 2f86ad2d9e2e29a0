/*
 * Runs a delayed update check posted by UpdateHandler: it clears force mode, records the check
 * time, and starts a FindUpdateTask on a new thread only when a usable network exists.
 */
package com.jalnotra.update;

import com.jalnotra.update.util.CommonUtils;

final class CheckUpdateTask implements Runnable {
	
	private UpdateHandler handler;

    CheckUpdateTask(UpdateHandler handler) {
    	this.handler = handler;
    }

    @Override
	public final void run() {
    	
    	KyUpdate.setModeForce(handler.updater,false);
    	KyUpdate.saveCheckTime(KyUpdate.appContext);
		if(CommonUtils.isNetworkAvailable(KyUpdate.appContext)){
			new Thread(handler.updater.new FindUpdateTask(handler.updater.findUrl,KyUpdate.getApplyInfo(KyUpdate.appContext, true), handler.updater.modeForce)).start();
		}
    }
}
