/*
 * Drives each practice screen opened from the main-menu grid (positions 0, 1, 2, 3 and 5) and
 * checks its titles, toasts, dialogs, highlighted answers and saved progress. The expected answers
 * come from the app's own database through ScreenTest.question, so the tests need no fixed answer
 * key. Within one test the screens share saved state: a position saved when one screen is
 * destroyed is offered again by the next screen opened for that practice, and an answer recorded
 * as wrong in order practice then appears in error practice.
 */
package net.ixnomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Random, order, chapter, special and error practice, each opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest extends ScreenTest {

    /**
     * True only when the view's background was inflated from right_green, the highlight the
     * screens put on the right answer; a view with no background counts as unmarked.
     */
    private static boolean marked(Activity activity, int id) {
        Drawable background = activity.findViewById(id).getBackground();
        return background != null && shadowOf(background).getCreatedFromResId() == R.drawable.right_green;
    }

    /**
     * Chapter and special practice open a list dialog from btnJump; the item index serves as both
     * the position and the id of the click, and idling lets the screen apply the choice before the
     * caller reads it.
     */
    private static void pick(Activity activity, int item) {
        click(activity.findViewById(R.id.btnJump));
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        list.performItemClick(list.getChildAt(item), item, item);
        idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * java.util.Timer names its threads "Timer-" plus a number, so this counts the live timer
     * threads; the chapter test uses it to see that the timer started by a right answer has ended.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    /**
     * Reads the total between the last '共' and the last '题' of the title, e.g. "章节练习 (第2章，共30题)"
     * gives 30.
     */
    private static int count(Activity activity) {
        String title = activity.getTitle().toString();
        return Integer.parseInt(title.substring(title.lastIndexOf('共') + 1, title.lastIndexOf('题')));
    }

    @Test
    public void randomPracticeMovesOnWhenRightAndRecordsAnErrorWhenWrong() throws Exception {
        // Column v holds the right letter, so tapping its option must toast and, some time later,
        // move on; hence the waitFor.
        Activity random = loaded(open(0));
        assertEquals("随机练习 (共计100题)", random.getTitle().toString());
        assertTrue(text(random, R.id.tvQ).startsWith("1、"));

        click(random.findViewById(option(question(random, "v"))));
        assertEquals("答对了，自动跳转到下一题 :）", toast());
        waitFor(() -> text(random, R.id.tvQ).startsWith("2、"));

        // Takes A as the wrong choice unless A is right, then B; the right option gets marked,
        // column e reads 1 and the screen stays on question 2.
        String right = question(random, "v");
        click(random.findViewById(option(right.equals("A") ? "B" : "A")));
        assertTrue(marked(random, option(right)));
        assertEquals("1", question(random, "e"));
        assertTrue(text(random, R.id.tvQ).startsWith("2、"));

        // Declining the exit dialog must leave the screen open.
        click(random.findViewById(R.id.btnMain));
        click(dialogSaying("是否退出【随机练习】?"), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(random.isFinishing());
    }

    @Test
    public void orderPracticeKeepsItsBoundsShowsPicturesAndResumes() throws Exception {
        // The controller is kept so the screen can be destroyed later, which the resume check
        // below relies on.
        ActivityController<? extends Activity> controller = open(1);
        Activity order = loaded(controller);
        assertEquals("顺序练习 (共计100题)", order.getTitle().toString());
        assertEquals("1、驾驶机动车上道路行驶，应当悬挂机动车号牌，放置检验合格标志和保险标志。", text(order, R.id.tvQ));
        // Question 1 offers no option C; question 100 shows all four options.
        assertEquals(View.GONE, order.findViewById(R.id.btnRC).getVisibility());
        click(order.findViewById(R.id.btnPrev));
        assertEquals("当前已是该类试题中的第一道题！", toast());

        // Empty input, 0 and 101 (one past the 100 questions) are all refused, and the screen
        // stays on question 1.
        for (String refused : new String[]{"", "0", "101"}) {
            jump(order, refused);
            assertEquals("输入有误 :-(", toast());
            assertTrue(text(order, R.id.tvQ).startsWith("1、"));
        }
        jump(order, "100");
        assertEquals("已跳转到第100题 :）", toast());
        assertEquals("A、系好安全带", text(order, R.id.btnRA));
        assertEquals(View.VISIBLE, order.findViewById(R.id.btnRD).getVisibility());
        click(order.findViewById(R.id.btnNext));
        assertEquals("当前已是该类试题中的最后一道题！", toast());

        // Question 48 shows a picture, resolved by the resource name m150.
        jump(order, "48");
        ImageView picture = order.findViewById(R.id.imgQ);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertEquals(order.getResources().getIdentifier("m150", "drawable", order.getPackageName()),
                shadowOf(picture.getDrawable()).getCreatedFromResId());
        // Tapping the question text marks the right answer (A here) and records the question as
        // wrong, so e reads 1.
        click(order.findViewById(R.id.tvQ));
        assertTrue(marked(order, R.id.btnRA));
        assertEquals("1", question(order, "e"));

        back(order);
        click(dialogSaying("是否退出【顺序练习】?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(order.isFinishing());
        controller.pause().stop().destroy();

        // get() without loaded, since the resume dialog comes before the questions; accepting
        // jumps to 48, declining starts at 1 and stores 0 under "order".
        Activity resumed = open(1).get();
        click(dialogSaying("上次练习到:第48题"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(text(resumed, R.id.tvQ).startsWith("48、"));
        Activity restarted = open(1).get();
        click(dialogSaying("上次练习到:第48题"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(text(restarted, R.id.tvQ).startsWith("1、"));
        assertEquals(0, restarted.getSharedPreferences("qbjk", Context.MODE_PRIVATE).getInt("order", -1));
    }

    @Test
    public void chapterPracticePicksAChapterAndResumesIt() throws Exception {
        ActivityController<? extends Activity> controller = open(2);
        Activity chapter = loaded(controller);
        assertEquals("章节练习 (第1章，共40题)", chapter.getTitle().toString());
        assertEquals(chapter.getString(R.string.btnPart), text(chapter, R.id.btnJump));
        // Counted before answering, so waiting for the count to return to it shows the
        // auto-advance timer has finished.
        long timers = timerThreads();
        click(chapter.findViewById(option(question(chapter, "v"))));
        waitFor(() -> text(chapter, R.id.tvQ).startsWith("2、"));
        waitFor(() -> timerThreads() == timers);
        int total = 40;
        // Picks the fourth, third and then second chapter; with chapter 1's 40 questions the four
        // chapters must total all 100, leaving chapter 2 (30 questions) shown.
        for (int item = 3; item > 0; item--) {
            pick(chapter, item);
            assertEquals("已跳转到第" + (item + 1) + "章 :）", toast());
            total += count(chapter);
        }
        assertEquals(100, total);
        assertEquals("章节练习 (第2章，共30题)", chapter.getTitle().toString());
        click(chapter.findViewById(R.id.btnNext));
        controller.pause().stop().destroy();

        Activity resumed = open(2).get();
        click(dialogSaying("上次练习到:第2章,第2题"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("章节练习 (第2章，共30题)", resumed.getTitle().toString());
        assertTrue(text(resumed, R.id.tvQ).startsWith("2、"));

        // Declining the resume dialog brings up the chapter list with its four chapters.
        open(2);
        click(dialogSaying("上次练习到:第2章,第2题"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }

    @Test
    public void specialPracticeOffersSevenCategoriesEachWithQuestionsAndResumes() throws Exception {
        ActivityController<? extends Activity> controller = open(3);
        Activity special = loaded(controller);
        String[] categories = special.getResources().getStringArray(R.array.zxlx);
        assertEquals(7, categories.length);
        assertEquals("专项练习 (选择题，共60题)", special.getTitle().toString());
        // Category 0 is shown first (60 questions); each of the other six must carry its name in
        // the title and have at least two questions.
        for (int item = 1; item < 7; item++) {
            pick(special, item);
            assertTrue(special.getTitle().toString().contains(categories[item]));
            assertTrue(count(special) >= 2);
        }
        pick(special, 2);
        assertEquals(View.VISIBLE, special.findViewById(R.id.imgQ).getVisibility());
        click(special.findViewById(R.id.btnNext));
        controller.pause().stop().destroy();

        Activity resumed = open(3).get();
        // The resume message ends in a space, and dialogSaying matches it exactly.
        click(dialogSaying("上次练习到:" + categories[2] + ",第2题 "), AlertDialog.BUTTON_POSITIVE);
        assertTrue(resumed.getTitle().toString().contains(categories[2]));
        assertTrue(text(resumed, R.id.tvQ).startsWith("2、"));
    }

    @Test
    public void errorPracticeShowsTheRecordedErrorsAndClearsThem() throws Exception {
        // With no wrong answers recorded, error practice closes with a toast instead of loading.
        ActivityController<? extends Activity> empty = open(5);
        waitFor(() -> empty.get().isFinishing());
        assertEquals("错题练习中无数据,请进行其它练习 :-(", toast());
        empty.pause().stop().destroy();

        // Tapping the text of order question 3 records it as wrong, so error practice then holds
        // exactly that one question.
        Activity order = loaded(open(1));
        jump(order, "3");
        click(order.findViewById(R.id.tvQ));

        ActivityController<? extends Activity> controller = open(5);
        Activity errors = loaded(controller);
        assertEquals("错题练习 (共计1题)", errors.getTitle().toString());
        assertEquals("1、机动车驾驶证丢失、损毁期间，驾驶人不得驾驶机动车。", text(errors, R.id.tvQ));
        assertEquals(errors.getString(R.string.btnClear), text(errors, R.id.btnJump));
        // In error practice btnJump clears the errors; after confirming, the screen closes, and
        // reopening it closes again as empty.
        click(errors.findViewById(R.id.btnJump));
        click(dialogSaying("确定清空所有错题吗？"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("已清空错题练习 :）", toast());
        assertTrue(errors.isFinishing());
        controller.pause().stop().destroy();

        ActivityController<? extends Activity> cleared = open(5);
        waitFor(() -> cleared.get().isFinishing());
    }

    @Test
    public void chapterAndSpecialPracticeCloseWithAMessageWhenTheDatabaseCannotBeOpened() throws Exception {
        blockCard();
        closesWithMessage(open(2));
        closesWithMessage(open(3));
    }
}
