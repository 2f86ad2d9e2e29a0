/*
 * Shows traffic-sign study cards one at a time, grouped by category. A background thread opens the
 * database and then posts MESSAGETYPE_LOADING to handler, whose UI-thread callback runs setData to
 * query the current category and draw its first sign. iCurrent picks the sign inside jtbzs and
 * iJtbz picks the category inside itemsOfJtbz. Each navigation path (previous/next buttons,
 * long-press number entry, category dialog) changes one of these indices and then redraws through
 * getView or setData. The back key is routed into btnMain's exit confirmation, and onDestroy
 * closes the database.
 */
package net.ixnomex.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixnomex.android.R;
import net.ixnomex.android.common.ActivityUtils;
import net.ixnomex.android.data.DBAdapter;
import net.ixnomex.android.data.Jtbz;

/**
 * 交通标志
 *
 */
public class JtbzActivity extends Activity {

	private Context myContext;
	private DBAdapter myDb;
	/**
	 * Signs of the current category, replaced on each setData call and indexed by iCurrent.
	 */
	private Jtbz[] jtbzs;
	/**
	 * iCurrent is the zero-based index of the sign on screen, iMax is the number of loaded signs,
	 * and iJtbz is the zero-based category index into itemsOfJtbz.
	 */
	private int iCurrent = 0, iMax = 0, iJtbz = 0;
	/**
	 * Category names; their order defines the iJtbz values used by the category dialog and the
	 * title.
	 */
	private String[] itemsOfJtbz;
	
