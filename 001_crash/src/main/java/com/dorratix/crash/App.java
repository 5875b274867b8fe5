/*
 * Installs a process-wide handler for uncaught exceptions that turns each crash into a text
 * report, saves it in the app's external files directory and posts a notification that opens
 * CrashLogger on that file. onCreate stores the previous default handler and installs
 * TopExceptionHandler. On a crash the handler gathers package info, heap figures, the stack trace,
 * the cause's trace and the declared Build fields, writes the file, calls NotificationMan, and
 * then passes the exception on to the stored handler. dateFormat, heap, strJoin and buildInfo only
 * format text for the report.
 */
package com.dorratix.crash;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.util.Date;

/**
 * Implement uncaughtException 
 */
public class App extends Application {
	
	/**
	 * Handler that was the default before onCreate replaced it; every crash is passed on to it
	 * after the report is written.
	 */
	private UncaughtExceptionHandler defaultHandler;
	
  	
	/**
	* Crash logger in this class
	*/
	public class TopExceptionHandler implements UncaughtExceptionHandler {
	
		/**
		 * Runs on the crashing thread; each step that can fail is wrapped so the report is still
		 * written and the exception still reaches defaultHandler.
		 */
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			
			// These placeholders stay in the report if the package lookup below throws.
			String label = "null";
			String versionName = "null";
			int versionCode = 1;
			
			try {
				// Get info this app
				PackageManager pm = getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo (getPackageName(), 0);
				versionCode = packageInfo.versionCode;
				versionName = packageInfo.versionName;
				label = packageInfo.applicationInfo.loadLabel(pm).toString(); 

			} catch (Exception _e) {
				_e.printStackTrace();
			}
			
			// One timestamp feeds both the file name and the "Crash time" line, so the two always
			// agree.
			final long currentTimeMs = System.currentTimeMillis();
			// The compact pattern gives six digits, an underscore and eight digits, which is
			// exactly what CrashLogger's filename filter accepts; two crashes in the same second
			// write the same name and the later one overwrites the earlier.
			final File crashLogFile = new File (App.this.getExternalFilesDir(null), "app_crash_" + dateFormat(currentTimeMs, false) + ".txt");
			
			final StackTraceElement[] crashStack = e.getStackTrace();
			final String crashMessage = e.toString();
			final StringBuilder crashLog = new StringBuilder(crashMessage + "\n\n");
			
			// Get information using this app
			crashLog.append("------------- Info -------------" + "\n\n");
			crashLog.append("SDK Code: " + Build.VERSION.SDK_INT + "\n");
			crashLog.append("Heap memory: " + heap() + "\n");
			crashLog.append("Crash time: " + dateFormat(currentTimeMs, true) + "\n");
			crashLog.append("Label: " + label + "\n");
			crashLog.append("Package: " + App.this.getPackageName() + "\n");
			crashLog.append("Version: " + versionName + " (" + versionCode + ")" + "\n");
			crashLog.append("\n" + "--------------------------------" + "\n\n");
			
			// Write error stack
			crashLog.append("\n" + "--------- Stack trace ----------" + "\n\n");
			// Frames are indented four spaces, one per line, in the order getStackTrace returns
			// them.
			for (int i = 0; i < crashStack.length; i++) {
				crashLog.append("    " + crashStack[i].toString() + "\n");
			}
			crashLog.append("\n" + "--------------------------------" + "\n\n");
			
			// Write cause (optional)
			final Throwable crashCause = e.getCause();
			// Only the direct cause is written; deeper causes in the chain are not followed.
			if (crashCause != null) {
				crashLog.append("\n" + "------------ Cause ------------" + "\n\n");
				crashLog.append("    " + crashCause.toString() + "\n");
				
				crashLog.append("\n" + "--------------------------------" + "\n\n");
				
				final StackTraceElement[] crashCauseStack = crashCause.getStackTrace();
				for (int i = 0; i < crashCauseStack.length; i++) {
				    crashLog.append("    " + crashCauseStack[i].toString() + "\n");
				}
				crashLog.append("\n" + "--------------------------------" + "\n\n");
			}
			
			// Write more info
			crashLog.append("\n" + "------------- Build ------------" + "\n\n");
			// Appends one "NAME: value" line per Build field, after the cause section.
			buildInfo(crashLog);
			crashLog.append("\n" + "--------------------------------" + "\n\n");
			
			try {
				// Save error to filesystem
				try (final FileOutputStream fos = new FileOutputStream(crashLogFile)) {
					// getBytes uses the platform default charset; the whole report is written in
					// one call.
					fos.write(crashLog.toString().getBytes()); 
				}
				
				// Notify
				(new NotificationMan(App.this.getBaseContext(), crashLogFile.getName())).sendNotification(crashMessage);
			
			} catch(Exception _e){
				// A failure while writing or notifying is only printed, so control still reaches
				// the forwarding call below.
				_e.printStackTrace();
			}
			
