/*
 * Background service that starts a long-running logcat process each time it is started. The
 * auto_log extra picks the command. When it is off, readCommand takes the first line of
 * /sdcard/devicelog/command.file, which Configer writes. When it is on, a fixed command writes to
 * a new timestamped file. Each command runs on a new thread, because execCommand blocks while it
 * reads the process output. splitCommand turns the command string into an argument array that
 * respects quotes, so no shell is needed to start it.
 */
package com.example.android.logcatmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExecCommandService extends Service {

    /**
     * Fallback command, also written into a missing command file; its first token is logcat, so it
     * passes readCommand's own check.
     */
    private String command_DATA = "logcat -b main -v long   -f /sdcard/devicelog/catchlog-0.log";
    /**
     * A null Intent, as on a restart, leaves the value from the previous start in place.
     */
    private boolean autoLog = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        Log.d("Logcatmanager", "execCommandService---onCreate");
    }

    public void onStart(Intent intent, int startId) {
        Log.d("Logcatmanager", "execCommandService---onStart");
        if (intent != null) {
            autoLog = intent.getBooleanExtra("auto_log", false);
        }
        Log.d("Logcatmanager", "execCommandService auto log? " + autoLog);
        if (!autoLog) {
            // Every onStart starts another thread and another logcat process.
            new Thread() {
                public void run() {
                    execCommand(readCommand("/sdcard/devicelog/", "command.file"));
                }
            }.start();
        } else {
            new Thread() {
                public void run() {
                    // The pattern has one-second resolution, so a start at 14:05:09 gives a name
                    // ending _140509.log, and two starts in the same second share one file.
                    SimpleDateFormat simpleFormat = new SimpleDateFormat(
                            "yyyyMMdd_HHmmss");
                    String logpath = "/sdcard/devicelog/auto_"
                            + simpleFormat.format(new Date()) + ".log";
                    File logFile = new File(logpath);
                    try {
                        if (!logFile.exists())
                            logFile.createNewFile();

                        String command = "logcat -b main -v long   -f "
                                + logpath;
                        execCommand(command);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        }
    }

    public static int execCommand(String exec_command) {
        Process process = null;
        int intReturnValue = -1;

        if (exec_command != null) {
            Log.d("Logcatmanager", exec_command);
            try {
                int i = 0;
                StringBuilder commandReturnlog = new StringBuilder();

                // This chmod is run through the shell without waiting for it, and its result is
                // never read.
                String[] cmdArry2 = { "/system/bin/sh", "-c",
                        "chmod 777 /sdcard/" };
                Runtime.getRuntime().exec(cmdArry2);
                String[] cmdArry = splitCommand(exec_command);
                // A blank or all-whitespace command gives no arguments and returns -1 without
                // starting a process.
                if (cmdArry.length == 0) {
                    return intReturnValue;
                }
                process = Runtime.getRuntime().exec(cmdArry);

                Log.d("Logcatmanager", "/system/bin/sh");
                String linesep = System.getProperty("line.separator");
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()), 1024);
                // Trace: the check uses the count taken before incrementing, so the loop breaks
                // after the 1002nd line is appended; it returns 0 whether output ended or the cap
                // was hit.
                String line = reader.readLine();
                while (line != null) {
                    commandReturnlog.append(line);
                    commandReturnlog.append(linesep);
                    if (i > 1000) {
                        break;
                    }
                    i++;
                    Log.d("Logcatmanager", String.valueOf(i));
                    line = reader.readLine();
                }
                intReturnValue = 0;
            } catch (IOException e) {
                Log.d("Logcatmanager", "5");
                e.printStackTrace();
            }
        }
        return intReturnValue;

    }

    /**
     * Example: logcat -s  "MyTag:W" splits into logcat, -s and MyTag:W; whitespace inside quotes
     * is kept and runs of whitespace outside them count as one separator.
     */
    private static String[] splitCommand(String command) {
        List<String> args = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean inToken = false;
        char quote = 0;
        for (int k = 0; k < command.length(); k++) {
            char c = command.charAt(k);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                // Setting inToken here makes "" produce an empty argument instead of being
                // dropped.
                inToken = true;
            } else if (Character.isWhitespace(c)) {
                if (inToken) {
                    args.add(current.toString());
                    current.setLength(0);
                    inToken = false;
                }
            } else {
                current.append(c);
                inToken = true;
            }
        }
        // An unclosed quote keeps the rest of the text, spaces included, as the last argument.
        if (inToken) {
            args.add(current.toString());
        }
        return args.toArray(new String[args.size()]);
    }

    /**
     * Returns the first line of the command file, or command_DATA when the name is blank, the file
     * is empty or missing, the line does not start with logcat, or reading fails.
     */
    private String readCommand(String path, String commandFile) {
        Log.d("Logcatmanager", "path==" + path + "====commandFile=="
                + commandFile);

        Log.d("Logcatmanager", "path==/sdcard/devicelog/");
        if ((commandFile != null) && (!commandFile.trim().equals(""))) {
            Log.d("Logcatmanager", "read file");
            File file = new File(path, commandFile);
            try {
                if (file.exists()) {
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    String CommandDATA = reader.readLine();
                    reader.close();
                    if (CommandDATA != null) {
                        String[] args = splitCommand(CommandDATA);
                        // The first token must be exactly logcat; a blank line splits into nothing
                        // and also falls back.
                        if (args.length == 0 || !"logcat".equals(args[0])) {
                            return command_DATA;
                        }
                    } else {
                        return command_DATA;
                    }
                    Log.d("Logcatmanager", CommandDATA);
                    return CommandDATA;
                } else {
                    // A missing file is seeded with the default command without a line terminator
                    // and is reused on later starts.
                    file.createNewFile();
                    FileWriter out = new FileWriter(file);
                    try {
                        out.write(command_DATA, 0, command_DATA.length());
                    } finally {
                        out.close();
                    }
                    return command_DATA;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return command_DATA;
            }

        }
        return command_DATA;
    }

}
