/*
 * Drives the crash-reporting part end to end under Robolectric. A real thread throws, and the
 * tests check the report file written to the app's external files directory, the exception passed
 * on to the earlier default handler, the notification, and the viewer activity that the
 * notification's tap opens. Other tests write report files straight into that directory with
 * chosen modification times, so the viewer's choice and ordering of reports can be checked without
 * a crash. Every test opens the viewer through open(), which builds the activity, idles the main
 * looper and keeps the newest alert dialog for title() and message() to read.
 */
package com.dorratix.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** What a part does, run through App and the viewer as its manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class CrashLoggerTest {

	/**
	 * Collects every throwable that reaches the earlier handler. It is static because the handler
	 * is installed from a static method, and the list lives across tests, so assertions read its
	 * last element rather than its size.
	 */
	private static final List<Throwable> forwarded = new ArrayList<>();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The crash test expects exactly one file here after one crash, so it relies on this directory
	 * starting out empty.
	 */
	private final File dir = app.getExternalFilesDir(null);
	private Activity viewer;
	private AlertDialog dialog;

	/** The handler that App finds installed when it starts, as Android's own is on a device. */
	@BeforeClass
	public static void earlierHandler() {
		// Installs the handler that the code under test should find already in place and forward
		// to; each crash it receives is appended to forwarded.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
	}

	@After
	public void restoreEarlierHandler() {
		// Reinstalls the recording handler after every test, so the next test's App finds this
		// handler and not one that the previous test's App left installed.
		earlierHandler();
	}

	/**
	 * Writes a fake report whose content is "report " plus its name, so assertions can tell which
	 * file the viewer read. It also sets the file's modification time, which the viewer orders by
	 * instead of the date in the name.
	 */
	private File report(String name, long modified) throws Exception {
		final File file = new File(dir, name);
		final FileOutputStream out = new FileOutputStream(file);
		out.write(("report " + name).getBytes());
		out.close();
		// The time is set only after close, so the write cannot overwrite it.
		file.setLastModified(modified);
		return file;
	}

	private void open(Intent intent) throws Exception {
		// An intent with no component is pointed at the first activity in the manifest, which
		// these tests take to be the viewer.
		if (intent.getComponent() == null) {
			final String name = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities[0].name;
			intent.setClassName(app, name);
		}
		// setup() carries the activity through create, start and resume. The looper is then idled
		// so that queued work, such as showing the dialog, is done before the latest dialog is
		// fetched.
		viewer = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		idle();
		// When the viewer exits without a dialog, this holds whatever dialog was latest, or null.
		// The exit tests check only the toast and isFinishing.
		dialog = ShadowAlertDialog.getLatestAlertDialog();
	}

	private void open(String crashFile) throws Exception {
		open(new Intent().putExtra("crash_file", crashFile));
	}

	private void openOneReport() throws Exception {
		report("app_crash_000000_01012026.txt", 1000000000000L);
		open("app_crash_000000_01012026.txt");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TextView title() {
		// The title view has no public id, so it is looked up by the framework's internal name
		// alertTitle.
		return dialog.findViewById(app.getResources().getIdentifier("alertTitle", "id", "android"));
	}

	private TextView message() {
		return dialog.findViewById(android.R.id.message);
	}

	@Test
	public void crashWritesReportForwardsItAndItsNotificationOpensTheViewer() throws Exception {
		final RuntimeException crash = new RuntimeException("boom", new IllegalStateException("root"));
		// The crash runs on its own thread. join returns only after that thread's
		// uncaught-exception handling has finished, so the file and the notification exist by the
		// time the checks run.
		final Thread thread = new Thread(() -> { throw crash; });
		thread.start();
		thread.join();

		final File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("app_crash_\\d{6}_\\d{8}\\.txt"));
		final String text = new String(Files.readAllBytes(files[0].toPath()));
		// The report opens with the exception's toString, followed by the Info section, which
		// starts with the SDK level that Robolectric runs at.
		assertTrue(text.startsWith("java.lang.RuntimeException: boom\n\n------------- Info -------------\n\nSDK Code: 35\n"));
		assertTrue(text.contains("\nLabel: Crash Logger\nPackage: com.dorratix.crash\nVersion: 1.0 (1)\n"));
		// The top stack frame appears under its heading, indented by four spaces.
		assertTrue(text.contains("--------- Stack trace ----------\n\n    " + crash.getStackTrace()[0]));
		assertTrue(text.contains("------------ Cause ------------\n\n    java.lang.IllegalStateException: root\n"));
		assertTrue(text.contains("------------- Build ------------\n\n") && text.contains("\nMODEL: robolectric\n"));
		// The very same throwable object must reach the earlier handler.
		assertSame(crash, forwarded.get(forwarded.size() - 1));

		// The notification is posted with id 777, on a channel whose id carries the same number.
		final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(777);
		assertEquals("CrashLogger-777", notification.getChannelId());
		assertEquals(crash.toString(), notification.extras.getString(Notification.EXTRA_TITLE));
		// The intent saved behind the PendingIntent carries only the report's file name, not its
		// path.
		final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(files[0].getName(), tap.getStringExtra("crash_file"));

		open(tap);
		assertTrue(dialog.isShowing());
		assertEquals(files[0].getName(), title().getText().toString());
		// The two texts are compared trimmed, so only leading and trailing whitespace may differ.
		assertEquals(text.trim(), message().getText().toString().trim());
	}

	@Test
	public void goneFileShowsTheOldestReportInThePartsOwnTheme() throws Exception {
		report("app_crash_235959_01012026.txt", 2000000000000L);
		report("app_crash_000000_02012026.txt", 1000000000000L);
		// The requested file does not exist, so the viewer falls back to the report with the
		// oldest modification time. That is the 02012026 file: its name has the later date, but it
		// has the smaller time.
		open("app_crash_120000_03012026.txt");

		assertEquals("app_crash_000000_02012026.txt", title().getText().toString());
		assertEquals("report app_crash_000000_02012026.txt", message().getText().toString());
		// The expected theme name comes from the build's viewer.theme system property, so each
		// part checks its own theme.
		assertEquals(System.getProperty("viewer.theme"), app.getResources().getResourceEntryName(shadowOf(viewer).callGetThemeResId()));
	}

	@Test
	public void viewerExitsWithoutStartParameterOrReports() throws Exception {
		// An intent without the crash_file extra makes the viewer show a toast and finish.
		open(new Intent());
		assertEquals("The start parameter is not set, exit!", ShadowToast.getTextOfLatestToast());
		assertTrue(viewer.isFinishing());

		// notes.txt does not count as a report. With the named file absent and no app_crash_ file
		// present, the viewer finds nothing to show.
		new File(dir, "notes.txt").createNewFile();
		open("app_crash_000000_01012026.txt");
		assertEquals("Files not found, exit!", ShadowToast.getTextOfLatestToast());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void okClosesTheDialogAndTheViewer() throws Exception {
		openOneReport();

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void copyPutsTheReportOnTheClipboardAndKeepsTheDialog() throws Exception {
		openOneReport();

		// The negative button copies, and the dialog stays open afterwards.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		final ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		assertEquals("CrashLogger", clip.getDescription().getLabel().toString());
		assertEquals("report app_crash_000000_01012026.txt", clip.getItemAt(0).getText().toString());
		assertEquals("OK", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void longPressOnCopySharesTheReport() throws Exception {
		openOneReport();

		// A long press on the same copy button shares the report through a chooser instead.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performLongClick();
		final Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("CrashLogger", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("app_crash_000000_01012026.txt", send.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
		assertEquals("report app_crash_000000_01012026.txt", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void browseListsReportsOldestFirstAndShowsThePickedOne() throws Exception {
		report("app_crash_235959_01012026.txt", 1000000000000L);
		report("app_crash_000000_02012026.txt", 2000000000000L);
		// notes.txt has a time between the two reports, so it would sit in the middle if it were
		// listed; a menu size of 2 shows that it is not.
		report("notes.txt", 1500000000000L);
		open("app_crash_235959_01012026.txt");

		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		final Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		assertEquals(2, menu.size());
		assertEquals("app_crash_235959_01012026.txt", menu.getItem(0).getTitle().toString());
		assertEquals("app_crash_000000_02012026.txt", menu.getItem(1).getTitle().toString());

		// Picking an item loads that report into the dialog already kept in dialog; title() and
		// message() still read from that same dialog.
		menu.performIdentifierAction(menu.getItem(1).getItemId(), 0);
		assertEquals("app_crash_000000_02012026.txt", title().getText().toString());
		assertEquals("report app_crash_000000_02012026.txt", message().getText().toString());

		// Each read closes its file: picking again and again opens no more file handles.
		final int handles = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
		}
		// The margin of 10 absorbs unrelated descriptors, while twenty leaked reads would exceed
		// it.
		assertTrue(new File("/proc/self/fd").list().length < handles + 10);
	}

	@Test
	public void deleteAllRemovesEveryReportButNoOtherFile() throws Exception {
		final File older = report("app_crash_000000_01012026.txt", 1000000000000L);
		final File newer = report("app_crash_000000_02012026.txt", 2000000000000L);
		final File other = report("notes.txt", 1500000000000L);
		open("app_crash_000000_01012026.txt");
		// Kept aside because the confirmation dialog becomes the latest dialog and would otherwise
		// replace it.
		final AlertDialog shown = dialog;

		// A long press on the browse button asks for confirmation before deleting anything.
		shown.getButton(AlertDialog.BUTTON_NEUTRAL).performLongClick();
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete all the logs?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idled so that any work queued by the confirmation runs before the checks.
		idle();

		assertFalse(older.exists() || newer.exists());
		// Only app_crash_ files are removed.
		assertTrue(other.exists());
		assertFalse(shown.isShowing());
		assertTrue(viewer.isFinishing());
	}
}
