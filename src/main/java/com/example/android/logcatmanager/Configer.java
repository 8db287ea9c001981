/*
 * Settings screen that builds one logcat command line from spinner and text choices and saves it
 * to command.file in /sdcard/devicelog/, which ExecCommandService reads when logging starts with
 * auto_log off. onCreate takes the log directory and the rotate flag from the launching Intent,
 * which Logcatmanager.launchConfiger sets after checking the directory. onCreate also fills the
 * spinners and wires the buttons, and the save handler later reads the current selections together
 * with the fields onCreate set. The command text box is never parsed; it only decides whether
 * saving goes ahead. The clear button deletes the saved file, so the service falls back to its
 * built-in default command.
 */
package com.example.android.logcatmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;

public final class Configer extends Activity {
	private Spinner mPrintFormatTypeSpinner;
	private EditText mRotateSizeEditText;
	private Spinner mRotateNumTypeSpinner;

	private EditText mFilterEditText;
	private Spinner mPriorityTypeSpinner;
	private Spinner mBufferSpinner;

	private EditText mCommandEditText;
	private Button mSaveButton;

	private Button mClearButton;
	/**
	 * mCommandDIR is the fixed folder for command.file; mLogDIRname is the caller's directory and
	 * becomes the parent of catchlog-0.log.
	 */
	private String mCommandDIR, mLogDIRname;
	/**
	 * Holds the command box's initial layout text, so a save goes ahead only while the box still
	 * shows exactly this text.
	 */
	private String mDefaultCommand;
	/**
	 * Set from the RORATE extra, with false when it is absent; when true, the -r and -n options
	 * are added to the command.
	 */
	private boolean mEnableRotate;
	private File mCommandFile;

	public void onCreate(Bundle savedInstanceState) {
		Log.v("Logcatmanager", "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logcat_configer);
		Intent i = getIntent();
		// Must match the folder that ExecCommandService.readCommand reads command.file from, or
		// saved settings are never used.
		mCommandDIR = "/sdcard/devicelog/";
		mLogDIRname = i.getStringExtra("com.example.android.logcatmanager.KEY_DIR");
		Log.v("Logcatmanager", "(" + mLogDIRname + ")");
		mEnableRotate = i.getBooleanExtra("com.example.android.logcatmanager.RORATE",
				false);
		Log.v("Logcatmanager", "(" + mEnableRotate + ")");

		mBufferSpinner = (Spinner) findViewById(R.id.buffselectSpinner);
		mPrintFormatTypeSpinner = (Spinner) findViewById(R.id.PrintFormatTypeSpinner);
		mRotateSizeEditText = (EditText) findViewById(R.id.rotateSizeEditText);
		mRotateNumTypeSpinner = (Spinner) findViewById(R.id.rotateNumTypeSpinner);
		mFilterEditText = (EditText) findViewById(R.id.filterEditText);
		mPriorityTypeSpinner = (Spinner) findViewById(R.id.PriorityTypeSpinner);
		mCommandEditText = (EditText) findViewById(R.id.commandEditText);
		mSaveButton = (Button) findViewById(R.id.configSaveButton);
		mClearButton = (Button) findViewById(R.id.configClearButton);
		// Read right after the views are bound, before the user can type, so it captures the
		// layout's own text.
		mDefaultCommand = mCommandEditText.getText().toString();

		ArrayAdapter<String> bufferadapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		bufferadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Each entry is written verbatim after -b, so every entry must be a logcat buffer name.
		bufferadapter.add("main");
		bufferadapter.add("radio");
		bufferadapter.add("events");
		mBufferSpinner.setAdapter(bufferadapter);

		ArrayAdapter<String> PrintFormatTypeadapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		PrintFormatTypeadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Each entry is written verbatim after -v as the logcat output format.
		PrintFormatTypeadapter.add("long");
		PrintFormatTypeadapter.add("time");
		PrintFormatTypeadapter.add("raw");
		PrintFormatTypeadapter.add("thread");
		PrintFormatTypeadapter.add("tag");
		PrintFormatTypeadapter.add("process");
		PrintFormatTypeadapter.add("brief");
		mPrintFormatTypeSpinner.setAdapter(PrintFormatTypeadapter);
		mPrintFormatTypeSpinner.setPrompt(this.getString(R.string.selectLabel));

		ArrayAdapter<String> RotateNumTypeadapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		RotateNumTypeadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The entry chosen here is written after -n, and the size text after -r, but only when
		// mEnableRotate is true.
		RotateNumTypeadapter.add("4");
		RotateNumTypeadapter.add("3");
		RotateNumTypeadapter.add("2");
		mRotateNumTypeSpinner.setAdapter(RotateNumTypeadapter);
		mRotateNumTypeSpinner.setPrompt(this.getString(R.string.selectLabel));

		ArrayAdapter<String> PriorityTypeadapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		PriorityTypeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// These display names are turned into letters by getPriorityBYString, so any renamed entry
		// must also be renamed there.
		PriorityTypeadapter.add("Verbose");
		PriorityTypeadapter.add("Debug");
		PriorityTypeadapter.add("Info");
		PriorityTypeadapter.add("Warning");
		PriorityTypeadapter.add("Error");
		PriorityTypeadapter.add("Fatal");
		PriorityTypeadapter.add("Silent");
		mPriorityTypeSpinner.setAdapter(PriorityTypeadapter);
		mPriorityTypeSpinner.setPrompt(this.getString(R.string.selectLabel));
		// This listener only logs the choice; the command reads the buffer spinner again at save
		// time.
		mBufferSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
				String s = parentView.getSelectedItem().toString();
				Log.v("HELLO", "(" + s + ")");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An IO failure while saving shows a toast and leaves the screen open, because
				// finish() is never reached.
				try {
					onSaveButtonClicked();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(Configer.this, "Save failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logcatmanager.execCommand splits on runs of whitespace, so the doubled space
				// still yields the two arguments rm and the file path.
				Logcatmanager.execCommand("rm  " + mCommandDIR + "command.file");
			}
		});
	}