	private TextView tvTitle;
	private TextView tvContent;
	private ImageView img;
	private Button btnMain;
	private Button btnJump;
	private Button btnPrev,btnNext;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// myDb is only assigned inside the loading thread, so it can still be null if the activity
		// is destroyed before that thread runs.
		if (myDb != null) myDb.close();
	}
	
	@Override    
	public boolean onKeyDown(int keyCode, KeyEvent event) {   
		boolean bResult = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Sends back presses through the same exit confirmation as the main button; returning
			// true stops the default back handling from closing the activity at once.
			btnMain.performClick();
			bResult = true;
        }else{
        	bResult = super.onKeyDown(keyCode, event);
        }
		
		return bResult;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jtbz);
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.adLayout);
		ActivityUtils.showAd(adLayout, this);
		
		myContext = this;
		setupView();
		
		btnJump.setText(R.string.btnJtbz);
		
		// Loaded before the thread starts, because setData indexes this array when it builds the
		// title.
		itemsOfJtbz = myContext.getResources().getStringArray(R.array.jtbz);
		
		// 启动线程读取数据
		progressDialog = ProgressDialog.show(myContext, null, getString(R.string.app_loading));
		// Opening the database runs off the UI thread, so this thread touches the UI only through
		// runOnUiThread or the handler.
		new Thread() {
			public void run() {
				try {
					myDb = new DBAdapter(myContext);
					// open() returns null when the database can't be opened.
					if (myDb.open() == null) {
						throw new Exception("加载失败 :-(");
					}
				} catch (final Exception e) {
					// The toast and the loading dialog belong to the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							ActivityUtils.showToast(myContext, e.getMessage());
							progressDialog.dismiss();
						}
					});
					
					// 关闭数据库资源
					myDb.close();
					finish();
					return;
				}
				
				// The handler was created on the main thread, so setData and the dialog dismissal
				// run there and not on this thread.
				Message msg_listData = new Message();
				msg_listData.what = MESSAGETYPE_LOADING;
				handler.sendMessage(msg_listData);
			}
		}.start();
		
		btnMain.setOnClickListener(ocl_btnMenu);
		btnJump.setOnClickListener(ocl_btnMenu);
		btnPrev.setOnClickListener(ocl_btnMenu);
		btnNext.setOnClickListener(ocl_btnMenu);
		
		btnPrev.setOnLongClickListener(ocl_btnLong);
		btnNext.setOnLongClickListener(ocl_btnLong);
	}
	
	private final static int MESSAGETYPE_LOADING = 1;
	private ProgressDialog progressDialog = null;
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGETYPE_LOADING:
					setData();
					// The loading dialog closes only after the first sign is shown, or after
					// finish() when the category has no signs.
					progressDialog.dismiss();
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void setData(){
		// The query takes a one-based category number, so iJtbz 0 asks for category 1; a null
		// result ends the activity.
		jtbzs = myDb.queryJtbz(iJtbz+1); 
		if(jtbzs != null){
			iCurrent = 0;
			iMax = jtbzs.length;
			// Builds a title such as "<sign title> (<category name>，共12题)" when the category holds
			// 12 signs.
			setTitle(String.format("%s (%s，共%d题)", getString(R.string.m_bz), itemsOfJtbz[iJtbz], iMax));
			
			getView();
		}else{
			ActivityUtils.showToast(myContext, "加载失败 :-(");
			finish();
		}
	}
	
	private void getView(){
		findViewById(R.id.top_answer).setVisibility(View.VISIBLE);
		// Shows the one-based number, so iCurrent 0 is shown as "1、" followed by the sign's title.
		tvTitle.setText((iCurrent+1) + "、" + jtbzs[iCurrent].T);
		tvTitle.setBackgroundResource(R.drawable.right_green);
		tvContent.setText(jtbzs[iCurrent].C);
		
		// 根据图片编号拼出图片资源名，如 b12
		int pic = jtbzs[iCurrent].P;
        String sPic = String.format("%s%d", "b", pic);
        // 按名称查找 drawable 资源的 id
        int id = getResources().getIdentifier(sPic, "drawable", getPackageName());
        img.setImageResource(id);
	}
	
	/**
	 * Must run after setContentView; every other method uses these view fields.
	 */
	private void setupView(){
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvContent = (TextView) findViewById(R.id.tvContent);
		img = (ImageView) findViewById(R.id.img);
		
		btnMain = (Button) findViewById(R.id.btnMain);
		btnJump = (Button) findViewById(R.id.btnJump);
		btnPrev = (Button) findViewById(R.id.btnPrev);
		btnNext = (Button) findViewById(R.id.btnNext);
	}

	/**
	 * 各个按钮的事件
	 */
	private View.OnClickListener ocl_btnMenu = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.btnMain:
					// Only the positive choice finishes the activity; the negative one just closes
					// the dialog.
					ActivityUtils.dialog(false, getString(R.string.prompt), "是否退出【交通标志】?", "是", "否", myContext, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}});
					
					break;
				
				case R.id.btnJump:
					//跳转
					AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
					builder.setTitle("请选择交通标志类别：");
					
					/**
					 * items：所显示的数组
					 * checkedItem：默认选中项
					 * listener：事件监听
					 */
					builder.setSingleChoiceItems(itemsOfJtbz, iJtbz, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							// Switching category resets to the first sign and reloads jtbzs and
							// iMax through setData.
							iJtbz = which;
							iCurrent = 0;
							dialog.dismiss();
							setData();
							ActivityUtils.showToast(myContext, String.format("已跳转到 %s :）", itemsOfJtbz[iJtbz]));
						}});
					
					builder.create().show();
					break;
				
				case R.id.btnPrev:
					//上一题
					if(iCurrent > 0){
						iCurrent--;
						
						getView();
					}else{
						ActivityUtils.showToast(myContext, "当前已是该类试题中的第一道题！");
					}
					break;
				
				case R.id.btnNext:
					//下一题
					if(iCurrent<iMax-1){
						iCurrent++;
						
						getView();
					}else{
						ActivityUtils.showToast(myContext, "当前已是该类试题中的最后一道题！");
					}
					break;
			}
		}
	};
	
	/**
	 * 各个按钮的长按事件
	 */
	private View.OnLongClickListener ocl_btnLong = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			// Long-pressing either previous or next opens the same number-entry dialog.
			setJump();
			
			// Returning true consumes the long click, so the button's normal click doesn't
			// follow it.
			return true;
		}
	};
	
	private void setJump(){
		final EditText edtJump = new EditText(myContext);
		// The number keyboard limits the characters, but the text can still be empty or too large,
		// so the OK handler checks it.
		edtJump.setInputType(InputType.TYPE_CLASS_NUMBER);
		AlertDialog dialogJump = new AlertDialog.Builder(myContext)
			.setTitle(String.format("请输入题号：1-%d", iMax))
			.setView(edtJump)
			.setPositiveButton(R.string.btnCustomOK, new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int which) {
					String strTxt = edtJump.getText().toString();
					int iTmp = 0;
					if (ActivityUtils.validateNull(strTxt)){
						try {
							iTmp = Integer.parseInt(strTxt);
						} catch (NumberFormatException e) {
							// out of int range: treated as invalid input
							iTmp = 0;
						}
						// With iMax 20, an entry of 7 moves to iCurrent 6; entries of 0 or 21 are
						// rejected.
						if(iTmp >= 1 && iTmp <= iMax){
							iCurrent = iTmp-1;
							getView();
							ActivityUtils.showToast(myContext, String.format("已跳转到第%d题 :）", iTmp));
						}else{
							ActivityUtils.showToast(getApplicationContext(), "输入有误 :-(");
						}
						
					}else{
						ActivityUtils.showToast(getApplicationContext(), "输入有误 :-(");
					}
				}
			}).setNegativeButton(R.string.btnCancel, null).create();
		
		dialogJump.show();
	}
}
