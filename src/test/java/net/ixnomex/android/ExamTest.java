/*
 * Drives the exam-related screens through ScreenTest's helpers and checks both what a user sees
 * and what lands in the database. The mock exam test answers all 100 questions, ten of them
 * wrongly on purpose, then follows submit, scoring, the error flags in the question table, restart
 * and the saved score. Other tests seed scores through DBAdapter to check ordering and pass mark.
 * They also page and jump through traffic signs and their category picker, block the card to reach
 * the close-with-message path, and open the tips page.
 */
package net.ixnomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ixnomex.android.activity.MnksActivity;
import net.ixnomex.android.data.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The mock exam and its score list, traffic signs and driving tips, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class ExamTest extends ScreenTest {

    /**
     * Joins the first three cells of each table row with spaces, e.g. a date followed by 90分 合格;
     * an empty table gives an empty list.
     */
    private static List<String> rows(Activity scores) {
        List<String> rows = new ArrayList<>();
        TableLayout table = scores.findViewById(R.id.tableLayout1);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText()
                    + " " + ((TextView) row.getChildAt(2)).getText());
        }
        return rows;
    }

    /**
     * Maps the shown drawable back to its resource entry name through the resource id Robolectric
     * recorded when it was created, e.g. b11.
     */
    private static String picture(Activity activity, int id) {
        Drawable drawable = ((ImageView) activity.findViewById(id)).getDrawable();
        return activity.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    @Test
    public void mockExamScoresSavesRecordsErrorsReviewsAndRestarts() throws Exception {
        ActivityController<? extends Activity> list = open(4);
        // A fresh database holds no scores, so the list starts empty and the only row at the end
        // comes from this run.
        assertEquals(0, rows(list.get()).size());
        click(list.get().findViewById(R.id.btnMnks));
        assertTrue(list.get().isFinishing());
        Activity exam = loaded(start(shadowOf(list.get()).getNextStartedActivity()));
        assertEquals("模拟考试 (共计100题)", exam.getTitle().toString());
        assertEquals(exam.getString(R.string.btnSubmit), text(exam, R.id.btnJump));
        // Eleven digits exceed the int range, and the jump is refused with a toast.
        jump(exam, "99999999999");
        assertEquals("输入有误 :-(", ShadowToast.getTextOfLatestToast());

        List<String> wrongIds = new ArrayList<>();
        for (int i = 1; i <= 100; i++) {
            String right = question(exam, "v");
            String answer = right;
            // The first ten questions get an answer that always differs from the right one: A
            // becomes B, anything else becomes A. Their ids are kept to compare with the error
            // flags.
            if (i <= 10) {
                wrongIds.add(question(exam, "id"));
                answer = right.equals("A") ? "B" : "A";
            }
            click(exam.findViewById(option(answer)));
            int next = i + 1;
            // Answering moves on by itself, so the wait is for question next to appear, or after
            // the hundredth for the last-question toast.
            waitFor(() -> next > 100 ? "当前已是该类试题中的最后一道题！".equals(ShadowToast.getTextOfLatestToast())
                    : text(exam, R.id.tvQ).startsWith(next + "、"));
        }

        click(exam.findViewById(R.id.btnJump));
        // Ninety right of a hundred gives 90分, a pass, with no question left unanswered.
        click(dialogSaying("估计得分：90分 \n未答试题：0题\n已答试题：100题"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog result = dialogSaying("您的成绩为：90分");
        assertEquals("恭喜！您过关了！", shadowOf(result).getTitle().toString());
        assertEquals(exam.getString(R.string.btnReStart), text(exam, R.id.btnJump));
        assertTrue(text(exam, R.id.tvQ).startsWith("1、"));
        // After submitting, the paper returns to question 1 and marks its right option with the
        // green background.
        Drawable mark = exam.findViewById(option(question(exam, "v"))).getBackground();
        assertEquals(R.drawable.right_green, shadowOf(mark).getCreatedFromResId());
        try (SQLiteDatabase db = database();
             Cursor errors = db.rawQuery("SELECT id FROM question WHERE e = 1 ORDER BY id", null)) {
            List<String> recorded = new ArrayList<>();
            while (errors.moveToNext()) {
                recorded.add(errors.getString(0));
            }
            // Sorted as numbers, since string order would put 10 before 2, to match the flagged
            // rows read by id.
            wrongIds.sort((a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
            assertEquals(wrongIds, recorded);
        }

        click(exam.findViewById(R.id.btnJump));
        assertEquals("重考本卷，祝您取得好成绩 :）", ShadowToast.getTextOfLatestToast());
        assertEquals(exam.getString(R.string.btnSubmit), text(exam, R.id.btnJump));
        assertEquals(-1, ((android.widget.RadioGroup) exam.findViewById(R.id.btnRG)).getCheckedRadioButtonId());
        click(exam.findViewById(R.id.btnJump));
        // Declining the submit of an empty paper leaves it open and unscored, so only the 90 is
        // saved.
        click(dialogSaying("估计得分：0分 \n未答试题：100题\n已答试题：0题"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(exam.getString(R.string.btnSubmit), text(exam, R.id.btnJump));

        List<String> saved = rows(open(4).get());
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).endsWith(" 90分 合格"));
    }

    @Test
    public void scoreListShowsTheFiveLatestWithDateAndPassMark() throws Exception {
        startMain();
        DBAdapter db = new DBAdapter(main);
        db.open();
        // Six scores one minute apart; the list shows the newest five, newest first, so the first
        // inserted, 95, is dropped.
        int[] scores = {95, 80, 90, 89, 100, 60};
        long time = 1765000000000L;
        for (int i = 0; i < scores.length; i++) {
            db.insertScore(time + i * 60_000L, scores[i]);
        }
        db.close();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<String> latest = new ArrayList<>();
        // Row i holds the score inserted at time + (5 - i) minutes, so row 0 is the 60 inserted
        // last. 90 is 合格 and 89 不合格, putting the pass mark at 90.
        String[] shown = {"60分 不合格", "100分 合格", "89分 不合格", "90分 合格", "80分 不合格"};
        for (int i = 0; i < shown.length; i++) {
            latest.add(format.format(new Date(time + (5 - i) * 60_000L)) + " " + shown[i]);
        }
        assertEquals(latest, rows(open(4).get()));
    }

    @Test
    public void trafficSignsByCategoryWithPicturesPagingAndJump() throws Exception {
        ActivityController<? extends Activity> controller = open(6);
        Activity signs = loaded(controller);
        String[] categories = signs.getResources().getStringArray(R.array.jtbz);
        // The screen opens on the first category, whose three signs bound the jump range checked
        // below.
        assertEquals("交通标志 (警告标志，共3题)", signs.getTitle().toString());
        assertEquals("1、十字交叉路口", text(signs, R.id.tvTitle));
        assertEquals("设在平面交叉路口前，提醒驾驶人谨慎慢行，注意横向来车。", text(signs, R.id.tvContent));
        assertEquals("b11", picture(signs, R.id.img));
        click(signs.findViewById(R.id.btnPrev));
        assertEquals("当前已是该类试题中的第一道题！", ShadowToast.getTextOfLatestToast());
        click(signs.findViewById(R.id.btnNext));
        assertEquals("2、急弯路", text(signs, R.id.tvTitle));
        jump(signs, "99999999999");
        assertEquals("输入有误 :-(", ShadowToast.getTextOfLatestToast());
        // 4 is one past the three signs, so it is refused like the overflowing number.
        jump(signs, "4");
        assertEquals("输入有误 :-(", ShadowToast.getTextOfLatestToast());
        jump(signs, "3");
        assertEquals("3、注意行人", text(signs, R.id.tvTitle));
        click(signs.findViewById(R.id.btnNext));
        assertEquals("当前已是该类试题中的最后一道题！", ShadowToast.getTextOfLatestToast());

        assertEquals(signs.getString(R.string.btnJtbz), text(signs, R.id.btnJump));
        // Starts at 1 because category 0 is already shown. Each pick must retitle the screen with
        // that category, show more than one sign, and show a picture named b followed by index +
        // 1, e.g. b2 for item 1.
        for (int item = 1; item < categories.length; item++) {
            click(signs.findViewById(R.id.btnJump));
            ListView picker = ShadowAlertDialog.getLatestAlertDialog().getListView();
            picker.performItemClick(picker.getChildAt(item), item, item);
            idle();
            assertTrue(signs.getTitle().toString().startsWith("交通标志 (" + categories[item] + "，共"));
            assertFalse(signs.getTitle().toString().contains("共1题"));
            assertTrue(picture(signs, R.id.img).startsWith("b" + (item + 1)));
        }
        back(signs);
        click(dialogSaying("是否退出【交通标志】?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(signs.isFinishing());
    }

    @Test
    public void examScoresAndSignsCloseWithAMessageWhenTheDatabaseCannotBeOpened() throws Exception {
        startMain();
        // With the card blocked the database cannot be opened; the exam is started directly by
        // intent.
        blockCard();
        closesWithMessage(open(4));
        closesWithMessage(start(new Intent(main, MnksActivity.class)));
        closesWithMessage(open(6));
    }

    @Test
    public void tipsShowTheBundledPageAndLoadTheFurtherTips() throws Exception {
        Activity tips = open(7).get();
        assertEquals(tips.getString(R.string.m_jq), tips.getTitle().toString());
        WebView page = tips.findViewById(R.id.helpwebview);
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset fails if help.html is not packaged, so this proves the page loaded
        // above exists.
        tips.getAssets().open("help.html").close();
        click(tips.findViewById(R.id.btnMore));
        assertEquals(tips.getString(R.string.help_url), shadowOf(page).getLastLoadedUrl());
        back(tips);
        // Declining keeps the tips screen; accepting the same question then finishes it.
        click(dialogSaying("是否退出【驾考技巧】?"), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(tips.isFinishing());
        back(tips);
        click(dialogSaying("是否退出【驾考技巧】?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(tips.isFinishing());
    }
}
