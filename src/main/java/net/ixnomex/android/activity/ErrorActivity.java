/*
 * Shows the wrong-answer questions stored in the database, one at a time, and lets the user answer
 * them again. onCreate starts a worker thread that opens DBAdapter and loads the questions, then
 * posts MESSAGETYPE_LOADING to handler. On the UI thread, handler sets iMax and draws the first
 * question through getView. Answering stores the letter in the question and calls setRightView. A
 * correct answer starts a short Timer that posts MESSAGETYPE_DATAVIEW, which clicks Next. Prev and
 * Next move iCurrent within 0..iMax-1, and a long press on either one opens a dialog to jump to a
 * question number.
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

/**
 * The Jump button is relabelled in onCreate and, after confirmation, clears the stored errors.
 */
public class ErrorActivity extends Activity {
	/**
	 * Last letter picked, or 0 when the clicked view is not one of the four options.
	 */
	private char myAChar;
	/**
	 * Zero-based index of the shown question, kept in 0..iMax-1 by the navigation code.
	 */
	private int iCurrent = 0;
	/**
	 * Number of loaded questions; it stays 0 until handler receives MESSAGETYPE_LOADING.
	 */
	private int iMax = 0;
	private Question[] questions;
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

	private ProgressDialog progressDialog = null;
	private Context myContext;
	private DBAdapter myDb;

