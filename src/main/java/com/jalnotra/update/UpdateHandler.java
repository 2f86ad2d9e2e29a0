/*
 * Handles update results on the handler's thread: message 0 passes an AppInfo to the listener and
 * stores a computed next notify time, 1 passes an error code and message, and 2 schedules another
 * CheckUpdateTask.
 */
package com.jalnotra.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

final class UpdateHandler extends Handler {

    KyUpdate updater;
    
    UpdateHandler(KyUpdate updater){
    	this.updater = updater;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0 :
                if (updater.listener != null) {
                	updater.listener.onRecieved((AppInfo) msg.obj);
                }
                
                SharedPreferences preferences = KyUpdate.appContext.getSharedPreferences(KyUpdate.appKey, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Missing keys count as 0; for example, uploadreq_time 1000 and
                // uploadinterval_time 3 with notifyIntervalSeconds 60 give 1180.
                long nextNotifyTime = preferences.getLong("uploadreq_time", 0L)+ preferences.getInt("uploadinterval_time", 0)* updater.notifyIntervalSeconds;
                editor.putLong("lastupload_time", nextNotifyTime);
                editor.commit();
                
            break;
            case 1 :
                if (updater.listener != null) {
                	updater.listener.onFailedRecieved(msg.arg1,(String) msg.obj);
                }
            break;
            case 2 : 
    		    // msg.obj is turned into text and parsed as seconds, so 30 gives a 30000 ms delay;
    		    // a non-numeric value throws NumberFormatException.
    		    postDelayed(new CheckUpdateTask(this), Long.valueOf(msg.obj+"")*1000);
    		break;
            default :
            break;
        }
    }
}
