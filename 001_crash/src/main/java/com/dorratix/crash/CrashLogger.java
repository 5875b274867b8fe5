/*
 * Shows the saved crash reports in a non-cancelable dialog, starting from the file named by the
 * "crash_file" extra that App's notification puts on its intent. onCreate applies a theme looked
 * up by name, checks for the extra and calls showDialog, which lists the report files in the
 * external files directory, sorts them by modification time and loads one through readToString.
 * The buttons close the screen, copy or share the shown text, switch to another report from a
 * popup menu, or, on a long press, delete every listed report after confirmation.
 */
package com.dorratix.crash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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

public class CrashLogger extends Activity
{
	private String strTag = "CrashLogger";
	
	/**
	 * Looks the style up by name at run time; getIdentifier returns 0 if no such style exists.
	 */
	private void changeTheme() {
		int res = this.getResources().getIdentifier("uwu_crash_logger_theme", "style", this.getPackageName());
		
		// Set style 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			res = this.getResources().getIdentifier("uwu_crash_logger_theme", "style", this.getPackageName());
		}
		
		this.setTheme(res);
	}
	
  	
	/**
	* Read file and return text
	*/
	final String readToString(final File file) {
		String tmp = "";
		
		try (final BufferedReader strStream = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
			final StringBuilder strB = new StringBuilder();
			String str = "";
			int cntX = 0;
		
			while ((str = strStream.readLine()) != null) {
				if (cntX > 0) {
					strB.append("\n");
				}
				strB.append(str);
			
				cntX++;
			}
		
			tmp = strB.toString();

		}catch(Exception _e) {}

		return tmp;
		
	}
	
	
	/**
	 * fileLog is only a name, resolved against the external files directory.
	 */
	private void showDialog(final String fileLog) {
		final File externalFilesDir = this.getExternalFilesDir(null);
		final File file = new File(externalFilesDir, fileLog);
		
		// Accepts only names that App writes, such as "app_crash_" followed by digits, an
		// underscore, digits and ".txt".
		final File[] files = externalFilesDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.matches("app_crash_[\\d]+_[\\d]+\\.txt");
			}
		});
		
		// With no reports at all there is nothing to show, so the activity closes.
		if (files == null || files.length == 0) {
			Toast.makeText(this, "Files not found, exit!", Toast.LENGTH_SHORT).show();
			this.finish();
			
			return;
		}
		
		// Ascending by last-modified time, so files[0] is the oldest report and the popup menu
		// lists oldest first.
		Arrays.sort(files, new Comparator<File>()  { 
	    @Override
	    public int compare(File o1, File o2) { 
	      return Long.compare(o1.lastModified(), o2.lastModified());
	    } 
		});
		
		// Falls back to the oldest report when the requested name is not an existing regular file.
		final File fStart = (file.isFile() ? file : files[0]);
		
		final AlertDialog dialog = 
			new AlertDialog.Builder(this)
			.setTitle(fStart.getName())
			.setMessage(this.readToString(fStart))
			.setPositiveButton(android.R.string.ok, null)
			.setNegativeButton(android.R.string.copy, null)
			.setNeutralButton("...", null)
			.setCancelable(false)
			.create();
		
	  // Button listeners are attached in onShow because getButton returns the buttons only once
	  // the dialog is shown; attaching them directly keeps the dialog from closing itself on
	  // click.
	  dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		@Override
		public void onShow(DialogInterface dialogInterface) {
		    Button yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		    Button copyButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			Button btnList = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			
			// The platform's title view is found by name in the "android" package so it can be
			// made selectable.
			final int titleId = getResources().getIdentifier("alertTitle", "id", "android");
			
			final TextView titleTV = dialog.findViewById(titleId);
			final TextView logTV = dialog.findViewById(android.R.id.message);
		
			logTV.setTextIsSelectable(true);
			titleTV.setTextIsSelectable(true);
			
			yesButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
					dialog.cancel();
					CrashLogger.this.finish();
		        }
		    });
			
			copyButton.setOnClickListener(new View.OnClickListener() {
		        @Override
						public void onClick(View view) {
							final ClipboardManager cManager = 
								(ClipboardManager) CrashLogger.this.getSystemService(CLIPBOARD_SERVICE);
							final ClipData cData = ClipData.newPlainText(strTag, logTV.getText());
						
							cManager.setPrimaryClip(cData);
						  
							Toast.makeText(CrashLogger.this, android.R.string.ok, Toast.LENGTH_SHORT).show();
		        }
		    });
			
			// A long press on the "..." button deletes every file in the list captured when the
			// dialog was built, then closes the screen.
			btnList.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						new AlertDialog.Builder(CrashLogger.this)
							.setMessage("Delete all the logs?")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface confirmDialog, int which) {
									for (File f : files) {
										f.delete();
									}
									
									confirmDialog.cancel();
							    dialog.cancel();
									CrashLogger.this.finish();
								}
							})
							.setNegativeButton(android.R.string.cancel, null)
							.create()
							.show();
						
						return true;
					}
			});
			
			// A long press on copy shares the current title and text through a chooser instead of
			// copying them.
			copyButton.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, titleTV.getText());
						intent.putExtra(android.content.Intent.EXTRA_TEXT, logTV.getText());
						CrashLogger.this.startActivity(Intent.createChooser(intent, strTag));
					
						return true;
					}
			});
			
			btnList.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PopupMenu menu = new PopupMenu(CrashLogger.this, v);
						
						for (int i = 0; i<files.length; i++) {
							// Ids start at 1000 and follow the sorted order; the click handler
							// rebuilds the file from the item's title, not from its id.
							menu.getMenu().add(0, i+1000, 0, files[i].getName()).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener () {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										final File fRev = new File(externalFilesDir, item.getTitle().toString());
										
										titleTV.setText(fRev.getName());
										logTV.setText(readToString(fRev));
										
										return true;
							    }
							});
						}
						
						menu.show();
		        }
		    });
			
		}
	}); 

	  dialog.show();
					
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the theme is in place before the window is created.
		this.changeTheme();
		
		super.onCreate(savedInstanceState);
		
		final Intent intent = this.getIntent();
		
		// Without the extra there is no report to start from, so the screen closes at once.
		if (intent == null || !intent.hasExtra("crash_file")) {
			Toast.makeText(this, "The start parameter is not set, exit!", Toast.LENGTH_SHORT).show();
			this.finish();
			
			return;
		}

		this.showDialog(intent.getStringExtra("crash_file"));
		
	}

}
