/*
 * Runs a chapter-by-chapter quiz over questions loaded from DBAdapter. onCreate opens the database
 * on a worker thread, which posts MESSAGETYPE_LOADING to handler; handler restores the saved
 * chapter and question index from preferences, may ask whether to resume, then calls setData,
 * which loads the chapter and has getView render the current question. Choosing an option stores
 * the letter in the question and calls setRightView, which either schedules an advance (delay,
 * then MESSAGETYPE_DATAVIEW, then a btnNext click) or marks the correct option and flags the
 * question as an error. iChapter, iCurrent, iMax and questions are shared by all these paths.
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

public class ChapterActivity extends Activity {

    /**
     * Preferences file shared by getView, the chapter picker and handler. "chapter" holds the
     * zero-based chapter index and "chapter_" the zero-based question index.
     */
    private final String PREFERENCES_NAME = "qbjk";
    private static final int MESSAGETYPE_LOADING = 1;
    private static final int MESSAGETYPE_DATAVIEW = 2;
    /**
     * Zero-based index into questions; prev/next keep it within 0..iMax-1.
     */
    private int iCurrent = 0; // 当前问题记录
    private int iMax = 0; // 总题数
    /**
     * Zero-based, while the database chapter number is iChapter + 1.
     */
    private int iChapter = 0; // 当前章节
    private RadioGroup btnRG;
    private DBAdapter myDb;
    /**
     * Letter of the option just clicked, or '\0' when the click came from an unexpected view id.
     */
    private char myAChar;
    private TextView tvQ;
    private ImageView imgQ;
    private Button btnMain;
    private Button btnJump;
    private Button btnPrev;
    private Button btnNext;
    private RadioButton btnRA;
    private RadioButton btnRB;
    private RadioButton btnRC;
    private RadioButton btnRD;
    /**
     * Null until setData first runs; replaced whenever the chapter changes.
     */
    private Question[] questions;
    private Context myContext;
    private ProgressDialog progressDialog = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // myDb is assigned on the worker thread, so it can still be null if the activity is
        // destroyed early.
        if (myDb != null) myDb.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bDone = false;
        // Back goes through btnMain, so the user sees the exit confirmation instead of the
        // activity closing at once; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            btnMain.performClick();
            bDone = true;
        } else {
            bDone = super.onKeyDown(keyCode, event);
        }
        return bDone;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answer);
        // 广告
        ActivityUtils.showAd((LinearLayout) findViewById(R.id.adLayout), this);
        myContext = this;
        setupView();
        btnJump.setText(R.string.btnPart);
        // Stays visible until handler finishes MESSAGETYPE_LOADING, or until the error path below
        // dismisses it.
        progressDialog = ProgressDialog.show(myContext, null,
                getString(R.string.app_loading));
        // Opening the database runs off the UI thread, and only a successful open posts
        // MESSAGETYPE_LOADING.
        new Thread() {
            @Override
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
                    myDb.close();
                    finish();
                    // Returning here skips the loading message, so handler never calls setData
                    // after a failed open.
                    return;
                }
                Message msg_listData = new Message();
                msg_listData.what = MESSAGETYPE_LOADING;
                handler.sendMessage(msg_listData);
            }
        }.start();
        // The four navigation buttons and the question text share ocl_btnMenu, which dispatches on
        // view id. A long press on prev or next opens the number-jump dialog instead.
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
        // Tapping the question text runs the answer check without picking an option, which reveals
        // the correct answer.
        tvQ.setOnClickListener(ocl_btnMenu);
    }

    /**
     * Loads chapter iChapter + 1 and renders question iCurrent, which callers must already have
     * set. Example: with iChapter = 2 it queries chapter 3 and the title shows 第3章 with the
     * question count. A null result shows a toast and closes the activity.
     */
    private void setData() {
        this.questions = this.myDb.queryChapter(iChapter + 1);
        if (this.questions != null) {
            // 获取数据
            iMax = this.questions.length;
            setTitle(String.format("%s (第%d章，共%d题)",
                    getString(R.string.m_chapter), iChapter + 1, iMax));
            // getView indexes questions[iCurrent], so iCurrent must be below iMax at this point.
            getView();
        } else {
            ActivityUtils.showToast(myContext, "加载失败 :-(");
            finish();
        }
    }

    /**
     * Redraws everything for questions[iCurrent]: clears old marks, fills the text and options,
     * shows or hides the image, restores any earlier choice and saves the index.
     */
    private void getView() {
        // 显示答案区
        findViewById(R.id.top_answer).setVisibility(View.VISIBLE);
        // Removes the right_green mark that setRightView may have left on the previous question.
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
        // Type 1 shows four lettered options. Any other value is a true/false question: A and B
        // get fixed labels, and C and D are hidden.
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
            // The format takes "m" for %s and the explicit second argument zero-padded to three
            // digits, so M = 7 gives "m007" and M = 123 gives "m123". The name is then looked up
            // as a drawable.
            String strImgName = String
                    .format("%s%2$03d", "m", mInt);
            int idFlag = getResources().getIdentifier(strImgName, "drawable",
                    getPackageName());
            imgQ.setImageResource(idFlag);
            imgQ.setVisibility(View.VISIBLE);
        } else {
            imgQ.setVisibility(View.GONE);
        }
        // MY holds the letter chosen earlier in this session. setChecked does not fire the click
        // listener, so restoring a choice does not re-run the answer check.
        char myChar = questions[iCurrent].MY;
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

        // Only the question index is saved on each render, so resuming returns to the last
        // question shown; the chapter key is written by the chapter picker.
        SharedPreferences MyPreferences = getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        SharedPreferences.Editor editor = MyPreferences.edit();
        // 保存当前题号
        editor.putInt("chapter_", iCurrent);
        editor.commit();
    }

    /**
     * Compares the first character of V with the chosen letter MY. Example: V = "B" and MY = 'A'
     * puts the mark and 40 dp padding on B and calls updateError with 1; MY = 'B' shows a toast
     * and advances. When reached from tapping the text, MY keeps its earlier value.
     */
    private void setRightView() {
        char c = questions[iCurrent].V.charAt(0);
        if (questions[iCurrent].MY == c) {
            ActivityUtils.showToast(myContext, "答对了，自动跳转到下一题 :）");
            // The advance clicks btnNext, so on the last question it only shows the last-question
            // toast.
            delay(10L);
        } else {
            switch (c) {
            case 'A':
                btnRA.setBackgroundResource(R.drawable.right_green);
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
            // 修改错误集为1
            myDb.updateError(questions[iCurrent].ID, 1);
        }
    }

    /**
     * Asks for a one-based question number. Example: with iMax = 50, input "12" sets iCurrent to
     * 11, while "0" or "51" shows the error toast and leaves the position unchanged.
     */
    private void setJump() {
        final EditText edtJump = new EditText(myContext);
        // The numeric keyboard limits input to digits, but a long string can still overflow int,
        // which the catch below handles.
        edtJump.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        AlertDialog dialogJump = new AlertDialog.Builder(myContext)
                .setTitle(String.format("请输入题号：1-%d", iMax)).setView(edtJump)
                .setPositiveButton(R.string.btnCustomOK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                String str = edtJump.getText().toString();
                                if (ActivityUtils.validateNull(str)) {
                                    int i;
                                    try {
                                        i = Integer.parseInt(str);
                                    } catch (NumberFormatException e) {
                                        // out of int range: treated as invalid input
                                        i = 0;
                                    }
                                    if (i < 1 || i > iMax) {
                                        ActivityUtils.showToast(
                                                getApplicationContext(),
                                                "输入有误 :-(");
                                    } else {
                                        iCurrent = i - 1;
                                        getView();
                                        ActivityUtils.showToast(myContext,
                                                String.format("已跳转到第%d题 :）", i));
                                    }
                                } else {
                                    ActivityUtils.showToast(
                                            getApplicationContext(), "输入有误 :-(");
                                }
                            }
                        }).setNegativeButton(R.string.btnCancel, null).create();
        dialogJump.show();
    }

    /**
     * Maps the clicked radio button to its letter and stores it on the question in memory, then
     * checks it at once.
     */
    private View.OnClickListener ocl_btnAnswer = new Button.OnClickListener() {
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
            questions[iCurrent].MY = myAChar;
            setRightView();
        }
    };

    private View.OnClickListener ocl_btnMenu = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btnMain:
                // Closes the activity only after the user confirms; the negative choice leaves
                // everything unchanged.
                ActivityUtils.dialog(false, getString(R.string.prompt),
                        "是否退出【章节练习】?", "是", "否", myContext,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                break;
            case R.id.btnJump: {
                // Lists the chapter names with the current chapter preselected. A choice resets to
                // the chapter's first question, saves both keys and reloads through setData.
                final CharSequence[] items = myContext.getResources()
                        .getTextArray(R.array.chapter);
                AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
                builder.setTitle("请选择章节：");
                builder.setSingleChoiceItems(items, iChapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int item) {
                                iChapter = item;
                                iCurrent = 0;
                                SharedPreferences MyPreferences = ChapterActivity.this
                                        .getSharedPreferences(PREFERENCES_NAME,
                                                Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = MyPreferences
                                        .edit();
                                // 保存章节
                                editor.putInt("chapter", iChapter);
                                // 保存当前题号
                                editor.putInt("chapter_", iCurrent);
                                editor.commit();
                                dialog.dismiss();
                                // Runs after the commit; setData's getView then writes "chapter_"
                                // again with the same value 0.
                                setData();
                                ActivityUtils.showToast(
                                        myContext,
                                        String.format(
                                                "已跳转到第%d章 :）",
                                                iChapter + 1));
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            }
            case R.id.btnPrev:
                // Stops at index 0 with a toast, so iCurrent never goes negative.
                if (iCurrent > 0) {
                    iCurrent--;
                    getView();
                } else {
                    ActivityUtils.showToast(myContext, "当前已是该类试题中的第一道题！");
                }
                break;
            case R.id.btnNext:
                // Stops at iMax - 1, which also bounds the automatic advance after a correct
                // answer.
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
            }
        }
    };

    /**
     * Returning true consumes the long press, so the normal click (prev or next) does not also
     * fire.
     */
    private View.OnLongClickListener ocl_btnLong = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            setJump();
            return true;
        }
    };

    /**
     * Created with the activity on the UI thread, so messages from the worker thread and from the
     * timer are handled there.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGETYPE_LOADING:
                // 获取上次保存的信息
                SharedPreferences preferences = getSharedPreferences(
                        PREFERENCES_NAME, MODE_PRIVATE);
                iChapter = preferences.getInt("chapter", 0);
                iCurrent = preferences.getInt("chapter_", 0);
                // Offers to resume only when a saved value is non-zero. Both answers load the
                // saved chapter and question; "否" then also opens the chapter picker.
                if (iChapter > 0 || iCurrent > 0) {
                    ActivityUtils.dialogA(false, "是否继续?", String.format(
                            "上次练习到:第%d章,第%d题", iChapter + 1, iCurrent + 1), "是",
                            "否", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    setData();
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    setData();
                                    btnJump.performClick();
                                }
                            }, myContext);
                } else {
                    setData();
                }
                // Dismisses the loading dialog as soon as the resume prompt is shown, without
                // waiting for the user's answer.
                progressDialog.dismiss();
                break;
            case MESSAGETYPE_DATAVIEW: {
                // Advances by clicking btnNext, so the same bounds check and redraw apply as for a
                // manual tap.
                btnNext.performClick();
                break;
            }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Must run after setContentView and before any listener is attached, because every later
     * method uses these fields.
     */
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
     * A one-shot delay of i milliseconds before posting MESSAGETYPE_DATAVIEW. The task cancels
     * its timer, and so ends the timer's thread, after it runs once.
     */
    private void delay(long i) {
        // The task runs on the timer's own thread; sendMessage passes the work to handler on the
        // UI thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = MESSAGETYPE_DATAVIEW;
                handler.sendMessage(message);
                timer.cancel();
            }
        }, i);
    }
}
