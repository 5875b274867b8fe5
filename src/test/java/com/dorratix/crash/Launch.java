/*
 * Runs one crash through the part the way a device would and prints what a user would see, for
 * checking by eye rather than by assertions. The crash message comes from the crash system
 * property, the earlier handler only prints, and the test follows the notification with id 777 to
 * the activity its tap opens. The report file name comes from the tap intent, and the title and
 * message come from the dialog that the activity shows.
 */
package com.dorratix.crash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start of a part: Android, here Robolectric, creates App from the manifest; a thread crashes
 * with the text of the system property "crash"; the crash notification is tapped. Run it with
 * mvn -q -pl 001_crash test -Dtest=Launch -Dcrash="some text" (or 002_crash).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** Android installs its own default handler before it creates App; here it only prints. */
	@BeforeClass
	public static void host() {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("Passed on to the earlier handler: " + e));
	}

	@Test
	public void start() throws Exception {
		// Without -Dcrash, System.getProperty returns null, and the exception then has a null
		// message.
		final Thread thread = new Thread(() -> { throw new RuntimeException(System.getProperty("crash")); });
		thread.start();
		thread.join();

		final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The inner shadow finds the posted notification; the outer one reads the intent saved in
		// its PendingIntent.
		final Intent tap = shadowOf(shadowOf(manager).getNotification(777).contentIntent).getSavedIntent();
		Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup();
		// Idling lets the activity's queued work, including showing the dialog, finish before the
		// dialog is fetched.
		shadowOf(Looper.getMainLooper()).idle();

		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title view has no public id, so it is found by the framework's internal name
		// alertTitle.
		final TextView title = dialog.findViewById(dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
		final TextView message = dialog.findViewById(android.R.id.message);
		System.out.println("Report file: " + tap.getStringExtra("crash_file"));
		System.out.println("Dialog title: " + title.getText());
		System.out.println(message.getText());
	}
}
