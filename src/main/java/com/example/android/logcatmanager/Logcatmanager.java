/*
 * Main screen that starts and stops logging and opens the settings screen. Start passes the saved
 * auto_log flag to ExecCommandService. Stop runs pkill logcat on a worker thread. Config checks
 * the typed directory before handing it and the rotate checkbox to Configer. The auto_log checkbox
 * is saved to the private config_status preferences on each change and restored in onCreate. The
 * static execCommand runs a command string without a shell, and Configer also uses it to delete
 * the saved command file.
 */
package com.example.android.logcatmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public final class Logcatmanager extends Activity implements CompoundButton.OnCheckedChangeListener {

    private Button mConfigButton;
    private Button mStartButton;
    private CheckBox mEnableRotateControl;

    private EditText mInputDIREdit;
    private Button mStopButton;
    private boolean mEnableRotate;
    /**
     * Used as the Context only inside click handlers, which run after the activity is fully
     * created.
     */
    private Context mContext = this;

    private CheckBox autoLogCheckbox;
    private SharedPreferences mCheckboxPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logcat_manager);

        mConfigButton = (Button) findViewById(R.id.configButton);
        mStartButton = (Button) findViewById(R.id.startButton);
        mEnableRotateControl = (CheckBox) findViewById(R.id.enableRotateLOG);
        mInputDIREdit = (EditText) findViewById(R.id.inputDIREditText);
        mStopButton = (Button) findViewById(R.id.stopButton);

        autoLogCheckbox = (CheckBox) findViewById(R.id.autoLogCheckbox);
        // The auto_log key here is the same key the start button reads and onCheckedChanged
        // writes.
        mCheckboxPrefs = getSharedPreferences("config_status", MODE_PRIVATE);
        boolean hasChecked = mCheckboxPrefs.getBoolean("auto_log", false);
        if (hasChecked) {
            autoLogCheckbox.setChecked(true);

        } else {
            autoLogCheckbox.setChecked(false);

        }
        // The listener is attached after the restore, so the setChecked calls above do not write
        // the preference back.
        autoLogCheckbox.setOnCheckedChangeListener(this);

        // The rotate choice is not saved: every onCreate resets it to unchecked.
        mEnableRotate = false;
        mEnableRotateControl.setChecked(mEnableRotate);

        mConfigButton
                .setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        Log.d("Logcatmanager", "mConfigButton clicked");
                        launchConfiger();
                    }
                });
        mStopButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Log.d("Logcatmanager", "mStopButton clicked");
                // Runs off the UI thread because execCommand waits on the command's output before
                // returning.
                new Thread() {
                    public void run() {
                        Logcatmanager.execCommand("pkill logcat");
                    }
                }.start();
                Toast toast = Toast.makeText(Logcatmanager.this,
                        R.string.stop_logcat, Toast.LENGTH_LONG);
                toast.show();
            }
        });
        mStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("Logcatmanager", "startButton clicked");
                // Reads the stored preference, not the checkbox; the two agree because every
                // checkbox change is committed at once.
                mContext.startService(new Intent(mContext,
                        ExecCommandService.class).putExtra("auto_log",
                        mCheckboxPrefs.getBoolean("auto_log", false)));
                Toast.makeText(Logcatmanager.this, R.string.start_logcat,
                        Toast.LENGTH_LONG).show();
            }

        });
        // Creates the shared folder that command.file and the log files are written to.
        initLogDir();

    }

    private void initLogDir() {
        File log_dir = new File("/sdcard/devicelog/");
        if (!log_dir.exists()) {
            log_dir.mkdirs();
        }

    }

    public static int execCommand(String exec_command) {

        int intReturnValue = -1;

        if (exec_command != null) {
            Log.d("Logcatmanager", exec_command);
            Process process = null;
            try {
                int i = 0;
                StringBuilder commandReturnlog = new StringBuilder();
                // Runtime.exec(String) splits only on whitespace and does not handle quotes, so no
                // argument passed this way can contain a space.
                process = Runtime.getRuntime().exec(exec_command);

                String linesep = System.getProperty("line.separator");
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()), 1024);
                String line = reader.readLine();
                while (line != null) {
                    commandReturnlog.append(line);
                    commandReturnlog.append(linesep);
                    // Stops after 1002 lines, the same cap as ExecCommandService.execCommand.
                    if (i > 1000) {
                        break;
                    }
                    i++;
                    Log.d("Logcatmanager", String.valueOf(i));
                    line = reader.readLine();
                }
                reader.close();
                // The reader is closed and the process destroyed here, so a command cut off at the
                // cap does not keep running.
                process.destroy();
                // 0 means the command started and its output was read, not the command's exit
                // status; -1 means a null command or an IOException.
                intReturnValue = 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return intReturnValue;
    }

    protected void launchConfiger() {
        Intent intent = new Intent(this, Configer.class);

        String dirName = mInputDIREdit.getText().toString();
        File dir = new File(dirName);

        // Empty text gives File(""), which does not exist, so it gets the "does not exist" toast
        // and Configer is not opened.
        if (dir.exists()) {
            if (dir.isDirectory()) {
                intent.putExtra("com.example.android.logcatmanager.KEY_DIR",
                        mInputDIREdit.getText().toString());
            } else {
                Toast.makeText(this, "DIR MUST BE Directory",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            Toast.makeText(this, "DIR DOES NOT exist,please input again",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        intent.putExtra("com.example.android.logcatmanager.RORATE",
                mEnableRotateControl.isChecked());
        startActivityForResult(intent, 0);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == autoLogCheckbox) {
            SharedPreferences.Editor edit = mCheckboxPrefs.edit();
            edit.putBoolean("auto_log", isChecked);
            // commit() writes the preference synchronously, so a Start pressed right after sees
            // the new value.
            edit.commit();
        }
    }

}
