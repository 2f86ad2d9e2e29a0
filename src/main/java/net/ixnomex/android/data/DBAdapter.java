/*
 * Keeps a SQLite question bank on external storage. open copies the bundled raw database there on
 * first use and opens it. The query and update methods then share the db handle until close
 * releases it. Queries pick questions by chapter, type, m range, error flag or a random exam mix,
 * and read recent scores and jtbz rows. Private converters turn each cursor into an array of plain
 * objects. Every query and update needs a successful open first.
 */
package net.ixnomex.android.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.ixnomex.android.R;

public class DBAdapter {
	public final static String DB_ACTION = "db_action";
	/**
	 * Used to read the raw resource, and cast to Activity and finished when open fails, so it must
	 * be an Activity.
	 */
	private Context myContext;
	/**
	 * Set by open and reset to null by close; null on a fresh adapter.
	 */
	private SQLiteDatabase db;
	private static final String DB_NAME = "201507_1.4";
	private static final String DB_TABLE = "question";
	private static final String DB_TABLE_SCORE = "myscore";
	private static final String DB_TABLE_JTBZ = "jtbz";
	private final String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qbjk";
	
	private static final String KEY_ID = "id";
	private static final String KEY_T = "t"; // Title
	private static final String KEY_A = "a"; // A
	private static final String KEY_B = "b"; // B
	private static final String KEY_C = "c"; // C
	private static final String KEY_D = "d"; // D
	private static final String KEY_V = "v"; // Answer
	private static final String KEY_M = "m";
	private static final String KEY_O = "o"; // Type
	private static final String KEY_E = "e"; // Error
	private static final String KEY_Z = "z"; // Chapter
	
	public DBAdapter(Context context) {
		this.myContext = context;
	}

	public SQLiteDatabase open() {
		try {
			String databaseFilename = DATABASE_PATH + "/" + DB_NAME;
			File dir = new File(DATABASE_PATH);
			// Only the last folder is created; the external storage root must already exist.
			if (!dir.exists()) {
				dir.mkdir();
			}
			// The raw resource is copied only when the file is missing. An existing file is never
			// overwritten, so the copy is written under another name and renamed once complete:
			// a failed copy leaves nothing that would be taken for the database.
			if (!(new File(databaseFilename).exists())) {
				File copy = new File(databaseFilename + ".tmp");
				InputStream is = myContext.getResources().openRawResource(R.raw.data);
				try {
					FileOutputStream fos = new FileOutputStream(copy);
					try {
						byte[] buffer = new byte[1024];
						int count = 0;
						// read returns -1 at end of stream, which ends the loop; each pass writes
						// only the bytes actually read.
						while ((count = is.read(buffer)) > 0) {
							fos.write(buffer, 0, count);
						}
					} finally {
						fos.close();
					}
				} finally {
					is.close();
				}
				if (!copy.renameTo(new File(databaseFilename))) {
					throw new IOException("cannot rename " + copy);
				}
			}
			// Opens the fresh copy or a file left by an earlier run; any exception above jumps to
			// the catch, which finishes the activity.
			db = SQLiteDatabase.openOrCreateDatabase(databaseFilename, null);
		} catch (Exception e) {
			((Activity) myContext).finish();
		}
		// After a failure this is whatever db held before, null on a fresh adapter.
		return db;
	}

	public void close() {
		// The null check and reset make a second close do nothing.
		if(db != null){
			db.close();
			db = null;
		}
	}

	// Insert the new row, return the rowId of the inserted row
	public long insertScore(long datetime, int score) {
		// The time is stored as a number; ConvertToScore reads it with getString, so Score.D gets
		// its text form.
		ContentValues newValues = new ContentValues();
		newValues.put("dateline", datetime);
		newValues.put("score", score);
		return db.insert(DB_TABLE_SCORE, null, newValues);
	}

	public Score[] queryScores() {
		// Id descending with limit 5 gives the five latest scores, newest first; no rows gives
		// null.
		Cursor results =  db.query(DB_TABLE_SCORE, 
				new String[] { KEY_ID, "dateline", "score"}, 
				null, 
				null, 
				null, 
				null, 
				KEY_ID + " DESC ", "5");
		return ConvertToScore(results);
	}
	
