/*
 * Runs MainActivity as the app runs it, against a local update server that each update test builds
 * from a temporary release folder. The server's output is collected in serverLog, which tests poll
 * through waitFor for the got and install reports. The main looper's schedule shows whether
 * another check is pending, and idling it in virtual time fires those checks. Every test resets
 * the update environment first, and any running server is stopped afterwards.
 */
package net.ixnomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.style.URLSpan;
import android.widget.GridView;
import android.widget.TextView;

import com.jalnotra.update.KyUpdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import net.ixnomex.android.activity.ChapterActivity;
import net.ixnomex.android.activity.ErrorActivity;
import net.ixnomex.android.activity.HelpActivity;
import net.ixnomex.android.activity.JtbzActivity;
import net.ixnomex.android.activity.MainActivity;
import net.ixnomex.android.activity.OrderActivity;
import net.ixnomex.android.activity.RandomActivity;
import net.ixnomex.android.activity.ScoreActivity;
import net.ixnomex.android.activity.ZxlxActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import updateserver.UpdateServer;

/** Start, main menu, About and the update check, through MainActivity as the app runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ScreenTest {
    /**
     * Gives each test a fresh release folder, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The autoflushing PrintStream built in serve makes each server line visible here as soon as
     * it is printed, so log() can be polled from the test thread.
     */
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private UpdateServer server;

    @Before
    public void defaultEnvironment() {
        // The environment is a static field of KyUpdate, so it is reset before each test instead
        // of trusting its initial value.
        KyUpdate.setUpdateEnvironment(KyUpdate.UpdateEnvironment.DEFAULT);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the update-server stand-in on the address the manifest names, offering versionCode. */
    private void serve(int versionCode) throws Exception {
        // This key is the one the app sends; failedChecks passes another to get the server's
        // unknown-key answer.
        serve("ixnomex-android", versionCode);
    }

    private void serve(String appKey, int versionCode) throws Exception {
        File release = folder.newFolder();
        // nextCheck=3600 matches the hour the tests idle between checks; the 3072 zero bytes of
        // new.apk give the 3.0 KB in the offer text.
        Files.write(new File(release, "release.properties").toPath(), ("appkey=" + appKey + "\nversionCode=" + versionCode
                + "\nversionName=9.9\npublishDate=2026-12-01\nchangeLog=更新题库\nfile=new.apk\nnextCheck=3600\nnotifyInterval=1\n")
                .getBytes(StandardCharsets.UTF_8));
        try (FileOutputStream out = new FileOutputStream(new File(release, "new.apk"))) {
            out.write(new byte[3072]);
        }
        server = new UpdateServer(release, new PrintStream(serverLog, true, "UTF-8"));
        server.start(8765);
    }

    /** True once the next check is scheduled, which the check's answer does last. */
    private static boolean nextCheckScheduled() {
        // A task more than a minute ahead is taken as the next check, e.g. one 3600 s away, while
        // immediate UI work does not count.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 60_000;
    }

    private String log() {
        return new String(serverLog.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void menuOpensEachScreen() {
        MainActivity activity = startMain();
        GridView grid = activity.findViewById(R.id.mainGridView);
        assertEquals(9, grid.getCount());
        Class<?>[] targets = {RandomActivity.class, OrderActivity.class, ChapterActivity.class, ZxlxActivity.class,
                ScoreActivity.class, ErrorActivity.class, JtbzActivity.class, HelpActivity.class};
        // Nine items, but only the first eight start screens; the ninth, About, is checked in
        // aboutShowsTextWithLinks. getNextStartedActivity removes each intent it returns, so every
        // loop step reads only the one just started.
        for (int i = 0; i < targets.length; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            assertEquals(targets[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aboutShowsTextWithLinks() {
        MainActivity activity = startMain();
        GridView grid = activity.findViewById(R.id.mainGridView);
        grid.performItemClick(grid.getChildAt(8), 8, 8);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        TextView text = (TextView) shadowOf(dialog).getView();
        assertEquals(activity.getString(R.string.about), text.getText().toString());
        // The About text must carry at least one URLSpan, so it holds links, and About starts no
        // activity.
        assertTrue(((android.text.Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        MainActivity activity = startMain();
        String question = "确定要退出" + activity.getString(R.string.app_name) + "吗？";
        back(activity);
        click(dialogSaying(question), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        back(activity);
        click(dialogSaying(question), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turningThePhoneRebuildsTheMenuAndKeepsTheAppRunning() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        assertEquals(9, ((GridView) controller.get().findViewById(R.id.mainGridView)).getCount());
    }

    @Test
    public void noCardSaysSoAndOkCloses() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity activity = startMain();
        click(dialogSaying("请确保SD卡状态正常！"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerReleaseIsOfferedDownloadedReportedAndInstalled() throws Exception {
        // Version 15 is newer than the app's 14, which the reports show as 14 1.4, so an offer
        // dialog appears.
        serve(15);
        MainActivity activity = startMain();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_title), shadowOf(dialog).getTitle().toString());
        // The offer text lays out date, version name, size and change log, each taken from
        // release.properties or the file's size.
        assertEquals("发布日期：2026-12-01\n版本：9.9\n大小：3.0 KB\n更新内容：\n更新题库",
                shadowOf(dialog).getMessage().toString());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The download address is the server's files path plus the file named in
        // release.properties.
        assertEquals(Uri.parse("http://127.0.0.1:8765/files/new.apk"), shadowOf(request).getUri());

        // Marking the request successful lets the receiver get a file for id 0, which enqueue
        // returned for this first request, so it reports and opens the installer.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        // The installer starts from the application context, so it is read from the application's
        // shadow, not the activity's.
        Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        waitFor(() -> log().contains("got net.ixnomex.android 14 1.4"));

        // A replace broadcast naming this package triggers the install report; other package names
        // would be ignored.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:net.ixnomex.android")));
        idle();
        waitFor(() -> log().contains("install net.ixnomex.android 14 1.4"));
    }

    @Test
    public void checksRepeatWithoutPromptingAgainAndStopOnMobileUnderWifiOnly() throws Exception {
        serve(15);
        startMain();
        // The first check both offers and schedules the next one; dismissing the dialog keeps it
        // as the latest for the checks below.
        waitFor(MainActivityTest::nextCheckScheduled);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(first);
        first.dismiss();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600));
        waitFor(MainActivityTest::nextCheckScheduled);
        // The same dialog object shows that the check an hour later offered nothing new.
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // On a mobile network under WIFIONLY, after another hour no check is scheduled and no new
        // dialog appears.
        KyUpdate.setUpdateEnvironment(KyUpdate.UpdateEnvironment.WIFIONLY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600));
        // The pause lets any worker thread still running post its messages before idle runs them
        // and the schedule is read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(nextCheckScheduled());
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noPromptForAnOfferNoNewerThanTheApp() throws Exception {
        // Version 14 equals the app's own, so the check ends with a scheduled next check but no
        // dialog.
        serve(14);
        startMain();
        waitFor(MainActivityTest::nextCheckScheduled);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedChecksReachTheListenerWithoutPrompt() throws Exception {
        serve("another-app", 15);
        startMain();
        // Failures are logged under the tag Adview; a wrong key gives the server's message, passed
        // on as msg.
        waitFor(() -> ShadowLog.getLogsForTag("Adview").size() == 1);
        assertEquals("unknown app key", ShadowLog.getLogsForTag("Adview").get(0).msg);

        // With the server stopped the connection fails, and a second MainActivity logs the text
        // FindUpdateTask sends with arg1 -1. server is cleared so stopServer does nothing.
        server.stop();
        server = null;
        startMain();
        waitFor(() -> ShadowLog.getLogsForTag("Adview").size() == 2);
        assertEquals("no answer from http://127.0.0.1:8765/find", ShadowLog.getLogsForTag("Adview").get(1).msg);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