	// Maps a priority name to the logcat priority letter
	private String getPriorityBYString(String mPriorityString) {
		// Matching is exact and case-sensitive; any name not listed, such as "warning", falls back
		// to V, the same letter as Verbose.
		if (mPriorityString.compareTo("Verbose") == 0)
			return "V";
		else if (mPriorityString.compareTo("Debug") == 0)
			return "D";
		else if (mPriorityString.compareTo("Info") == 0)
			return "I";
		else if (mPriorityString.compareTo("Warning") == 0)
			return "W";
		else if (mPriorityString.compareTo("Error") == 0)
			return "E";
		else if (mPriorityString.compareTo("Fatal") == 0)
			return "F";
		else if (mPriorityString.compareTo("Silent") == 0)
			return "S";
		else
			return "V";
	}

	private void onSaveButtonClicked() throws Exception {
		Log.v("Logcatmanager", "Save button clicked");
		// If the user has edited the command box, nothing is written: the typed text is only
		// logged and the screen stays open.
		if (mCommandEditText.getText().toString().compareTo(mDefaultCommand) == 0) {
			FileWriter out = null;
			String command_DATA = "logcat -b ";
			// Example: buffer main, format long, rotate on with size 1024 and count 4, directory
			// /sdcard/x, filter MyTag with Warning gives: logcat -b main -v long -r 1024 -n 4 -f
			// /sdcard/x/catchlog-0.log -s  "MyTag:W".
			command_DATA += mBufferSpinner.getSelectedItem().toString();
			command_DATA += " -v " + mPrintFormatTypeSpinner.getSelectedItem().toString();
			if (mEnableRotate) {
				command_DATA += " -r " + mRotateSizeEditText.getText().toString()
						+ " -n " + mRotateNumTypeSpinner.getSelectedItem().toString();
				Log.v("Logcatmanager", command_DATA);
			}
			command_DATA += " -f " + new File(mLogDIRname, "catchlog-0.log").getPath();
			Log.v("Logcatmanager", command_DATA);
			if (mFilterEditText.getText().toString().compareTo("") != 0) {
				Log.v("Logcatmanager", "mFilterEditText not  null");
				// The double quotes let ExecCommandService.splitCommand keep tag:priority as one
				// argument, even with spaces in the tag, and strip the quotes.
				command_DATA += " -s  \"" + mFilterEditText.getText().toString();
				command_DATA += ":"
						+ getPriorityBYString(mPriorityTypeSpinner.getSelectedItem().toString())
						+ "\"";
			}
			// The service reads only the first line with readLine, which drops this CRLF.
			command_DATA += "\r\n";

			mCommandFile = new File(mCommandDIR, "command.file");
			// An existing file is deleted and recreated; otherwise the FileWriter below creates
			// it, and it replaces any old contents either way.
			if (mCommandFile.exists()) {
				mCommandFile.delete();
				mCommandFile.createNewFile();
			}
			Log.v("Logcatmanager", mCommandDIR);
			Log.v("Logcatmanager", "command.file");
			out = new FileWriter(mCommandFile);
			try {
				out.write(command_DATA, 0, command_DATA.length());
			} finally {
				out.close();
			}
			// The screen closes only after the write has finished and the file is closed.
			finish();
		} else {
			Log.v("Logcatmanager", mCommandEditText.getText().toString());
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}

}
