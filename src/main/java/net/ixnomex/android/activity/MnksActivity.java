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

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.ixnomex.android.R;
import net.ixnomex.android.common.ActivityUtils;
import net.ixnomex.android.data.DBAdapter;
import net.ixnomex.android.data.Question;

public class MnksActivity extends Activity {

    /* 题库接口 */
    private DBAdapter myDb;
    // 所有题库
    private Question[] questions;

    // 菜单按钮
    private Button btnMain;
    private Button btnJump;
    private Button btnPrev;
    private Button btnNext;
    // 回答题目
    private RadioGroup btnRG;
    private RadioButton btnRA;
    private RadioButton btnRB;
    private RadioButton btnRC;
    private RadioButton btnRD;


    // 标题文本
    private TextView tvQ;
    // 题目图片
    private ImageView imgQ;

    private char myAChar;

    private int iCurrent = 0;
    private int iMax = 0;
    private int iAlready = 0;
    private int iPerhaps = 0;
    private int myScore = 0;
    private boolean bEnd = false;
    private String strEndTitle = "很遗憾！您没有过关！";
    private String strErrorID = null;

    private ProgressDialog progressDialog = null;
    private Context myContext;

    // 选择答案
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
                    myAChar = '\u0000';
                    break;
            }
            questions[iCurrent].MY = myAChar;
            setRightView();
            if (!bEnd) delay(10);
        }
    };

    private View.OnClickListener ocl_btnMenu = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnMain:
                    ActivityUtils.dialog(false, getString(R.string.prompt),
                            "是否退出【模拟考试】?", "是", "否", myContext,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    break;
                case R.id.btnJump:
                    if (!bEnd) {
                        // 交卷
                        myScore = getScore();
                        String tmp = String.format("估计得分：%d分 \n未答试题：%d题\n已答试题：%d题",
                                iPerhaps, (iMax - iAlready), iAlready);
                        ActivityUtils.dialog(false, "确定要交卷吗？", tmp, "确定",
                                "取消", myContext,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 更新状态
                                        bEnd = true;
                                        // 更新按钮
                                        btnJump.setText(R.string.btnReStart);
                                        iCurrent = 0;
                                        getView();
                                        if (myScore >= 90)
                                            strEndTitle = "恭喜！您过关了！";
                                        else
                                            strEndTitle = "很遗憾！您没有过关！";
                                        myDb.insertScore(System.currentTimeMillis(), myScore);
                                        if (ActivityUtils.validateNull(strErrorID)) {
                                            myDb.updateErrorForMNKS(strErrorID);
                                            strErrorID = null;
                                        }
                                        ActivityUtils.showDialog(myContext, "查看答题情况",
                                                strEndTitle, String.format("您的成绩为：%d分", myScore));
                                    }
                                });

                    } else {
                        // 重考
                        bEnd = false;
                        btnJump.setText(R.string.btnSubmit);
                        for (int i = 0; i < iMax; i++) {
                            questions[i].MY = '\0';
                        }
                        iCurrent = 0;
                        getView();
                        ActivityUtils.showToast(myContext,
                                "重考本卷，祝您取得好成绩 :）");

                    }
                    break;
                case R.id.btnPrev:
                    if (iCurrent > 0) {
                        iCurrent -= 1;
                        getView();
                    } else {
                        ActivityUtils.showToast(myContext,
                                "当前已是该类试题中的第一道题！");
                    }
                    break;
                case R.id.btnNext:
                    if (iCurrent < iMax - 1) {
                        iCurrent += 1;
                        getView();
                    } else {
                        ActivityUtils.showToast(myContext,
                                "当前已是该类试题中的最后一道题！");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnLongClickListener ocl_btnLong = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            setJump();
            return true;
        }
    };

    // 更新UI线程
    private static final int MESSAGETYPE_LOADING = 1;
    private static final int MESSAGETYPE_DATAVIEW = 2;

    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGETYPE_LOADING:
                    if (questions != null) {
                        iCurrent = 0;
                        iMax = questions.length;
                        setTitle(String.format("%s (共计%d题)",
                                getString(R.string.m_test), iMax));
                        getView();
                    }

                    // 取消ProgressDialog
                    progressDialog.dismiss();
                    break;
                case MESSAGETYPE_DATAVIEW:
                    btnNext.performClick();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myDb != null) myDb.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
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

        // 显示广告
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
        ActivityUtils.showAd(adLayout, this);

        myContext = this;

        // 初始化视图
        setupView();
        btnJump.setText(R.string.btnSubmit);

        // 提示框
        progressDialog = ProgressDialog.show(myContext, null,
                getString(R.string.app_loading));

        // 加载考题
        new Thread() {
            @Override
            public void run() {
                try {
                    myDb = new DBAdapter(myContext);
                    // open() returns null when the database can't be opened.
                    if (myDb.open() == null) {
                        throw new Exception("加载失败 :-(");
                    }
                    questions = myDb.queryMnks();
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
    }

    private void getView() {

        // 显示题目布局
        findViewById(R.id.top_answer).setVisibility(View.VISIBLE);

        // 恢复题目背景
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
            String strImgName = String.format("%s%2$03d", "m", mInt);
            int idFlag = getResources().getIdentifier(strImgName, "drawable",
                    getPackageName());
            imgQ.setImageResource(idFlag);
            imgQ.setVisibility(View.VISIBLE);
        } else imgQ.setVisibility(View.GONE);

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

        setRightView();

    }

    private void setRightView() {
        // 是否显示正确答案
        if (bEnd) {
            // 正确答案
            char c = questions[iCurrent].V.charAt(0);
            switch (c) {
                case 'A':
                    btnRA.setBackgroundResource(R.drawable.right_green);
                    btnRA.setPadding(
                            ActivityUtils.formatDipToPx(myContext, 40), 0, 0,
                            0);
                    break;
                case 'B':
                    btnRB.setBackgroundResource(R.drawable.right_green);
                    btnRB.setPadding(
                            ActivityUtils.formatDipToPx(myContext, 40), 0, 0,
                            0);
                    break;
                case 'C':
                    btnRC.setBackgroundResource(R.drawable.right_green);
                    btnRC.setPadding(
                            ActivityUtils.formatDipToPx(myContext, 40), 0, 0,
                            0);
                    break;
                case 'D':
                    btnRD.setBackgroundResource(R.drawable.right_green);
                    btnRD.setPadding(
                            ActivityUtils.formatDipToPx(myContext, 40), 0, 0,
                            0);
                    break;
                default:
                    break;
            }
        }
    }

    // 自动换页时的延迟时间，毫秒
    private void delay(long i) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = MESSAGETYPE_DATAVIEW;
                handler.sendMessage(message);
                timer.cancel();
            }
        }, i);
    }

    private int getScore() {
        int ia = 0;
        int ip = 0;
        ArrayList<Integer> arrayListError = new ArrayList<Integer>();
        for (int i = 0; i < iMax; i++) {
            char c = questions[i].V.charAt(0);
            if (questions[i].MY == c) ip++;
            else if (questions[i].MY != '\u0000'){
                arrayListError.add(questions[i].ID);
            }
            if (questions[i].MY != '\u0000')
                ia++;
        }
        if (arrayListError.size() > 0)
            strErrorID = arrayListError.toString().replace('[',' ').replace(']',' ');
        else
            strErrorID = null;
        iAlready = ia;
        iPerhaps = ip;
        return ip;
    }

    private void setJump() {

        final EditText edtJump = new EditText(myContext);

        edtJump.setInputType(InputType.TYPE_CLASS_NUMBER);

        AlertDialog dialogJump = new AlertDialog.Builder(myContext)
                .setTitle(String.format("请输入题号：1-%d", iMax))
                .setView(edtJump)
                .setPositiveButton(R.string.btnCustomOK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                String str = edtJump.getText()
                                        .toString();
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
                                        ActivityUtils.showToast(myContext,
                                                String.format("已跳转到第%d题 :）", i));
                                    } else
                                        ActivityUtils.showToast(
                                                getApplicationContext(),
                                                "输入有误 :-(");
                                } else
                                    ActivityUtils.showToast(
                                            getApplicationContext(),
                                            "输入有误 :-(");
                            }
                        })
                .setNegativeButton(R.string.btnCancel, null).create();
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

}
