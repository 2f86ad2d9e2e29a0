/*
 * Shows saved exam results as a three-column table of time, score and pass/fail, one row per Score
 * from queryScores. onCreate opens the database, wires the button that starts MnksActivity and
 * closes this screen, then builds the rows. The database stays open until onDestroy closes it.
 */
package net.ixnomex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.ixnomex.android.R;
import net.ixnomex.android.common.ActivityUtils;
import net.ixnomex.android.data.DBAdapter;
import net.ixnomex.android.data.Score;

public class ScoreActivity extends Activity {
		
	private Score[] Scores;
	private Context myContext;
	private DBAdapter myDb;// 数据库
	
	private final int WC = LayoutParams.WRAP_CONTENT;
	/**
	 * Each added row takes FP width and WC height.
	 */
	private final int FP = LayoutParams.FILL_PARENT;

	protected void onDestroy() {
		super.onDestroy();
		myDb.close();//记得要关闭数据库
	}
	
	private Button btnMnks;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score);

	    // 嵌入广告联盟窗口
		LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
        ActivityUtils.showAd(layout, this);
		
		myContext = this;
		myDb = new DBAdapter(myContext);
		// open() returns null, and has finished this screen, when the database can't be opened.
		if (myDb.open() == null) {
			ActivityUtils.showToast(myContext, "加载失败 :-(");
			return;
		}

		btnMnks = (Button)findViewById(R.id.btnMnks);
		btnMnks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(myContext, MnksActivity.class);
				// 开启模拟考试活动
				startActivity(intent);
				// Finishing here means leaving the exam doesn't return to this list.
				finish();
			}
		});
		
		TableLayout tableLayout=(TableLayout)findViewById(R.id.tableLayout1);
		tableLayout.setStretchAllColumns(true);// 设置column是否被拉伸
		
		// One formatter and one Date are reused for every row; setTime overwrites the Date each
		// time.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date();
        String myDateline;
        int myScore = 0;
        
		Scores = myDb.queryScores();
		// A null result leaves the table with only the rows from the layout.
		if (Scores != null){
			for(int i=0;i<Scores.length;i++){
				TableRow tableRow=new TableRow(this);
				for(int j=0;j<3;j++){
					TextView tv=new TextView(this);
					switch (j) {
					case 0:
						myDateline= Scores[i].D;
						// D holds epoch milliseconds as a decimal string, formatted in the device
						// time zone.
						curDate.setTime(Long.parseLong(myDateline));
						myDateline = formatter.format(curDate);
						tv.setText(myDateline);
						break;
					case 1:
						// Columns are built in order 0, 1, 2, so the score kept here is the one
						// column 2 judges.
						myScore = Scores[i].S;
						tv.setText(String.format("%d分", myScore));
						break;
					case 2:
						String myString;
						// 90 or more passes, e.g. 90 gives 合格 and 89 gives 不合格.
						if (myScore >= 90)
							myString = "合格";
						else
							myString = "不合格";
						tv.setText(myString);
						break;
					}

					tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					tableRow.addView(tv);
				}
				
				tableLayout.addView(tableRow,new TableLayout.LayoutParams(FP,WC));
			}			
		}
	}

}
