/*
 * Runs a practice screen that works through one category of questions at a time. A background
 * thread opens DBAdapter and then posts a loading message to a UI-thread Handler. That Handler
 * restores the saved category and position from SharedPreferences and calls setData, which loads
 * the category's questions and renders one with getView. Answer taps store the chosen letter and
 * call setRightView, which either schedules a timer that posts back to the same Handler to click
 * Next, or highlights the matching option and calls updateError. questions must be loaded by
 * setData before getView, setRightView or the answer listener index into it.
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

public class ZxlxActivity extends Activity {
    /**
     * Name of the private SharedPreferences file that holds two ints: "zxlx" for the category
     * index and "zxlx_" for the 0-based question position within that category.
     */
    private final String PREFERENCES_NAME = "qbjk";

    /**
     * Message codes for handler. LOADING is sent once the database opens, and DATAVIEW is sent by
     * the delay timer after a correct answer.
     */
    private static final int MESSAGETYPE_LOADING = 1;
    private static final int MESSAGETYPE_DATAVIEW = 2;
    // 工具栏
    private Button btnMain, btnJump, btnPrev, btnNext;
    private RadioButton btnRA, btnRB, btnRC, btnRD;
    // 界面数据
    private RadioGroup btnRG;
    /**
     * Letter last picked by the answer listener, or '\0' when the click came from an unexpected
     * view id.
     */
    private char myAChar;
    private TextView tvQ;
    private ImageView imgQ;
    // 业务数据
    private Context myContext;
    /**
     * iCurrent is a 0-based index into questions and stays within 0..iMax-1 under Prev/Next and
     * the jump dialog. iMax is questions.length. iZxlx indexes itemsOfZxlx and is the argument
     * passed to queryZxlx.
     */
    private int iCurrent = 0, iMax = 0, iZxlx = 0;
    private Question[] questions;
    // 加载数据
    private String[] itemsOfZxlx;
    private DBAdapter myDb;
    /**
     * Shown in onCreate before the loader thread starts, and dismissed either by the LOADING
     * branch of handler or by the failure path in the thread.
     */
    private ProgressDialog progressDialog = null;

    // 结束
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // myDb is only assigned inside the loader thread, so it can still be null if the activity
        // is destroyed before that thread runs.
        if (myDb != null) myDb.close();
    }

    // 返回键监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back is routed through the Main button so it shows the same exit confirmation instead of
        // finishing the activity at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            btnMain.performClick();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answer);

        // findViewById works here only because setContentView has already inflated R.layout.answer
        // on the line above.
        ActivityUtils.showAd((LinearLayout)findViewById(R.id.adLayout), this);
        
        myContext = this;
        // setupView must run before any listener is attached below, because every widget field is
        // null until it runs.
        setupView();
        btnJump.setText(R.string.btnZxlx);
        itemsOfZxlx = myContext.getResources().getStringArray(R.array.zxlx);
        // 加载数据
        progressDialog = ProgressDialog.show(myContext, null,
                getString(R.string.app_loading));
        // Opening the database runs off the UI thread while the progress dialog is visible. On
        // success, control returns to the UI thread only through the LOADING message to handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    myDb = new DBAdapter(myContext);
                    // open() returns null when the database can't be opened.
                    if (myDb.open() == null) {
                        throw new Exception("加载失败 :-(");
                    }
                } catch (final Exception ex) {
                    // The toast and the loading dialog belong to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ActivityUtils.showToast(myContext, ex.getMessage());
                            progressDialog.dismiss();
                        }
                    });
                    // The activity closes the database and finishes from the worker thread, and
                    // return skips the LOADING message, so handler never tries to read from a
                    // database that failed to open.
                    myDb.close();
                    finish();
                    return;
                }
                Message msg_listData = new Message();
                msg_listData.what = MESSAGETYPE_LOADING;
                handler.sendMessage(msg_listData);
            }
        }.start();

        // 监听事件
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
        // Tapping the question text uses the menu listener, whose tvQ case reveals the answer
        // through setRightView.
        tvQ.setOnClickListener(ocl_btnMenu);
    }

    /**
     * Reloads questions for the current iZxlx and then renders questions[iCurrent]. Callers set
     * iCurrent first: restored from preferences on load, or reset to 0 by the category dialog.
     */
    private void setData() {
        questions = myDb.queryZxlx(iZxlx);
        if (questions != null) {
            iMax = questions.length;
            // Builds a title of the form screen name, then the category label and the count in
            // parentheses. For example, with iMax 120 it ends in "共120题)".
            setTitle(String.format("%s (%s，共%d题)",
                    getString(R.string.m_zxlx), itemsOfZxlx[iZxlx], iMax));
            getView();
        } else {
            ActivityUtils.showToast(myContext, "加载失败 :-(");
            finish();
        }
    }

    /**
     * 点击答案监听
     */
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
                myAChar = '\0';
                break;
            }
            // The choice is stored on the question object itself, so getView can re-check it when
            // the user returns to this question with Prev, Next or a jump.
            questions[iCurrent].MY = myAChar;
            setRightView();
        }
    };

    /**
     * 点击按钮监听
     */
    private View.OnClickListener ocl_btnMenu = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btnMain:
                // 退出
                ActivityUtils.dialog(false, getString(R.string.prompt),
                        "是否退出【专项练习】?", "是", "否", myContext,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                break;
            case R.id.btnJump:
                // 跳转某一类
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        myContext);
                builder.setTitle("请选择专项：");
                builder.setSingleChoiceItems(itemsOfZxlx, iZxlx,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // which is the tapped row index of itemsOfZxlx, and the same index
                                // goes to queryZxlx in setData. The position resets to 0 because
                                // the old index belongs to a different question array.
                                iZxlx = which;
                                iCurrent = 0;
                                // 保存参数
                                SharedPreferences MyPreferences = getSharedPreferences(
                                        PREFERENCES_NAME, MODE_PRIVATE);
                                SharedPreferences.Editor editor = MyPreferences.edit();
                                editor.putInt("zxlx", iZxlx);
                                editor.putInt("zxlx_", iCurrent);
                                // Both keys are committed before setData runs, so the restore path
                                // in handler reopens this category at its first question next
                                // time.
                                editor.commit();

                                dialog.dismiss();
                                setData();
                                ActivityUtils.showToast(myContext, String
                                        .format("已跳转到 %s :）", itemsOfZxlx[iZxlx]));
                            }
                        });
                builder.create().show();
                break;
            case R.id.btnPrev:
                // 上一题
                if (iCurrent > 0) {
                    iCurrent--;
                    getView();
                } else {
                    ActivityUtils.showToast(myContext, "当前已是该类试题中的第一道题！");
                }
                break;
            case R.id.btnNext:
                // 下一题
                if (iCurrent < iMax - 1) {
                    iCurrent++;
                    getView();
                } else {
                    ActivityUtils.showToast(myContext, "当前已是该类试题中的最后一道题！");
                }
                break;
            case R.id.tvQ:
                // 显示答案
                setRightView();
                break;
            default:
                break;
            }
        }
    };

    /**
     * 长按监听
     */
    private View.OnLongClickListener ocl_btnLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            setJump();
            // Returning true consumes the event, so after a long press Android performs no
            // normal click. The jump dialog opens and Prev/Next doesn't move.
            return true;
        }
    };

    /**
     * Renders questions[iCurrent]: it clears the marks left by setRightView, fills the text and
     * options, shows any image, restores the stored choice, and saves the position under "zxlx_".
     */
    private void getView() {

        findViewById(R.id.top_answer).setVisibility(View.VISIBLE);
        // 清空背景色
        btnRA.setBackgroundResource(0);
        btnRB.setBackgroundResource(0);
        btnRC.setBackgroundResource(0);
        btnRD.setBackgroundResource(0);
        // The mark's 40 dp left padding goes with it.
        btnRA.setPadding(0, 0, 0, 0);
        btnRB.setPadding(0, 0, 0, 0);
        btnRC.setPadding(0, 0, 0, 0);
        btnRD.setPadding(0, 0, 0, 0);
        // 加入试题
        tvQ.setText((iCurrent + 1) + "、" + questions[iCurrent].T);
        // 加入ABCD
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
        // 加入图片
        int mInt = questions[iCurrent].M;
        if (mInt > 0) {
            // The format uses "m" for %s and zero-pads the second argument to three digits. For
            // example, mInt 7 gives "m007", which is then looked up as a drawable name in this
            // package.
            String strImgName = String.format("%s%2$03d", "m", mInt);
            int idFlag = getResources().getIdentifier(strImgName, "drawable",
                    getPackageName());
            imgQ.setImageResource(idFlag);
            imgQ.setVisibility(View.VISIBLE);
        } else {
            imgQ.setVisibility(View.GONE);
        }
        // 加入已回答
        char myChar = questions[iCurrent].MY;
        // Checking one RadioButton unchecks the others in btnRG. The default case clears the group
        // so no earlier choice stays checked on an unanswered question ('\0').
        switch (myChar) {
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
        // 保存参数
        SharedPreferences MyPreferences = getSharedPreferences(PREFERENCES_NAME,
                0);
        SharedPreferences.Editor editor = MyPreferences.edit();
        editor.putInt("zxlx_", iCurrent);
        editor.commit();
    }

    /**
     * Compares the stored choice with the first character of V. On a match it advances after a
     * short delay. Otherwise it marks the option whose letter equals that character and calls
     * updateError with the question's ID. Tapping the question text also lands here, so revealing
     * without a matching choice takes the second path too.
     */
    private void setRightView() {
        char c = questions[iCurrent].V.charAt(0);
        // 显示答案
        if (questions[iCurrent].MY == c) {
            ActivityUtils.showToast(myContext, "答对了，自动跳转到下一题 :）");
            // 延时
            delay(10);
        } else {
            switch (c) {
            case 'A':
                btnRA.setBackgroundResource(R.drawable.right_green);
                // The 40 dp left padding makes room for the right_green mark. getView sets it back
                // to 0 when the next question is shown.
                btnRA.setPadding(ActivityUtils.formatDipToPx(myContext, 40), 0,
                        0, 0);
                break;
            case 'B':
                btnRB.setBackgroundResource(R.drawable.right_green);
                btnRB.setPadding(ActivityUtils.formatDipToPx(myContext, 40), 0,
                        0, 0);
                break;
            case 'C':
                btnRC.setBackgroundResource(R.drawable.right_green);
                btnRC.setPadding(ActivityUtils.formatDipToPx(myContext, 40), 0,
                        0, 0);
                break;
            case 'D':
                btnRD.setBackgroundResource(R.drawable.right_green);
                btnRD.setPadding(ActivityUtils.formatDipToPx(myContext, 40), 0,
                        0, 0);
                break;
            }
            myDb.updateError(questions[iCurrent].ID, 1);
        }
    }

    /**
     * 跳题
     */
    private void setJump() {
        // The number-only input keyboard limits typing, but the text is still parsed and checked
        // against the range below.
        final EditText edtJump = new EditText(myContext);
        edtJump.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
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
                                    // Converts the 1-based number typed by the user to a 0-based
                                    // index. For example, with iMax 50, input "12" sets iCurrent
                                    // to 11, while "0" or "51" falls through to the error toast.
                                    if (i >= 1 && i <= iMax) {
                                        iCurrent = i - 1;
                                        getView();
                                        ActivityUtils.showToast(myContext,
                                                String.format("已跳转到第%d题 :）", i));
                                    } else {
                                        ActivityUtils.showToast(
                                                getApplicationContext(),
                                                "输入有误 :-(");
                                    }
                                } else {
                                    ActivityUtils.showToast(
                                            getApplicationContext(),
                                            "输入有误 :-(");
                                }
                            }
                        }).setNegativeButton(R.string.btnCancel, null).create();
        dialogJump.show();
    }

    /**
     * Caches the widgets from R.layout.answer. Every other method uses these fields, so this must
     * run after setContentView and before any listener is attached.
     */
    private void setupView() {
        // 试题
        tvQ = (TextView) findViewById(R.id.tvQ);
        imgQ = (ImageView) findViewById(R.id.imgQ);
        // 4个选择按钮
        btnRG = (RadioGroup) findViewById(R.id.btnRG);
        btnRA = (RadioButton) findViewById(R.id.btnRA);
        btnRB = (RadioButton) findViewById(R.id.btnRB);
        btnRC = (RadioButton) findViewById(R.id.btnRC);
        btnRD = (RadioButton) findViewById(R.id.btnRD);
        // 工具栏
        btnMain = (Button) findViewById(R.id.btnMain);
        btnJump = (Button) findViewById(R.id.btnJump);
        btnPrev = (Button) findViewById(R.id.btnPrev);
        btnNext = (Button) findViewById(R.id.btnNext);
    }

    /**
     * Schedules one message through handler after i milliseconds, using a new Timer for each call.
     * The TimerTask runs on the timer's own thread, so it posts a message instead of touching
     * views.
     */
    private void delay(long i) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = MESSAGETYPE_DATAVIEW;
                handler.sendMessage(message);
                // The task runs once, so it cancels its timer, and the timer's thread, after
                // posting.
                timer.cancel();
            }
        }, i);
    }

    /**
     * A Handler built with no Looper argument binds to the thread that creates it. This field is
     * initialised while the activity is constructed on the main thread, so handleMessage runs on
     * the UI thread and may update views.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGETYPE_LOADING:
                // 初始化数据
                SharedPreferences MyPreferences = getSharedPreferences(
                        PREFERENCES_NAME, MODE_PRIVATE);
                iZxlx = MyPreferences.getInt("zxlx", 0);
                iCurrent = MyPreferences.getInt("zxlx_", 0);
                // 是否上次退出
                if (iZxlx > 0 || iCurrent > 0) {
                    ActivityUtils.dialogA(false, "是否继续?", String.format(
                            "上次练习到:%s,第%d题 ", itemsOfZxlx[iZxlx], iCurrent + 1), "是",
                            "否", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    setData();
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    setData();
                                    // 跳转
                                    btnJump.performClick();
                                }
                            }, myContext);
                } else {
                    setData();
                }
                // 关闭进度
                progressDialog.dismiss();
                break;
            case MESSAGETYPE_DATAVIEW:
                // Goes through the Next button's listener so the bounds check and the getView
                // refresh stay in one place.
                btnNext.performClick();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };
}