	public Jtbz[] queryJtbz(int z) {
		Cursor results =  db.query(DB_TABLE_JTBZ, 
				new String[] { KEY_ID, KEY_T, KEY_C, "p"}, 
				KEY_Z + "=?", 
				new String[] {Integer.toString(z)}, 
				null, 
				null, 
				KEY_ID + " ASC ");
		return ConvertToJtbz(results);
	}
	
	public void updateError(int questionId, int error) {
		ContentValues newValues = new ContentValues();
		// Id 0 sets e to 0 on every question and ignores error; any other id updates that one row.
		if (questionId == 0) {
			newValues.put(KEY_E , 0);
			db.update(DB_TABLE, newValues, null, null);
		} else {
			newValues.put(KEY_E , error);
			db.update(DB_TABLE, newValues, KEY_ID + "=?", new String[]{Integer.toString(questionId)});
		}
	}
	
	public void updateErrorForMNKS(String questionIds) {
		ContentValues newValues = new ContentValues();
		newValues.put(KEY_E , 1);
		// questionIds goes into the SQL as written, so it must be a comma-separated id list such
		// as "3,17,42"; each listed question gets e = 1.
		db.update(DB_TABLE, newValues, KEY_ID + " IN (" + questionIds + ")", null);
	}
	
	public Question[] queryAllData(int order) {
		String orderBy = KEY_ID + " ASC";
		// 1 shuffles the rows; any other value keeps id order.
		if (order == 1) {
			orderBy = "random()";
		}
		Cursor results =  db.query(DB_TABLE,
				new String[] { KEY_ID, KEY_T, KEY_A, KEY_B,	KEY_C, KEY_D, KEY_M, KEY_V, KEY_O }, 
				null, 
				null, 
				null, 
				null, 
				orderBy);
		return ConvertToQuestion(results);
	}
	
	public Question[] queryChapter(int chapter) {
		Cursor results =  db.query(DB_TABLE,
				new String[] { KEY_ID, KEY_T, KEY_A, KEY_B,	KEY_C, KEY_D, KEY_M, KEY_V, KEY_O }, 
				KEY_Z + "=?", 
				new String[] {Integer.toString(chapter)}, 
				null, 
				null, 
				KEY_ID + " ASC ");
		return ConvertToQuestion(results);
	}
	
	public Question[] queryError() {
		// Only questions whose e is 1, as set by updateError or updateErrorForMNKS.
		Cursor results =  db.query(DB_TABLE,
				new String[] { KEY_ID, KEY_T, KEY_A, KEY_B,	KEY_C, KEY_D, KEY_M, KEY_V, KEY_O }, 
				"e" + "=?", 
				new String[] {"1"}, 
				null, 
				null, 
				KEY_ID + " ASC ");
		return ConvertToQuestion(results);
	}
	
	public Question[] queryZxlx(int type) {
		Cursor results = null;
		String strSql = "SELECT * FROM question WHERE ";
		// Types 0 and 1 pick o = 1 and o = 0; 2, 3 and 6 pick inclusive ranges of m; 4 picks m
		// above 0; 5 picks m = 0.
		switch (type) {
			case 0:
				strSql += KEY_O + "=1";
				break;
			case 1:
				strSql += KEY_O + "=0";
				break;
			case 2:
				strSql += KEY_M + ">=348 AND " + KEY_M + "<=356";
				break;
			case 3:
				strSql += KEY_M + ">=120 AND " + KEY_M + "<=347";
				break;
			case 4:
				strSql += KEY_M + ">0";
				break;
			case 5:
				strSql += KEY_M + "=0";
				break;
			case 6:
				strSql += KEY_M + ">=1 AND " + KEY_M + "<=119";
				break;
			default:
				break;
		}
		results = db.rawQuery(strSql, null);
		return ConvertToQuestion(results);
	}
	