			// Forward crash to other handler
			defaultHandler.uncaughtException(t, e);
			
		}
	}
	
	/**
 	* Get format date
 	*/
	private String dateFormat(final long timeMs, final boolean viewDate) {
		// viewDate selects a readable pattern for the report body and a separator-free one for
		// file names.
		final Date myDate = new Date(timeMs);
		
		String strFormat;
		
		if (viewDate) {
			strFormat = "HH:mm:ss, dd/MM/yyyy";
		} else {
			strFormat = "HHmmss_ddMMyyyy";
		}
	
		return DateFormat.format(strFormat, myDate).toString();
	}
	
	/**
 	* Get heap info
 	*/
	private String heap() {
		final Runtime info = Runtime.getRuntime();
		
		// 1048576 is 1024 × 1024, so sizes are whole megabytes, truncated.
		final long usedSize = (info.totalMemory() - info.freeMemory())/1048576L;
		final long availSize = info.maxMemory()/1048576L;
		
		// Example: total 64 MB, free 16 MB and max 256 MB give used 48, available 208 and heap
		// size 256.
		return "used memory " + usedSize + "MB, available memory " + (availSize-usedSize) + "MB, heap size " + availSize + "MB.";
	}
	
	/**
 	* Join to string
 	*/
	private String strJoin(final String[] aArr, final String sSep) {
		// A null or empty array yields an empty string; otherwise sSep goes only between elements,
		// never before the first or after the last.
		if(aArr == null || aArr.length == 0) return "";
			
		final StringBuilder sbStr = new StringBuilder();
			
		for (int i = 0; i < aArr.length; i++) {
			if (i > 0) {
				sbStr.append(sSep);
			}
				
			sbStr.append(aArr[i]);
		}
			
		return sbStr.toString();
	}
	
	/**
 	* Write build info
 	*/
	private void buildInfo(final StringBuilder stream) {
		// Uses reflection so the report lists whatever fields Build declares on the running
		// device.
		final Field[] klassFs = Build.class.getDeclaredFields();
		
		if (klassFs == null || klassFs.length == 0) {
			stream.append ("*** Build declared fields is null ***");
			return;
		};
		
		for (int i = 0; i < klassFs.length; i++) {
			final Field fX = klassFs[i];
			
			try {
				fX.setAccessible(true);
				// For static fields the object argument is ignored.
				Object val = fX.get("");
				
				// Array-valued fields are joined with ", " because the default toString of an
				// array would not show its contents.
				if (val instanceof String[]) {
					stream.append(fX.getName () + ": " + strJoin((String[])val, ", ")).append("\n");
				} else {
					stream.append(fX.getName () + ": " + val.toString()).append("\n");
				}
				
			} catch (IllegalArgumentException iAEx) {
				iAEx.printStackTrace();
				continue;
			} catch (IllegalAccessException iAEx) {
				iAEx.printStackTrace();
				continue;
			}


		}

	}
	

	@Override
	public void onCreate(){
		super.onCreate();
		
		// Handle callback
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Must run after the current default is read into defaultHandler, or the forwarding would
		// call this handler itself.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());
		
	}
	
	/**
	* Core class for notify
	*/
	private class NotificationMan {
		
		private Context context;
		private String logFile;
		private NotificationManager notificationManager;
		
		/**
		 * A fixed id, so each new crash notification replaces the previous one instead of
		 * stacking.
		 */
		private int NOT_ID = 777;
		
		public NotificationMan(Context context, String fLog) {
			this.context = context;
			this.logFile = fLog;
			this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
			
		}
		
		public Notification sendNotification(String crashMessage) {
			// The channel id is derived from NOT_ID, so every crash reuses the same channel.
			final String channelID = "CrashLogger-" + NOT_ID;
			
			// Channels exist only from API 26; creating one with an existing id again is allowed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final NotificationChannel notificationChannel = new NotificationChannel(channelID, "CrashLogger", NotificationManager.IMPORTANCE_DEFAULT);
				
				notificationChannel.enableLights(false);
				notificationChannel.enableVibration(true);
				notificationChannel.setSound(null, null);
				notificationChannel.setDescription("CrashLogger");
				
				this.notificationManager.createNotificationChannel(notificationChannel);
		
			}
		
			final Intent intent = new Intent(this.context, CrashLogger.class);
			intent.putExtra("crash_file", this.logFile);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Request code 0 with FLAG_UPDATE_CURRENT makes repeated crashes update the extras of
			// the existing pending intent, so the newest file name is the one delivered.
			final PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder = new Notification.Builder(this.context, channelID);
			
			} else {
				builder = new Notification.Builder(this.context);
			
			}
			
			// Configure notification
			builder.setTicker(crashMessage)
	    	.setContentTitle(crashMessage)
				.setWhen(System.currentTimeMillis())
				.setShowWhen(true)
				.setSmallIcon(android.R.drawable.ic_delete)
				.setContentIntent(pendingIntent);
			
			// Build notification
			final Notification notification = builder.build();
			
			// Set after build so vibration comes from the defaults field.
			notification.defaults = Notification.DEFAULT_VIBRATE;
			
			this.notificationManager.notify(this.NOT_ID, notification);
			
			return notification;
		}
	}

}
