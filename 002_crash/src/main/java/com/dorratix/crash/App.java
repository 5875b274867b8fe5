/*
 * Records crashes as text files and points the user to them. onCreate saves the current default
 * uncaught-exception handler and installs TopExceptionHandler in its place. On a crash the handler
 * builds a report from the exception, package info, heap figures, stack traces and Build fields,
 * writes it to the external files directory under a timestamped app_crash_ name, and posts a
 * notification that opens Act with that file name. It then hands the crash to the saved handler.
 */
package com.dorratix.crash;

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

import com.dorratix.v2ray.AngApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Date;

public class App extends AngApplication {

    /**
     * Reads each declared field of Build by reflection and appends one "name: value" line per
     * field, joining String[] values with ", ". For a static field the object passed to get is
     * ignored. A field that throws an access or argument error is printed and skipped.
     */
    private void buildInfo(StringBuilder sb) {
        final Field[] field = Build.class.getDeclaredFields();
        String fieldName;
        Object fieldValue;

        if (field == null || field.length == 0) sb.append("*** Build declared fields is null ***");
        else {
            for (int i = 0; i < field.length; ++i) {
                final Field f = field[i];

                try {
                    f.setAccessible(true);
                    fieldValue = f.get("");
                    fieldName = f.getName();

                    if (fieldValue instanceof String[]) sb.append(fieldName + ": " + strJoin((String[]) fieldValue, ", ")).append("\n");
                    else sb.append(fieldName + ": " + fieldValue.toString()).append("\n");
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The short pattern gives six time digits, an underscore and eight date digits for the file
     * name, the shape Act's filter expects; the long pattern is the readable crash time in the
     * report.
     */
    private String dateFormat(long timeStamp, boolean longFormat) {
        final Date date = new Date(timeStamp);
        String format;
        if (longFormat) format = "HH:mm:ss, dd/MM/yyyy";
        else format = "HHmmss_ddMMyyyy";
        return DateFormat.format(format, date).toString();
    }

    /**
     * Converts bytes to MB by dividing by 1048576 (2^20) with integer truncation. Example: total
     * 64 MB, free 16 MB, max 256 MB gives used 48, available 208, heap size 256. "Available" is
     * maxMemory minus used, not freeMemory.
     */
    private String heap() {
        final Runtime r = Runtime.getRuntime();
        final long used = (r.totalMemory() - r.freeMemory()) / 1048576L;
        final long sys = r.maxMemory() / 1048576L;

        final StringBuffer sb = new StringBuffer();
        sb.append("used memory ").append(used).append("MB, ");
        sb.append("available memory ").append(sys - used).append("MB, ");
        sb.append("heap size ").append(sys).append("MB.");
        return sb.toString();
    }

    /**
     * Returns "" for null or empty input; {"a", "b"} with ", " gives "a, b".
     */
    private String strJoin(String[] x, String delim) {
        if (x == null || x.length == 0) return "";

        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < x.length; ++i) {
            if (i > 0) sb.append(delim);
            sb.append(x[i]);
        }

        return sb.toString();
    }

    /**
     * The handler that was installed before this one; every crash is passed on to it after the
     * report is handled.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Installed as the process-wide default, so it receives uncaught exceptions from any thread
     * that has no handler of its own.
     */
    public class TopExceptionHandler
        implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            final StackTraceElement[] arr = e.getStackTrace();
            final String crashMessage = e.toString();
            final StringBuilder report = new StringBuilder(crashMessage + "\n\n");
            // Fallback values that appear in the report if the package lookup below fails.
            int vCode = 1;
            String vName = "null";
            String appLabel = "null";
            String appPkg = getPackageName();

            try {
                final PackageManager pkgManager = getPackageManager();
                final PackageInfo pkgInfo = pkgManager.getPackageInfo(appPkg, 0);
                vCode = pkgInfo.versionCode;
                vName = pkgInfo.versionName;
                appLabel = pkgInfo.applicationInfo.loadLabel(App.this.getPackageManager()).toString();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Read once so the file name and the reported crash time come from the same instant.
            final long currentTime = System.currentTimeMillis();
            final File f1 = new File(getExternalFilesDir(null), "app_crash_" + dateFormat(currentTime, false) + ".txt");
            report.append("------------- Info -------------\n\n");
            report.append("SDK Code: ").append(android.os.Build.VERSION.SDK_INT).append("\n");
            report.append("Heap memory: ").append(heap()).append("\n");
            report.append("Crash time: ").append(dateFormat(currentTime, true)).append("\n");
            report.append("Label: ").append(appLabel).append("\n");
            report.append("Package: ").append(appPkg).append("\n");
            report.append("Version: ").append(vName).append(" (").append(vCode).append(")\n");
            report.append("\n--------------------------------\n\n");
            report.append("\n--------- Stack trace ----------\n\n");

            int li = 0;
            while (li < arr.length) {
                report.append("    ").append(arr[li].toString()).append("\n");
                li = li + 1;
            }

            report.append("\n--------------------------------\n\n");
            // Only the direct cause is reported; deeper causes are not walked.
            final Throwable cause = e.getCause();

            if (cause != null) {
                report.append("\n------------ Cause ------------\n\n");
                report.append("    ").append(cause.toString()).append("\n");
                report.append("\n--------------------------------\n\n");
                final StackTraceElement[] tl = cause.getStackTrace();
                li = 0;
                while (li < tl.length) {
                    report.append("    ").append(tl[li].toString()).append("\n");
                    li = li + 1;
                }
                report.append("\n--------------------------------\n\n");
            }

            report.append("\n------------- Build ------------\n\n");
            buildInfo(report);
            report.append("\n--------------------------------\n\n");

            // The notification is posted only after the write succeeds; a failure in either step
            // is printed and skipped.
            try {
                try (FileOutputStream fos = new FileOutputStream(f1)) {
                    fos.write(report.toString().getBytes());
                }

                new NotificationMan(getBaseContext(), f1.getName()).sendNotification(crashMessage);

            } catch (Exception e2) {
                e2.printStackTrace();
            }

            // Delegating keeps whatever crash handling was in place before this handler was
            // installed.
            defaultHandler.uncaughtException(t, e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be read before the next line replaces it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());
    }

    /**
     * Posts the crash notification whose tap opens Act for the given log file.
     */
    private class NotificationMan {
        private NotificationManager notificationManager;
        private Context context;
        /**
         * A fixed id means each new crash notification replaces the previous one instead of
         * stacking.
         */
        private int NOT_ID = 777;
        private String logFile;

        public NotificationMan(Context ctx, String logFileName) {
            notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            context = ctx;
            logFile = logFileName;
        }

        public Notification sendNotification(String text) {
            final String NOTIFICATION_CHANNEL_ID = "CrashLogger-" + NOT_ID;

            // Notification channels exist only from API 26; older versions build the notification
            // without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, "CrashLogger", NotificationManager.IMPORTANCE_DEFAULT);

                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(true);
                // The channel is silent but vibrates.
                notificationChannel.setSound(null, null);
                notificationChannel.setDescription("CrashLogger");
                notificationManager.createNotificationChannel(notificationChannel);
            }

            final Notification.Builder builder;
            final PendingIntent PIntent;

            final Intent intent = new Intent(context, Act.class);
            intent.putExtra("crash_file", logFile);
            // NEW_TASK is required when starting an activity from a context that is not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras, so tapping opens the newest log file.
            PIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }

            builder.setTicker(text);
            builder.setContentTitle(text);
            builder.setWhen(System.currentTimeMillis());
            builder.setShowWhen(true);
            builder.setSmallIcon(android.R.drawable.ic_delete);

            builder.setContentIntent(PIntent);
            final Notification n = builder.build();

            // Setting DEFAULT_VIBRATE here also gives vibration on versions without channels.
            n.defaults = Notification.DEFAULT_VIBRATE;

            notificationManager.notify(NOT_ID, n);
            return n;
        }

    }
}
