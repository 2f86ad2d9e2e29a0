/*
 * Runs sequential practice over a question set. onCreate loads every question on a background
 * thread through DBAdapter, then posts a message to the UI-thread handler, which restores the
 * saved position and shows the first question. getView renders questions[iCurrent] and saves that
 * index to shared preferences, so navigation, jumps and resume all pass through it. Choosing an
 * option stores the letter on the question and calls setRightView, which either schedules an
 * automatic advance through delay and the handler or marks the correct option and records an error
 * in the database.
 */
package net.ixnomex.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

public class OrderActivity extends Activity {

	private Context myContext;
	private DBAdapter myDb;

	/**
	 * Sent by the loader thread once the question array is ready.
	 */
	private static final int MESSAGETYPE_LOADING = 1;
	/**
	 * Sent by the timer in delay to advance to the next question after a right answer.
	 */
	private static final int MESSAGETYPE_DATAVIEW = 2;

	private Button btnMain;
	private Button btnJump;
	private Button btnPrev;
	private Button btnNext;
	private RadioGroup btnRG;
	private RadioButton btnRA;
	private RadioButton btnRB;
	private RadioButton btnRC;
	private RadioButton btnRD;
	private TextView tvQ;
	private ImageView imgQ;

	/**
	 * Stays null until the loader thread fills it, and stays null if the query returns null.
	 */
	private Question[] questions;
	
	/**
	 * Preferences file whose "order" key holds the zero-based index of the last question shown.
	 */
	private final String PREFERENCES_NAME = "qbjk";
	/**
	 * Zero-based index into questions; prev, next and jump keep it within 0 to iMax - 1.
	 */
	private int iCurrent = 0;
	private int iMax = 0;
	private char myAChar;
	
