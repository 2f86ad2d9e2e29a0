/*
 * Base of the screen tests: before every test external storage is reported mounted, and the main
 * menu is made on the first open and reused, so all screens of one test come from the same menu.
 * open taps a grid item, takes the intent the menu recorded and builds that activity; loaded and
 * dialogSaying then poll through waitFor, which idles the main looper between tries so results
 * posted from background work get applied. question reads the app's database file on the card to
 * learn the answer to whatever question is shown.
 */
package net.ixnomex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import net.ixnomex.android.activity.MainActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the screen tests share: a phone with a card, the main menu, dialogs and the database. */
public abstract class ScreenTest {
    /**
     * Null until open or startMain; JUnit makes a new instance for each test, so every test starts
     * from a new menu.
     */
    protected MainActivity main;

    @Before
    public void mountCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A card on which the app's folder can't be made, so the database can't be opened. */
    protected static void blockCard() throws IOException {
        // Fails if the name already exists; a plain file at the folder's path keeps the folder
        // from being created.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "qbjk").createNewFile());
    }

    /** The screen closes with a message, once it has found that it can't load. */
    protected static void closesWithMessage(ActivityController<? extends Activity> controller) throws InterruptedException {
        // Any toast counts as the message; reset clears it so later checks see only new toasts.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(controller.get().isFinishing());
        ShadowToast.reset();
    }

    protected MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    /** Taps a main-menu item and starts the screen it asks for, as the system would. */
    protected ActivityController<? extends Activity> open(int item) throws Exception {
        if (main == null) {
            startMain();
        }
        GridView grid = main.findViewById(R.id.mainGridView);
        // item is the grid position; the same number is passed as the click's id.
        grid.performItemClick(grid.getChildAt(item), item, item);
        // Robolectric records the started intent instead of launching it, so start builds and
        // resumes the named activity itself.
        return start(shadowOf(main).getNextStartedActivity());
    }

    protected static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** The screen, once its questions or signs are shown. */
    protected static Activity loaded(ActivityController<? extends Activity> controller) throws InterruptedException {
        Activity activity = controller.get();
        // A visible top_answer is taken as the sign that loading has finished.
        waitFor(() -> activity.findViewById(R.id.top_answer).getVisibility() == View.VISIBLE);
        return activity;
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 20 ms apart, about ten seconds, idling the main looper after each sleep;
        // the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog that shows the message, once it is shown. */
    protected static AlertDialog dialogSaying(String message) throws InterruptedException {
        // getMessage gives a CharSequence, hence String.valueOf; the dialog may be shown only
        // after background work, so this polls.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected static void back(Activity activity) {
        // Calls the activity's onKeyDown directly, so only its own handling of Back runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Long-presses Next and types the number into the jump dialog. */
    protected static void jump(Activity activity, String number) {
        activity.findViewById(R.id.btnNext).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(number);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** The radio button of an answer letter. */
    protected static int option(String letter) {
        // "C" gives index 2 and btnRC; a letter outside ABCD gives -1 and throws.
        return new int[]{R.id.btnRA, R.id.btnRB, R.id.btnRC, R.id.btnRD}["ABCD".indexOf(letter)];
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static SQLiteDatabase database() {
        // Flag 0 is SQLiteDatabase.OPEN_READWRITE; the file sits in the qbjk folder on the card.
        return SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory() + "/qbjk/201507_1.4", null, 0);
    }

    /** A column of the question shown as "n、text". */
    protected static String question(Activity activity, String column) {
        // Drops the number prefix up to the first '、' and finds the row by its text column t. The
        // column name is pasted into the SQL, so callers pass fixed names such as v and e; text
        // matching no row makes getString throw.
        String shown = text(activity, R.id.tvQ);
        try (SQLiteDatabase db = database();
             Cursor row = db.rawQuery("SELECT " + column + " FROM question WHERE t = ?", new String[]{shown.substring(shown.indexOf('、') + 1)})) {
            row.moveToFirst();
            return row.getString(0);
        }
    }
}
