/*
 * Drives the logging app end to end through Launcher: each test launches the main screen, types
 * into fields, presses buttons by id name, and then checks toasts, shared preferences, the saved
 * command file and the log files that a started logger writes. State outside the activities is
 * reset around each test: the log folder is emptied before it, and logcat processes are killed
 * after it. Settings tests go through openSettings, which points the main screen at a
 * TemporaryFolder so that their logs stay per test. File and process checks poll, because the
 * logger writes on its own schedule.
 */
package com.example.android.logcatmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Deque;

/** Drives the app from its launcher activity, a job a test, through {@link Launcher} as its host. */
@RunWith(RobolectricTestRunner.class)
public class LogcatmanagerTest {
    /**
     * A fixed absolute folder that the main screen shows by default and that the default command
     * writes into.
     */
    private static final File LOG_DIR = new File("/sdcard/devicelog/");
    private static final File COMMAND_FILE = new File(LOG_DIR, "command.file");
    private static final File DEFAULT_LOG = new File(LOG_DIR, "catchlog-0.log");
    /**
     * The exact line the default command's logger writes, compared whole in three tests.
     */
    private static final String DEFAULT_LINE = "logcat stand-in: buffer main, format long, filter none\n";

    /**
     * Fresh for each test and removed after it, so folder-based settings never see another test's
     * files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void emptyLogDir() {
        // listFiles returns null when the folder does not exist yet, and the loop guard covers
        // that case.
        File[] files = LOG_DIR.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    @After
    public void stopLoggers() throws Exception {
        // Stops any logger a start press left running, so it cannot keep writing into the next
        // test's files; waitFor blocks until pkill exits, and its exit code is ignored, so finding
        // no process is not a failure.
        new ProcessBuilder("pkill", "logcat").start().waitFor();
    }

    @Test
    public void openShowsMainScreenMakesLogDirAndShowsSavedAutoLogChoice() throws Exception {
        // delete succeeds here because emptyLogDir has just emptied the folder, so opening the app
        // must create the folder again.
        LOG_DIR.delete();
        // commit writes synchronously, so the screen launched next reads true.
        prefs().edit().putBoolean("auto_log", true).commit();
        Activity main = Launcher.launch().peek();
        assertTrue(main instanceof Logcatmanager);
        assertTrue(LOG_DIR.isDirectory());
        assertTrue(((CheckBox) main.findViewById(R.id.autoLogCheckbox)).isChecked());
        assertEquals("/sdcard/devicelog/", text(main, R.id.inputDIREditText));
    }

    @Test
    public void autoLogChoiceIsSavedAndShownOnReopen() throws Exception {
        // The first press checks the unchecked box and saves it; the second launch reads it back,
        // and the second press turns it off again.
        Launcher.press(Launcher.launch(), "autoLogCheckbox");
        assertTrue(prefs().getBoolean("auto_log", false));
        Deque<Activity> reopened = Launcher.launch();
        assertTrue(((CheckBox) reopened.peek().findViewById(R.id.autoLogCheckbox)).isChecked());
        Launcher.press(reopened, "autoLogCheckbox");
        assertFalse(prefs().getBoolean("auto_log", true));
    }

    @Test
    public void configOpensSettingsForAFolderOnly() throws Exception {
        Deque<Activity> screens = Launcher.launch();
        // An empty path gives the does-not-exist toast and a regular file gives the
        // must-be-directory toast; neither pushes a screen, so the stack stays at one.
        setText(screens.peek(), R.id.inputDIREditText, "");
        Launcher.press(screens, "configButton");
        assertEquals("DIR DOES NOT exist,please input again", ShadowToast.getTextOfLatestToast());
        setText(screens.peek(), R.id.inputDIREditText, folder.newFile().getPath());
        Launcher.press(screens, "configButton");
        assertEquals("DIR MUST BE Directory", ShadowToast.getTextOfLatestToast());
        assertEquals(1, screens.size());

        Intent opened = openSettings(true).peek().getIntent();
        // openSettings adds the trailing slash, and its enableRotateLOG press arrives as the
        // RORATE extra.
        assertEquals(folder.getRoot() + "/", opened.getStringExtra("com.example.android.logcatmanager.KEY_DIR"));
        assertTrue(opened.getBooleanExtra("com.example.android.logcatmanager.RORATE", false));
    }

    @Test
    public void saveWritesTheChosenCommandWithRotateAndFilter() throws Exception {
        Deque<Activity> screens = openSettings(true);
        Activity settings = screens.peek();
        ((Spinner) settings.findViewById(R.id.buffselectSpinner)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.PrintFormatTypeSpinner)).setSelection(1);
        setText(settings, R.id.rotateSizeEditText, "64");
        ((Spinner) settings.findViewById(R.id.rotateNumTypeSpinner)).setSelection(2);
        setText(settings, R.id.filterEditText, "MyTag");
        ((Spinner) settings.findViewById(R.id.PriorityTypeSpinner)).setSelection(3);
        Launcher.press(screens, "configSaveButton");
        // Positions 1, 1, 2 and 3 with size 64 and tag MyTag yield this line; the two spaces
        // before the quoted filter and the CRLF ending are compared exactly.
        assertEquals("logcat -b radio -v time -r 64 -n 2 -f " + folder.getRoot()
                + "/catchlog-0.log -s  \"MyTag:W\"\r\n", read(COMMAND_FILE));
        // A successful save finishes the settings screen, and press pops it from the stack.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void saveWithoutRotateOrFilterAndNotForAnEditedCommand() throws Exception {
        Deque<Activity> typed = Launcher.launch();
        // Typed without a trailing slash, yet the expected -f path below still has one, so the app
        // supplies the separator.
        setText(typed.peek(), R.id.inputDIREditText, folder.getRoot().getPath());
        Launcher.press(typed, "configButton");
        Launcher.press(typed, "configSaveButton");
        assertEquals("logcat -b main -v long -f " + folder.getRoot() + "/catchlog-0.log\r\n", read(COMMAND_FILE));

        COMMAND_FILE.delete();
        // An edited command field makes save write nothing and leaves the screen open.
        Deque<Activity> screens = openSettings(false);
        setText(screens.peek(), R.id.commandEditText, "logcat -b events");
        Launcher.press(screens, "configSaveButton");
        assertFalse(COMMAND_FILE.exists());
        assertFalse(screens.peek().isFinishing());
    }

    @Test
    public void clearDeletesTheSavedCommand() throws Exception {
        Deque<Activity> screens = openSettings(false);
        // Written after opening, so the clear press is what removes it.
        Files.write(COMMAND_FILE.toPath(), "logcat -b radio".getBytes());
        Launcher.press(screens, "configClearButton");
        assertFalse(COMMAND_FILE.exists());
    }

    @Test
    public void startLogsWithTheSavedCommand() throws Exception {
        Deque<Activity> screens = openSettings(false);
        setText(screens.peek(), R.id.filterEditText, "MyTag");
        Launcher.press(screens, "configSaveButton");
        Launcher.press(screens, "startButton");
        assertEquals(screens.peek().getString(R.string.start_logcat), ShadowToast.getTextOfLatestToast());
        // A filter with no priority chosen reaches the logger as MyTag:V in the folder's log.
        assertEquals("logcat stand-in: buffer main, format long, filter MyTag:V\n",
                waitFor(new File(folder.getRoot(), "catchlog-0.log")));
    }

    @Test
    public void startRunsTheDefaultCommandWhenNoneOrNoLogcatIsSaved() throws Exception {
        Launcher.press(Launcher.launch(), "startButton");
        assertEquals(DEFAULT_LINE, waitFor(DEFAULT_LOG));
        // With no saved command, start writes the default one itself, with three spaces before -f
        // and no line ending.
        assertEquals("logcat -b main -v long   -f /sdcard/devicelog/catchlog-0.log", read(COMMAND_FILE));

        // Stops the first logger and removes its output, so the next waitFor sees only the second
        // run.
        stopLoggers();
        DEFAULT_LOG.delete();
        // A saved command that is not logcat is ignored, and the default runs again.
        Files.write(COMMAND_FILE.toPath(), "echo hello\r\n".getBytes());
        Launcher.press(Launcher.launch(), "startButton");
        assertEquals(DEFAULT_LINE, waitFor(DEFAULT_LOG));
    }

    @Test
    public void startWithAutoLogLogsToATimedFile() throws Exception {
        Deque<Activity> screens = Launcher.launch();
        Launcher.press(screens, "autoLogCheckbox");
        Launcher.press(screens, "startButton");
        // Polls up to 100 times at 100 ms, about ten seconds, for an auto_ file, then checks its
        // date-time pattern and that no default log was written alongside it.
        File[] logs = {};
        for (int i = 0; i < 100 && logs.length == 0; i++) {
            Thread.sleep(100);
            logs = LOG_DIR.listFiles((dir, name) -> name.startsWith("auto_"));
        }
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("auto_\\d{8}_\\d{6}\\.log"));
        assertEquals(DEFAULT_LINE, waitFor(logs[0]));
        assertFalse(DEFAULT_LOG.exists());
    }

    @Test
    public void stopEndsTheRunningLogger() throws Exception {
        Deque<Activity> screens = Launcher.launch();
        Launcher.press(screens, "startButton");
        waitFor(DEFAULT_LOG);
        assertTrue(loggerRunning());
        Launcher.press(screens, "stopButton");
        assertEquals(screens.peek().getString(R.string.stop_logcat), ShadowToast.getTextOfLatestToast());
        // The logger may take a while to exit after stop, so this polls for up to about ten
        // seconds before asserting.
        for (int i = 0; i < 100 && loggerRunning(); i++) {
            Thread.sleep(100);
        }
        assertFalse(loggerRunning());
    }

    /** Types a folder of its own into the main screen and presses Config there. */
    private Deque<Activity> openSettings(boolean rotate) throws Exception {
        Deque<Activity> screens = Launcher.launch();
        setText(screens.peek(), R.id.inputDIREditText, folder.getRoot() + "/");
        if (rotate) {
            Launcher.press(screens, "enableRotateLOG");
        }
        Launcher.press(screens, "configButton");
        assertTrue(screens.peek() instanceof Configer);
        return screens;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config_status", Context.MODE_PRIVATE);
    }

    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static void setText(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static String waitFor(File log) throws Exception {
        // A missing file has length 0, so polling continues; after about ten seconds read throws
        // if the file never appeared, or returns it empty.
        for (int i = 0; i < 100 && log.length() == 0; i++) {
            Thread.sleep(100);
        }
        return read(log);
    }

    private static boolean loggerRunning() {
        // Looks for a descendant of this JVM whose command line names catchlog-0.log; a command
        // line the system hides counts as not running.
        return ProcessHandle.current().descendants()
                .anyMatch(p -> p.info().commandLine().orElse("").contains("catchlog-0.log"));
    }
}
