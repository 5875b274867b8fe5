/*
 * Shows a crash log named by the "crash_file" extra in a dialog and lets the user copy, share,
 * switch between or delete the saved logs. onCreate applies a theme looked up by name, then checks
 * for the extra and passes the file name to showDialog, or ends the activity with a toast.
 * showDialog lists the external files directory for app_crash_…txt names, sorts them oldest first
 * and falls back to the oldest when the named file is missing. The dialog's button handlers are
 * attached in onShow and share the captured directory, file array, title view and message view.
 */
package com.dorratix.crash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

public class Act extends Activity {

    /**
     * Used as the clip label for copied text and as the title of the share chooser.
     */
    private String strTag = "CrashLogger";

    /**
     * Resolves the style by name at runtime through getIdentifier, so no compile-time resource
     * constant is needed; on API 21 and above the "21" variant replaces the first lookup. It has
     * to run before super.onCreate so the theme is set before the window is built.
     */
    private void changeTheme() {
        int com_dorratix_CrashLoggerTheme = getResources().getIdentifier("com_dorratix_CrashLoggerTheme", "style", getPackageName());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) com_dorratix_CrashLoggerTheme = getResources().getIdentifier("com_dorratix_CrashLoggerTheme21", "style", getPackageName());
        setTheme(com_dorratix_CrashLoggerTheme);
    }

    /**
     * Reads with the platform default charset and rejoins lines with "\n", so line endings are
     * normalised and no trailing newline is kept: lines "a" and "b" give "a\nb". Any exception,
     * such as a missing or unreadable file, yields an empty string instead of failing.
     */
    final String readToString(File f) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
            StringBuilder sb = new StringBuilder();
            String line;
            int i = 0;
            while ((line = reader.readLine()) != null) {
                if (i > 0) sb.append("\n");
                sb.append(line);
                i += 1;
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The matched files are listed once here, and both the popup list and the delete action work
     * on this snapshot, not on a fresh listing.
     */
    private void showDialog(String fName) {
        final File dir = getExternalFilesDir(null);        
        final File sentFile = new File(dir, fName);
        final File[] lsFiles = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Keeps only names made of app_crash_, two runs of digits split by an
                    // underscore, and .txt, which is the shape of the names App gives its crash
                    // reports; other files in the directory are ignored.
                    return filename.matches("app_crash_[\\d]+_[\\d]+\\.txt");
                }
            });

        // listFiles returns null when the directory can't be read, so both null and an empty
        // result go to the exit branch.
        if (lsFiles != null && lsFiles.length != 0) {
            // Ascending by modification time, so index 0 is the oldest log.
            Arrays.sort(lsFiles, new Comparator < File > () {
                public int compare(File f1, File f2) {
                    return Long.compare(f1.lastModified(), f2.lastModified());
                }
            });

            File f_ = sentFile;
            // If the requested file no longer exists or is not a regular file, the oldest matching
            // log is shown instead.
            if (!sentFile.isFile()) f_ = lsFiles[0];
            String msg = readToString(f_);

            final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(f_.getName())
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.copy, null)
                    .setNeutralButton("...", null)
                    .setCancelable(false);

            final AlertDialog dialog = builder.create();
            // Button handlers are set after showing so they don't dismiss the dialog by default
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface d) {
                        // getButton gives the buttons only once the dialog's views exist, which
                        // happens when it is shown, so the lookups sit in onShow too.
                        final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        final Button copyButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        final Button listButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                        // The title view has no public id constant, so it is resolved by name from
                        // the android package.
                        int titleId = getResources().getIdentifier("alertTitle", "id", "android");
                        final TextView title = dialog.findViewById(titleId);
                        final TextView message = dialog.findViewById(android.R.id.message);

                        // Selectable text lets the user copy part of a log by hand, besides the
                        // copy button.
                        message.setTextIsSelectable(true);
                        title.setTextIsSelectable(true);

                        okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Closing the dialog and finishing together leaves nothing of
                                    // the activity on screen.
                                    dialog.cancel();
                                    finish();
                                }
                            });

                        copyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    // Copies the message view's current text, which may be a log
                                    // picked from the list rather than the one first shown.
                                    ClipData clip = ClipData.newPlainText(strTag, message.getText());
                                    clipboard.setPrimaryClip(clip);
                                    // The toast reuses the platform "OK" string as confirmation.
                                    Toast.makeText(Act.this, android.R.string.ok, Toast.LENGTH_SHORT).show();
                                }
                            });

                        // A long press on Copy shares the log through a chooser instead of copying
                        // it; returning true consumes the long press so no click follows.
                        copyButton.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    // The subject is the file name currently shown in the title.
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, title.getText());
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, message.getText());
                                    startActivity(Intent.createChooser(sendIntent, strTag));
                                    return true;
                                }
                            });

                        listButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Menu entries are rebuilt on each tap from the lsFiles
                                    // snapshot, oldest first.
                                    PopupMenu p = new PopupMenu(Act.this, view);
                                    int i = 0;
                                    while (i < lsFiles.length) {
                                        // Item ids start at 1000 but are never read back; the item
                                        // title carries the file name used to reload.
                                        p.getMenu().add(0, i + 1000, 0, lsFiles[i].getName())
                                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem item) {
                                                    // The file is rebuilt from the title inside the same
                                                    // directory, and title and message are updated in
                                                    // place without closing the dialog.
                                                    File f_ = new File(dir, item.getTitle().toString());
                                                    title.setText(f_.getName());
                                                    message.setText(readToString(f_));
                                                    return true;
                                                }
                                            });

                                        i += 1;
                                    }
                                    p.show();
                                }
                            });

                        listButton.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    // Confirmation step; Cancel just closes this inner dialog and
                                    // keeps the viewer open.
                                    new AlertDialog.Builder(Act.this)
                                        .setMessage("Delete all the logs?")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface d, int j) {
                                                // Deletes only the files matched when the viewer
                                                // opened, ignoring each delete result, then closes
                                                // both dialogs and ends the activity.
                                                for (File f_: lsFiles) f_.delete();
                                                d.cancel();
                                                dialog.cancel();
                                                finish();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .create()
                                        .show();
                                    return true;
                                }
                            });
                    }
                });

            dialog.show();
        } else {
            Toast.makeText(this, "Files not found, exit!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        changeTheme();
        super.onCreate(savedInstanceState);
        Bundle bundle = null;
        Intent intent = getIntent();
        if (intent != null) bundle = intent.getExtras();
        // The key must be present; its value is then resolved against the external files directory
        // in showDialog.
        if (bundle != null && bundle.containsKey("crash_file")) {
            showDialog(intent.getStringExtra("crash_file"));
        } else {
            // Without the extra there is nothing to show, so the activity ends at once.
            Toast.makeText(this, "The start parameter is not set, exit!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