	private ProgressDialog progressDialog = null;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// myDb is assigned on the loader thread, so it can still be null if the activity is
		// destroyed first.
		if (myDb != null) myDb.close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes through the main button so that the exit confirmation dialog is shown
			// instead of closing at once.
			btnMain.performClick();
			bResult = true;
		} else {
			bResult = super.onKeyDown(keyCode, event);
		}
		return bResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer);
		ActivityUtils.showAd((LinearLayout) findViewById(R.id.adLayout), this);
		myContext = this;
		
		// Views must be looked up before listeners are attached below and before the handler
		// renders a question.
		setupView();
		
		progressDialog = ProgressDialog.show(myContext, null, getString(R.string.app_loading));
		// Loading runs off the UI thread, and the progress dialog stays up until the handler
		// dismisses it.
		new Thread() {
			public void run() {
				try {
					myDb = new DBAdapter(myContext);
					// open() returns null when the database can't be opened.
					if (myDb.open() == null) {
						throw new Exception("加载失败 :-(");
					}
					questions = myDb.queryAllData(0);
				} catch (final Exception e) {
					// The toast and the loading dialog belong to the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							ActivityUtils.showToast(myContext, e.getMessage());
							progressDialog.dismiss();
						}
					});
					// After posting the error to the UI thread, the worker closes the database and
					// ends the activity, so no loading message is sent.
					myDb.close();
					OrderActivity.this.finish();
					return;
				}

				// The handler is created on the UI thread, so rendering happens there rather than
				// on this worker.
				Message msg_listData = new Message();
				msg_listData.what = MESSAGETYPE_LOADING;
				handler.sendMessage(msg_listData);
			}
		}.start();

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
		
		// Tapping the question text checks the stored choice against the answer, so an answer can
		// be revealed without choosing first.
		tvQ.setOnClickListener(ocl_btnMenu);
	}

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGETYPE_LOADING:
				// With no data nothing is rendered; only the progress dialog is dismissed.
				if (questions != null) {
					iCurrent = 0;
					iMax = questions.length;
					setTitle(String.format("%s (共计%d题)", getString(R.string.m_order), iMax));
					SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
					final SharedPreferences.Editor editor = preferences.edit();
					// Resume example: a saved value of 4 makes the dialog offer question 5. "Yes"
					// keeps index 4, and "No" resets to 0 and clears the saved value.
					iCurrent = preferences.getInt("order", 0);
					if (iCurrent > 0) {
						ActivityUtils.dialogA(false, "是否继续?", String.format("上次练习到:第%d题", iCurrent + 1),
								"是", "否", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								getView();
							}}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								iCurrent = 0;
								editor.putInt("order", 0);
								editor.commit();
								getView();
							}}, myContext);
					} else {
						getView();
					}
				}
				progressDialog.dismiss();
				break;
			case MESSAGETYPE_DATAVIEW:
				// Reuses the Next button's bounds check, so on the last question the automatic
				// advance shows the last-question toast instead.
				btnNext.performClick();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private View.OnClickListener ocl_btnAnswer = new View.OnClickListener() {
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
				myAChar = 0x00;
				break;
			}
			// Saving the letter on the question lets getView re-check the same option when the
			// user returns to it.
			questions[iCurrent].MY = myAChar;
			setRightView();
		}
	};
	
	private View.OnClickListener ocl_btnMenu = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnMain:
				ActivityUtils.dialog(false, getString(R.string.prompt), "是否退出【顺序练习】?", "是", "否", myContext,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								OrderActivity.this.finish();
							}
						});
				break;
			case R.id.btnJump:
				// 试题跳转
				final EditText edtJump = new EditText(myContext);
				edtJump.setInputType(InputType.TYPE_CLASS_NUMBER);
				AlertDialog dialogJump = new AlertDialog.Builder(myContext).setTitle(
						String.format("请输入题号：1-%d", iMax)).setView(edtJump).
						setPositiveButton(R.string.btnCustomOK,	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String str = edtJump.getText().toString();
								if (ActivityUtils.validateNull(str)) {
									int i;
									try {
										i = Integer.parseInt(str);
									} catch (NumberFormatException e) {
										// out of int range: treated as invalid input
										i = 0;
									}
									if (i >= 1 && i <= iMax) {
										iCurrent = i - 1;
										getView();
										ActivityUtils.showToast(myContext, String.format("已跳转到第%d题 :）", i));
									} else {
										ActivityUtils.showToast(getApplicationContext(), "输入有误 :-(");
									}
								} else {
									ActivityUtils.showToast(getApplicationContext(), "输入有误 :-(");
								}
							}
						}).
						setNegativeButton(R.string.btnCancel, null).create();
				dialogJump.show();
				break;
			case R.id.btnPrev:
				if (iCurrent > 0) {
					iCurrent--;
					getView();
				} else {
					ActivityUtils.showToast(myContext, "当前已是该类试题中的第一道题！");
				}
				break;
			case R.id.btnNext:
				// The index stops at iMax - 1; at that point a toast appears instead.
				if (iCurrent < iMax - 1) {
					iCurrent++;
					getView();
				} else {
					ActivityUtils.showToast(myContext, "当前已是该类试题中的最后一道题！");
				}
				break;
			case R.id.tvQ:
				setRightView();
				break;
			default:
				break;
			}
		}
	};

	private View.OnLongClickListener ocl_btnLong = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			setJump();
			// Returning true consumes the press, so after the jump dialog opens no ordinary
			// click runs on release to move one question.
			return true;
		}
	};

	/**
	 * Clears any right-answer mark, fills the question text and options, shows or hides the image
	 * and restores the saved choice, then saves iCurrent as the resume position.
	 */
	private void getView() {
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
		tvQ.setText((iCurrent + 1) + "、" + questions[iCurrent].T);
		// A value of 1 means four options. Any other value is shown as a true/false question with
		// options C and D hidden.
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
			btnRC.setText("");
			btnRD.setText("");
			btnRC.setVisibility(View.GONE);
			btnRD.setVisibility(View.GONE);
		}
		int mInt = questions[iCurrent].M;
		if(mInt>0) {
			// Builds the drawable name from the image number padded to three digits, so M = 7
			// gives "m007".
			String strImgName = String.format("%s%2$03d","m",mInt); 
			int idFlag = getResources().getIdentifier(strImgName, "drawable", getPackageName());
			imgQ.setImageResource(idFlag);
			imgQ.setVisibility(View.VISIBLE);
		} else {
			imgQ.setVisibility(View.GONE);
		}
		// A question with no stored letter clears the group, so a choice from the previous
		// question does not carry over.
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
			break;
		}
		SharedPreferences MyPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = MyPreferences.edit();
		editor.putInt("order", iCurrent);
		editor.commit();
	}

	/**
	 * The first character of V is the correct letter. A match schedules a move to the next
	 * question, and any other choice marks the correct option and records the question as an
	 * error.
	 */
	private void setRightView() {
		char correct = questions[iCurrent].V.charAt(0);
		if(questions[iCurrent].MY == correct) {
			ActivityUtils.showToast(myContext, "答对了，自动跳转到下一题 :）");
			// Advancing goes through a timer message rather than a direct click, so this click
			// finishes before the view changes.
			delay(10);
		} else {
			switch (correct) {
			case 'A':
				btnRA.setBackgroundResource(R.drawable.right_green);
				// The 40 dp left padding makes room for the mark background; getView resets both.
				btnRA.setPadding(ActivityUtils.formatDipToPx(myContext, 40), 0, 0, 0);
				break;
			case 'B':
				btnRB.setBackgroundResource(R.drawable.right_green);
				btnRB.setPadding(ActivityUtils.formatDipToPx(myContext, 40), 0, 0, 0);
				break;
			case 'C':
				btnRC.setBackgroundResource(R.drawable.right_green);
				btnRC.setPadding(ActivityUtils.formatDipToPx(myContext, 40), 0, 0, 0);
				break;
			case 'D':
				btnRD.setBackgroundResource(R.drawable.right_green);
				btnRD.setPadding(ActivityUtils.formatDipToPx(myContext, 40), 0, 0, 0);
				break;
			default:
				break;
			}
			// Runs for every wrong check, including a tap on the question text, so the same
			// question can be recorded more than once.
			myDb.updateError(questions[iCurrent].ID, 1);
		}
	}

	/**
	 * Shows the same number-entry dialog as the jump button; long presses on previous and next
	 * open it.
	 */
	private void setJump() {
		// 试题跳转
		final EditText edtJump = new EditText(myContext);
		edtJump.setInputType(InputType.TYPE_CLASS_NUMBER);
		AlertDialog dialogJump = new AlertDialog.Builder(myContext).setTitle(
				String.format("请输入题号：1-%d", iMax)).setView(edtJump).
				setPositiveButton(R.string.btnCustomOK,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String str = edtJump.getText().toString();
						if (ActivityUtils.validateNull(str)) {
							int i;
							try {
								i = Integer.parseInt(str);
							} catch (NumberFormatException e) {
								// out of int range: treated as invalid input
								i = 0;
							}
							if (i >= 1 && i <= iMax) {
								iCurrent = i - 1;
								getView();
								ActivityUtils.showToast(myContext, String.format("已跳转到第%d题 :）", i));
							} else {
								ActivityUtils.showToast(getApplicationContext(), "输入有误 :-(");
							}
						} else {
							ActivityUtils.showToast(getApplicationContext(), "输入有误 :-(");
						}
					}
				}).
				setNegativeButton(R.string.btnCancel, null).create();
		dialogJump.show();
	}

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
	
	/**
	 * The task posts one message back to the UI thread, then cancels its timer and thread.
	 */
	private void delay(long delayMillis) {
		// Each call creates its own timer thread, which ends through the cancel inside the task
		// after one run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = MESSAGETYPE_DATAVIEW;
				handler.sendMessage(message);
				timer.cancel();
			}
		}, delayMillis);
	}

}