	public Question[] queryMnks() {
		Cursor results = null;
		String strSql = "select * from(";
		// At most 100 rows: 16+12+8+4 random o=0 rows from chapters 1 to 4, shuffled together
		// (40), listed before 24+18+12+6 o=1 rows shuffled likewise (60). A chapter with fewer
		// rows than its limit shrinks the total.
		strSql += "select * from (" +
				"select * from (select * from question where z=1 and o=0 order by random() limit 16) " +
				"union all select * from (select * from question where z=2 and o=0 order by random() limit 12)" +
				" union all select * from (select * from question where z=3 and o=0 order by random() limit 8)" + 
				" union all select * from (select * from question where z=4 and o=0 order by random() limit 4)" + 
				") order by random()) union all select * from (select * from (select * from (select * from question where z=1 and " +
						"o=1 order by random() limit 24) " + 
				"union all select * from (select * from question where z=2 and o=1 order by random() limit 18) " + 
				"union all select * from (select * from question where z=3 and o=1 order by random() limit 12) " + 
				"union all select * from (select * from question where z=4 and o=1 order by random() limit 6)" + 
				")order by random())";
		results = db.rawQuery(strSql, null);
		return ConvertToQuestion(results);
	}
	
	/**
	 * Reads columns by name except the id, taken from column 0, which for SELECT * is the table's
	 * first column. An empty result returns null, not an empty array, so callers must check; the
	 * cursor is closed on both paths.
	 */
	private Question[] ConvertToQuestion(Cursor cursor)	{
		int resultCounts = cursor.getCount();
		if (resultCounts == 0 || !cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		Question[] Questions = new Question[resultCounts];
		for (int i = 0; i < resultCounts; i++) {
			Questions[i] = new Question();
			Questions[i].ID = cursor.getInt(0);
			Questions[i].T = cursor.getString(cursor.getColumnIndex(KEY_T));
			Questions[i].A = cursor.getString(cursor.getColumnIndex(KEY_A));
			Questions[i].B = cursor.getString(cursor.getColumnIndex(KEY_B));
			Questions[i].C = cursor.getString(cursor.getColumnIndex(KEY_C));
			Questions[i].D = cursor.getString(cursor.getColumnIndex(KEY_D));
			Questions[i].M = cursor.getInt(cursor.getColumnIndex(KEY_M));
			Questions[i].V = cursor.getString(cursor.getColumnIndex(KEY_V));
			Questions[i].o = cursor.getInt(cursor.getColumnIndex(KEY_O));
			cursor.moveToNext();
		}
		cursor.close();
		return Questions;
	}
	
	/**
	 * Same pattern for score rows: null when empty, ID from column 0.
	 */
	private Score[] ConvertToScore(Cursor cursor)	{
		int resultCounts = cursor.getCount();
		if (resultCounts == 0 || !cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		Score[] Scores = new Score[resultCounts];
		for (int i = 0; i < resultCounts; i++) {
			Scores[i] = new Score();
			Scores[i].ID = cursor.getInt(0);
			Scores[i].D = cursor.getString(cursor.getColumnIndex("dateline"));
			Scores[i].S = cursor.getInt(cursor.getColumnIndex("score"));
			cursor.moveToNext();
		}
		cursor.close();
		return Scores;
	}
	
	/**
	 * Same pattern for jtbz rows, reading t, c and p.
	 */
	private Jtbz[] ConvertToJtbz(Cursor cursor)	{
		int resultCounts = cursor.getCount();
		if (resultCounts == 0 || !cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		Jtbz[] Jtbzs = new Jtbz[resultCounts];
		for (int i = 0; i < resultCounts; i++) {
			Jtbzs[i] = new Jtbz();
			Jtbzs[i].ID = cursor.getInt(0);
			Jtbzs[i].T = cursor.getString(cursor.getColumnIndex(KEY_T));
			Jtbzs[i].C = cursor.getString(cursor.getColumnIndex(KEY_C));
			Jtbzs[i].P = cursor.getInt(cursor.getColumnIndex("p"));
			cursor.moveToNext();
		}
		cursor.close();
		return Jtbzs;
	}
}
