/*
 * Runs a random-order practice quiz over the questions that DBAdapter.queryAllData(1) returns,
 * loading them on a worker thread that then posts MESSAGETYPE_LOADING to handler so the first
 * question is drawn on the UI thread. Tapping an answer stores the letter in that Question and
 * calls setRightView. A correct answer starts a short timer whose MESSAGETYPE_DATAVIEW message
 * makes handler click Next. A wrong answer marks the right option green and records the question
 * through updateError. Prev, Next and the jump dialog all move iCurrent and redraw through
 * getView, and the back key goes through the same exit confirmation as the main-menu button.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.ixnomex.android.R;
import net.ixnomex.android.common.ActivityUtils;
import net.ixnomex.android.data.DBAdapter;
import net.ixnomex.android.data.Question;

public class RandomActivity extends Activity {
	/**
	 * Zero-based index into questions; Prev, Next and the jump dialog each check the range before
	 * changing it, so it stays within 0..iMax-1.
	 */
	private int iCurrent = 0;// 当前的题号，从0开始
	/**
	 * Stays 0 until handler copies questions.length, so before loading Next's check (iCurrent <
	 * -1) fails and the jump title reads 1-0.
	 */
	private int iMax = 0;// 共有题目多少道

	private DBAdapter myDb;// 数据库
	private Context myContext;
	/**
	 * Assigned on the loader thread and read by handler on the UI thread only after the loading
	 * message arrives.
	 */
	private Question[] questions;

	private ProgressDialog progressDialog = null;
	// 控件
	private TextView tvQ;
	private ImageView imgQ;
	private RadioGroup btnRG;
	private RadioButton btnRA;
	private RadioButton btnRB;
	private RadioButton btnRC;
	private RadioButton btnRD;
	private Button btnMain;
	private Button btnJump;
	private Button btnPrev;
	private Button btnNext;

	/**
	 * Letter of the last tapped option; any other view id gives (char) 0, which matches no case in
	 * getView and so clears the group.
	 */
	private char myAChar;

	private View.OnClickListener ocl_btnAnswer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnRA:
				myAChar = 'A';
				break;
			case R.id.btnRB:
				myAChar = 'B';
				break;
			case R.id.btnRC:
				myAChar = 'C';
				break;
			case R.id.btnRD:
				myAChar = 'D';
				break;
			default:
				myAChar = (char) 0;
			}
			// Saving the choice on the Question lets getView re-check the same button when the
			// user comes back to this question.
			questions[iCurrent].MY = myAChar;
			setRightView();
		}
	};
	// 主菜单按钮的监听事件
	private View.OnClickListener ocl_btnMenu = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnMain:
				ActivityUtils.dialog(false, 
						  getString(R.string.prompt),
						  "是否退出【随机练习】?", 
						  "是", "否",
						  myContext,
						  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}});
				break;
			case R.id.btnJump:
				setJump();
				break;
			case R.id.btnPrev:
				if (iCurrent > 0) {
					iCurrent--;
					getView();
				}else
					ActivityUtils.showToast(myContext, "当前已是该类试题中的第一道题！");
				break;
			case R.id.btnNext:
				if (iCurrent < iMax - 1) {
					iCurrent++;
					getView();
				} else
					ActivityUtils.showToast(myContext, "当前已是该类试题中的最后一道题！");
				break;
				// Tapping the question text runs the answer check with whatever MY holds,
				// revealing the right option when it doesn't match.
				case R.id.tvQ:
					setRightView();
					break;
			}
		}
	};
	// 上一题和下一题的长按事件
	private View.OnLongClickListener ocl_btnLong = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Long-pressing Prev or Next opens the same jump dialog as btnJump.
			setJump();
			// Returning true consumes the long press, so no normal click fires when the finger
			// is released.
			return true;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (myDb != null) myDb.close();// 记得要关闭数据库
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Routing back through btnMain shows the exit confirmation; returning true stops the
			// default finish.
			btnMain.performClick();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer);

	    // 嵌入广告联盟窗口
		LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
        ActivityUtils.showAd(layout, this);
        
		this.myContext = this;

		setupView();

		progressDialog = ProgressDialog.show(myContext, null, 
				getString(R.string.app_loading));
		// Runs the database work off the UI thread; only the toast and dialog calls are posted
		// back with runOnUiThread.
		new Thread() {
			public void run() {
				try {
					myDb = new DBAdapter(myContext);
					// open() returns null when the database can't be opened.
					if (myDb.open() == null) {
						throw new Exception("加载失败 :-(");
					}
					questions = myDb.queryAllData(1);//专门给随机练习用的一个函数
				} catch (final Exception e) {
					// The toast and the loading dialog belong to the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							ActivityUtils.showToast(myContext, e.getMessage());
							progressDialog.dismiss();
						}
					});
					myDb.close();
					finish();
					return;
				}

				// The message is sent only after the database opened. The handler checks questions
				// for null before showing anything.
				Message msg_listData = new Message();
				msg_listData.what = MESSAGETYPE_LOADING;
				handler.sendMessage(msg_listData);

			};
		}.start();

		// 对控件添加监听器
		btnMain.setOnClickListener(ocl_btnMenu);
		btnJump.setOnClickListener(ocl_btnMenu);
		btnPrev.setOnClickListener(ocl_btnMenu);
		btnNext.setOnClickListener(ocl_btnMenu);
		btnRA.setOnClickListener(ocl_btnAnswer);
		btnRB.setOnClickListener(ocl_btnAnswer);
		btnRC.setOnClickListener(ocl_btnAnswer);
		btnRD.setOnClickListener(ocl_btnAnswer);
		btnPrev.setOnLongClickListener(ocl_btnLong);
		btnNext.setOnLongClickListener(ocl_btnLong);
		tvQ.setOnClickListener(ocl_btnMenu);
	}

	// 获取要显示的内容
	private void getView() {
		// Clears the green mark and padding left by setRightView on the previous question before
		// drawing this one.
		findViewById(R.id.top_answer).setVisibility(View.VISIBLE);
		btnRA.setBackgroundResource(0);
		btnRB.setBackgroundResource(0);
		btnRC.setBackgroundResource(0);
		btnRD.setBackgroundResource(0);
		// The mark's 40 dp left padding goes with it.
		btnRA.setPadding(0, 0, 0, 0);
		btnRB.setPadding(0, 0, 0, 0);
		btnRC.setPadding(0, 0, 0, 0);
		btnRD.setPadding(0, 0, 0, 0);
		// Shown number is one-based, e.g. iCurrent 0 gives "1、" before the stem.
		tvQ.setText(iCurrent+1+"、"+questions[iCurrent].T);

		// o equal to 1 shows four options; any other value shows a two-option true/false layout
		// with C and D hidden.
		if (questions[iCurrent].o == 1) {
			btnRA.setText("A、" + questions[iCurrent].A);
			btnRB.setText("B、" + questions[iCurrent].B);
			btnRC.setText("C、" + questions[iCurrent].C);
			btnRD.setText("D、" + questions[iCurrent].D);
			btnRC.setVisibility(View.VISIBLE);
			btnRD.setVisibility(View.VISIBLE);
		} else {
			btnRA.setText("A、正确");
			btnRB.setText("B、错误");
			btnRC.setVisibility(View.GONE);
			btnRD.setVisibility(View.GONE);
		}

		// 显示题图
		int mInt = questions[iCurrent].M;
		if (mInt > 0) {
			// Builds the drawable name from "m" and M zero-padded to three digits, e.g. M=7 gives
			// m007 and M=123 gives m123, then looks it up by name.
			String strImgName = String.format("%s%2$03d", "m", mInt);
			int idFlag = getResources().getIdentifier(strImgName, "drawable",
					getPackageName());
			imgQ.setImageResource(idFlag);
			imgQ.setVisibility(View.VISIBLE);
		} else
			imgQ.setVisibility(View.GONE);

		// Restores the stored choice; a question never answered has MY (char) 0, so the group is
		// cleared.
		switch (questions[iCurrent].MY) {
		case 'A':
			btnRA.setChecked(true);
			break;
		case 'B':
			btnRB.setChecked(true);
			break;
		case 'C':
			btnRC.setChecked(true);
			break;
		case 'D':
			btnRD.setChecked(true);
			break;
		default:
			btnRG.clearCheck();
		}
	}

	// 答对则自动跳到下一题，答错则正确答案处显示绿底并记入错题
	private void setRightView() {
		// Only V's first character is compared, e.g. V "B" matches a stored 'B'.
		char rightAnswer = questions[iCurrent].V.charAt(0);
		if (questions[iCurrent].MY == rightAnswer){
			ActivityUtils.showToast(myContext, "答对了，自动跳转到下一题 :）");
			// Schedules the MESSAGETYPE_DATAVIEW message 10 ms later; on the last question the
			// resulting Next click only shows the last-question toast.
			delay(10);
		}else {
			switch (rightAnswer) {
			case 'A':
				btnRA.setBackgroundResource(R.drawable.right_green);
			    // 40 dp is converted to pixels so the text clears the green mark; getView resets
			    // it to 0.
			    btnRA.setPadding(ActivityUtils.formatDipToPx(myContext,40), 0, 0, 0);
				break;
			case 'B':
				btnRB.setBackgroundResource(R.drawable.right_green);
			    btnRB.setPadding(ActivityUtils.formatDipToPx(myContext,40), 0, 0, 0);
				break;
			case 'C':
				btnRC.setBackgroundResource(R.drawable.right_green);
			    btnRC.setPadding(ActivityUtils.formatDipToPx(myContext,40), 0, 0, 0);
				break;
			case 'D':
				btnRD.setBackgroundResource(R.drawable.right_green);
			    btnRD.setPadding(ActivityUtils.formatDipToPx(myContext,40), 0, 0, 0);
				break;
			}

			// Each wrong attempt, including one from tapping the question text, calls updateError
			// with this question's ID and 1.
			myDb.updateError(questions[iCurrent].ID, 1);// 记入错题
		}

	}

	// 跳转到小题
	private void setJump() {
		final EditText edtJump = new EditText(myContext);
		edtJump.setInputType(InputType.TYPE_CLASS_NUMBER);
		// 跳转到指定题号
		AlertDialog dialogJump = new AlertDialog.Builder(myContext)
				.setTitle(String.format("请输入题号：1-%d",iMax))
				.setView(edtJump)
				.setPositiveButton(R.string.btnCustomOK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String input = edtJump.getText().toString();
						if (ActivityUtils.validateNull(input)) {
							int number;
							try {
								number = Integer.parseInt(input);
							} catch (NumberFormatException e) {
								// out of int range: treated as invalid input
								number = 0;
							}
							// Accepts 1..iMax and converts to zero-based, e.g. input 5 sets
							// iCurrent 4.
							if (number >= 1 && number <= iMax) {
								iCurrent = number - 1;
								getView();
								ActivityUtils.showToast(myContext, String.format("已跳转到第%d题 :）", number));
							}
							else
								ActivityUtils.showToast(getApplicationContext(), "输入有误 :-(");
						} else
							ActivityUtils.showToast(getApplicationContext(), "输入有误 :-(");
					}
				}).setNegativeButton(R.string.btnCancel, null).create();
		dialogJump.show();
	}

	// user defined methods
	private void setupView() {
		tvQ = (TextView) findViewById(R.id.tvQ);
		imgQ = (ImageView) findViewById(R.id.imgQ);
		btnRG = (RadioGroup) findViewById(R.id.btnRG);
		btnRA = (RadioButton) findViewById(R.id.btnRA);
		btnRB = (RadioButton) findViewById(R.id.btnRB);
		btnRC = (RadioButton) findViewById(R.id.btnRC);
		btnRD = (RadioButton) findViewById(R.id.btnRD);
		btnMain = (Button) findViewById(R.id.btnMain);
		btnJump = (Button) findViewById(R.id.btnJump);
		btnPrev = (Button) findViewById(R.id.btnPrev);
		btnNext = (Button) findViewById(R.id.btnNext);
	}

	private static final int MESSAGETYPE_LOADING = 1;
	private static final int MESSAGETYPE_DATAVIEW = 2;
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGETYPE_LOADING:
				// When loading produced no array, nothing is drawn but the loading dialog is still
				// dismissed.
				if (questions != null) {
					iCurrent = 0;
					iMax= questions.length;
					setTitle(String.format("%s (共计%d题)", getString(R.string.m_random), iMax));
					getView();
				}

				progressDialog.dismiss();
				break;
			case MESSAGETYPE_DATAVIEW:
				// Clicking Next reuses its bounds check and redraw instead of changing iCurrent
				// here.
				btnNext.performClick();
				break;
			}
			super.handleMessage(msg);
		}
	};
	//自定时延迟函数
	private void delay(long delayMillis) {
		// One-shot timer that cancels itself after sending, so its thread ends after one message.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = MESSAGETYPE_DATAVIEW;
				handler.sendMessage(message);
				timer.cancel();
			}
		}, delayMillis);
	}

}
