/*
 * Home screen that shows a nine-entry grid, built by fillMap from the parallel images and texts
 * arrays and a SimpleAdapter. Each grid position opens one feature activity, except the last,
 * which opens an about dialog. During creation it warns when external storage isn't mounted,
 * starts the SUS version update, and registers this activity as KyUpdate's listener. onRecieved
 * then offers an update whose OK button calls KyUpdate.updateApp. Back asks for confirmation
 * before exiting.
 */
package net.ixnomex.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalnotra.update.AppInfo;
import com.jalnotra.update.KyUpdate;
import com.jalnotra.update.KyUpdateInterface;
import com.lenovo.lps.sus.SUS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixnomex.android.R;
import net.ixnomex.android.common.ActivityUtils;

/**
 * Implements DialogInterface.OnClickListener with an empty handler.
 */
public class MainActivity extends Activity  implements KyUpdateInterface,DialogInterface.OnClickListener{
	
	@Override    
	 public boolean onKeyDown(int keyCode, KeyEvent event) {   
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	    	// Returning true after showing the dialog stops the default back handling; only the
	    	// dialog's confirm button finishes the activity.
	    	ActivityUtils.dialog(false, "退出提示", String.format("确定要退出%s吗？", getString(R.string.app_name)), "确定", "取消", MainActivity.this, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}});
	        
	        return true;
	    }else{
	    	return super.onKeyDown(keyCode, event);
	    }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The update listener is shut down on every destroy; onCreate sets it up again.
		KyUpdate.getInstance(this).unRegReciver(this);
		// A configuration change only recreates this activity. When the user leaves, SUS is shut
		// down and the whole process ends, which also resets static state such as
		// isStartVersionUpdateFlag.
		if (isFinishing()) {
			SUS.finish();
			System.exit(0);
		}
	}
	
	/**
	 * Static, so it lasts for the whole process and is not reset when the activity is recreated;
	 * this makes this activity try to start SUS only once per process.
	 */
	static boolean isStartVersionUpdateFlag = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		//判断sd卡是否挂载成功
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
			// The dialog doesn't block, so the setup below still runs; only its button finishes
			// the activity.
			ActivityUtils.dialog(false, "提示", "请确保SD卡状态正常！", "确定", null, MainActivity.this, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}});
        }
		
		if (!isStartVersionUpdateFlag) {
			isStartVersionUpdateFlag = true;
			// Also checks SUS's own state, so an update that is already running is not started a
			// second time.
			if (!SUS.isVersionUpdateStarted()) {
				// call lenovo init
				SUS.AsyncStartVersionUpdate(this);
			}
		}
		
		// KY Adv Update
		KyUpdate.setUpdateEnvironment(KyUpdate.UpdateEnvironment.DEFAULT);
		KyUpdate.getInstance(this).configUpdateInfo();
		KyUpdate.getInstance(this).setUpdateListener(this);
		
		// The order here must match texts and the positions in the click switch; for example,
		// position 6 is m_bz, "交通标志" and JtbzActivity.
		images = new Integer[] { 
			R.drawable.m_random, 
			R.drawable.m_order, 
			R.drawable.m_chapter, 
			R.drawable.m_zxlx, 		//专项练习
			R.drawable.m_test,		//模拟考试
			R.drawable.m_error,
			R.drawable.m_bz, 
			R.drawable.m_jq, 
			R.drawable.m_about };
		
		texts = new String[] { 
				"随机练习", 
				"顺序练习", 
				"章节练习",
				"专项练习",
				"模拟考试",
				"错题练习",
				"交通标志",
				"驾考技巧", 
				"关于我们", 
				};
		
		// 新建List
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, fillMap(),  R.layout.main_grid_item, new String[] {"itemImage", "itemText" },  new int[] { R.id.itemImage, R.id.itemText });
		
		final GridView gv = (GridView)findViewById(R.id.mainGridView);
		gv.setAdapter(simpleAdapter);
		
		// 设置GridView监听
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
				Intent intent = new Intent();
				
				// The position is the grid index, which is the same as the index into texts and
				// images.
				switch (position) {
					case 0:{
						intent.setClass(MainActivity.this, RandomActivity.class);
						startActivity(intent);
						
					}break;
					
					case 1:{
						intent.setClass(MainActivity.this, OrderActivity.class);
						startActivity(intent);
						
					}break;
					
					case 2:{
						intent.setClass(MainActivity.this, ChapterActivity.class);
						startActivity(intent);
						
					}break;
					case 3:{
						intent.setClass(MainActivity.this, ZxlxActivity.class);
						startActivity(intent);
						
					}break;
					
					case 4:{
						intent.setClass(MainActivity.this, ScoreActivity.class);
						startActivity(intent);
						
					}break;
					case 5:{
						intent.setClass(MainActivity.this, ErrorActivity.class);
						startActivity(intent);
						
					}break;
					
					case 6:{
						intent.setClass(MainActivity.this, JtbzActivity.class);
						startActivity(intent);
						
					}break;
					case 7:{
						intent.setClass(MainActivity.this, HelpActivity.class);
						startActivity(intent);
						
					}break;
					case 8:{
						//关于我们
						TextView tv = new TextView(MainActivity.this);//文字内容的控件
						// Makes web addresses, emails and phone numbers in the about text
						// tappable.
						tv.setAutoLinkMask(Linkify.ALL);
						tv.setTextSize(20);
						tv.setTextColor(Color.WHITE);
						tv.setText(getString(R.string.about));
						
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setView(tv);
						builder.setIcon(R.drawable.icon);
						builder.setTitle(R.string.app_name);
						builder.setPositiveButton("关闭", null);
						builder.create().show();
					}break;
				}
			}
		});
	}
	
	/**
	 * Empty implementation required by DialogInterface.OnClickListener.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	@Override
	public void onFailedRecieved(int errorCode, String erroMsg) {
		// Failures are only logged; the switch on errorCode contains nothing but a default case.
		Log.i("Adview", erroMsg + "");
		switch (errorCode) {
		default:
			break;
		}
	}

	@Override
	public void onRecieved(final AppInfo appInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_title));
		// Puts the publish date, version and size on one line each, with the change log on its own
		// lines at the end.
		builder.setMessage(getString(R.string.msg_publish_time) + appInfo.getPublishDate() + "\n"
				+ getString(R.string.msg_version) + appInfo.getAppVer() + "\n"
				+ getString(R.string.msg_size) + appInfo.getAppSize() + "\n"
				+ getString(R.string.msg_change_log) + "\n" + appInfo.getChangeLog());
		builder.setPositiveButton(getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only the positive button starts the download; the negative button just
						// closes the dialog.
						KyUpdate.getInstance(MainActivity.this).updateApp();
					}
				});
		builder.setNegativeButton(getString(R.string.dialog_cancel), null);
		builder.show();
	}

	// menu
	private String[] texts = null;
	private Integer[] images = null;
	
	/**
	 * Builds one map per entry of texts, reading images at the same index, so images must be at
	 * least as long as texts.
	 */
	private List<Map<String, Object>> fillMap() { 
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(); 
		for (int i = 0, j = texts.length; i < j; i++) { 
			Map<String, Object> map = new HashMap<String, Object>(); 
			map.put("itemImage", images[i]); 
			map.put("itemText", texts[i]); 
			list.add(map); 
		} 
		return list; 
	}
}