	private static final int MESSAGETYPE_LOADING = 1;
	private static final int MESSAGETYPE_DATAVIEW = 2;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// myDb is null if the activity is destroyed before the worker thread creates it.
		if (myDb != null) myDb.close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			btnMain.performClick();
			break;
		default:
			bResult = super.onKeyDown(keyCode, event);
			break;
		}
		return bResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer);
		ActivityUtils.showAd((LinearLayout) findViewById(R.id.adLayout), this);
		myContext = this;
		setupView();
		// The layout is shared, so the Jump button is relabelled here and handled as "clear" in
		// ocl_btnMenu.
		btnJump.setText(R.string.btnClear);
		progressDialog = ProgressDialog.show(myContext, null,
				getString(R.string.app_loading));

		// The database is opened and queried off the UI thread. The results reach the UI only
		// through handler.
		new Thread() {
			public void run() {
				try {
					myDb = new DBAdapter(myContext);
					// open() returns null when the database can't be opened.
					if (myDb.open() == null) {
						throw new Exception("加载失败 :-(");
					}
					questions = myDb.queryError();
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
				// This is sent only after the database opened. questions is still null when no
				// errors are recorded, and the handler then finishes the activity.
				Message msg_listData = new Message();
				msg_listData.what = MESSAGETYPE_LOADING;
				handler.sendMessage(msg_listData);
			}
		}.start();

		// One listener handles all four bar buttons and the question text, dispatching on the view
		// id.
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

	/**
	 * Draws questions[iCurrent], so questions must be non-null and iCurrent in range. Backgrounds
	 * are reset on every call so that a right-answer mark from another question does not stay.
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
		// The number shown is 1-based: index 0 is shown as 1.
		tvQ.setText((iCurrent + 1) + "、" + questions[iCurrent].T);
		// o equal to 1 selects four options. Any other value shows two fixed choices and hides C
		// and D.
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

		if (mInt > 0) {
			// The format pads M to three digits after "m", so 7 gives "m007" and 123 gives "m123".
			// The drawable is looked up by that name at runtime.
			String strImgName = String.format("%s%2$03d", "m", mInt);
			int idFlag = getResources().getIdentifier(strImgName, "drawable",
					getPackageName());
			imgQ.setImageResource(idFlag);
			imgQ.setVisibility(View.VISIBLE);
		} else {
			imgQ.setVisibility(View.GONE);
		}

		// Restores the letter stored earlier in MY, so going back to a question shows the previous
		// pick. Any other value clears the group.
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
	}

	/**
	 * Compares MY with the first character of V. A match shows a toast and schedules a move to the
	 * next question. Otherwise the option whose letter equals V's first character gets the mark
	 * and a 40 dp left padding. Clicking the question text also calls this, which shows the answer
	 * without picking one.
	 */
	private void setRightView() {
		char c = questions[iCurrent].V.charAt(0);
		if (questions[iCurrent].MY == c) {
			ActivityUtils.showToast(myContext, "答对了，自动跳转到下一题 :）");
			// 10 ms; the move to the next question happens later through handler, not inside this
			// call.
			delay(10);
		} else {
			switch (c) {
			case 'A':
				btnRA.setBackgroundResource(R.drawable.right_green);
				btnRA.setPadding(
						ActivityUtils.formatDipToPx(myContext, 40),0,0,0);
				break;
			case 'B':
				btnRB.setBackgroundResource(R.drawable.right_green);
				btnRB.setPadding(
						ActivityUtils.formatDipToPx(myContext, 40),0,0,0);
				break;
			case 'C':
				btnRC.setBackgroundResource(R.drawable.right_green);
				btnRC.setPadding(
						ActivityUtils.formatDipToPx(myContext, 40),0,0,0);
				break;
			case 'D':
				btnRD.setBackgroundResource(R.drawable.right_green);
				btnRD.setPadding(
						ActivityUtils.formatDipToPx(myContext, 40),0,0,0);
				break;
			}
		}
	}

	/**
	 * The dialog asks for a 1-based number. For example, 3 within 1..iMax sets iCurrent to 2 and
	 * redraws. Empty text, 0, numbers above iMax and numbers too large for an int all give the
	 * error toast.
	 */
	private void setJump() {
		final EditText edtJump = new EditText(myContext);
		// A number input type keeps the keyboard to digits, but empty text is still possible and
		// is checked below.
		edtJump.setInputType(InputType.TYPE_CLASS_NUMBER);
		AlertDialog dialogJump = new AlertDialog.Builder(myContext)
				.setTitle(String.format("请输入题号：1-%d", iMax)).setView(edtJump)
				.setPositiveButton(R.string.btnCustomOK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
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
										ActivityUtils
												.showToast(
														myContext,
														String.format(
																"已跳转到第%d题 :）",
																i));
									} else {
										ActivityUtils.showToast(
												getApplicationContext(),
												"输入有误 :-(");
									}
								} else {
									ActivityUtils.showToast(
											getApplicationContext(), "输入有误 :-(");
								}
							}
						}).setNegativeButton(R.string.btnCancel, null).create();
		dialogJump.show();
	}

	private Button.OnClickListener ocl_btnAnswer = new Button.OnClickListener() {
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
				myAChar = 0;
				break;
			}
			// The pick is stored in the shared question object, so it lasts while the user moves
			// between questions.
			questions[iCurrent].MY = myAChar;
			setRightView();
		}
	};

	private Button.OnClickListener ocl_btnMenu = new Button.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnMain: {
				ActivityUtils.dialog(false, getString(R.string.prompt),
						"是否退出【错题练习】?", "是", "否", myContext,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						});
			}
				break;
			case R.id.btnJump: {
				ActivityUtils.dialog(false, "提示", "确定清空所有错题吗？", "确定", "取消",
						myContext, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// After this call the activity closes, so the emptied list is
								// never drawn.
								myDb.updateError(0, 0);
								ActivityUtils.showToast(myContext,
										"已清空错题练习 :）");
								dialog.dismiss();
								finish();
							}
						});
			}
				break;
			case R.id.btnPrev: {
				if (iCurrent > 0) {
					iCurrent--;
					getView();
				} else {
					ActivityUtils.showToast(myContext, "当前已是该类试题中的第一道题！");
				}
			}
				break;
			case R.id.btnNext: {
				// With iMax = 5, Next at index 4 shows the last-question toast, and the index
				// stays 4.
				if (iCurrent < iMax - 1) {
					iCurrent++;
					getView();
				} else {
					ActivityUtils.showToast(myContext, "当前已是该类试题中的最后一道题！");
				}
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

	/**
	 * Returning true consumes the press, so no normal click follows on release.
	 */
	private Button.OnLongClickListener ocl_btnLong = new Button.OnLongClickListener() {
		public boolean onLongClick(View v) {
			setJump();
			return true;
		}
	};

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
	 * Created during construction on the UI thread, so handleMessage runs there. This lets the
	 * worker thread and the Timer change views safely.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGETYPE_LOADING: {
				// questions is null when no errors are recorded. iMax is set here, and the
				// navigation bounds depend on it.
				if (questions != null) {
					iCurrent = 0;
					iMax = questions.length;
					setTitle(String.format("%s (共计%d题)",
							getString(R.string.m_error), iMax));
					getView();
				} else {
					ActivityUtils.showToast(myContext, "错题练习中无数据,请进行其它练习 :-(");
					finish();
				}
				progressDialog.dismiss();
				break;
			}
			case MESSAGETYPE_DATAVIEW:
				// Reuses the Next button logic, so the auto-advance keeps the same bounds check
				// and toast on the last question.
				btnNext.performClick();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The Timer thread cannot touch views, so it only sends MESSAGETYPE_DATAVIEW to handler. i is
	 * in milliseconds.
	 */
	private void delay(long i) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = MESSAGETYPE_DATAVIEW;
				handler.sendMessage(message);
				// Each call creates its own Timer. The task cancels it, ending its thread, after
				// its single run.
				timer.cancel();
			}
		}, i);
	}
}
