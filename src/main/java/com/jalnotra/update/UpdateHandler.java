package com.jalnotra.update;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

final class UpdateHandler extends Handler {

    KyUpdate updater;
    
    UpdateHandler(KyUpdate updater){
    	super();
    	this.updater = updater;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0 :
                if (updater.listener != null) {
                	updater.listener.onRecieved((AppInfo) msg.obj);
                }
                
                SharedPreferences localSharedPreferences = KyUpdate.appContext.getSharedPreferences(KyUpdate.appKey,	0);
                SharedPreferences.Editor localEditor = localSharedPreferences.edit();
                long l = localSharedPreferences.getLong("uploadreq_time", 0L)+ localSharedPreferences.getInt("uploadinterval_time", 0)* updater.notifyIntervalSeconds;
                localEditor.putLong("lastupload_time", l);
                localEditor.commit();
                
            break;
            case 1 :
                if (updater.listener != null) {
                	updater.listener.onFailedRecieved(msg.arg1,(String) msg.obj);
                }
            break;
            case 2 : 
    		    UpdateHandler.this.postDelayed(new CheckUpdateTask(UpdateHandler.this), Long.valueOf(msg.obj+"")*1000);
    		break;
            default :
            break;
        }
    }
}
