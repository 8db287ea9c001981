/*
 * Runs the app under Robolectric the way a device launcher and a user would. launch() opens the
 * activity named by the package's launch intent and returns it as the bottom of a screen stack.
 * press() clicks a view on the top screen by its id name and then updates that stack, popping a
 * screen that finished and pushing whichever activity the click started, and it runs any started
 * service through ExecCommandService. The stack is shared state that the caller passes to every
 * press, so each press acts on whatever screen is currently on top.
 */
package com.example.android.logcatmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The app's start in its host here, Robolectric: "mvn test -Dtest=Launcher [-Dpress=id,id,...]".
 * It launches the launcher activity that the manifest names, as a device's launcher does, presses
 * the views named in -Dpress in turn and prints each screen. As the host does, it hands each
 * activity or service that a press starts on to the real class.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Deque<Activity> screens = launch();
        print(screens.peek());
        // An unset property gives an empty string, which splits into one empty id that the isEmpty
        // check skips; "a,,b" likewise skips its blank middle entry.
        for (String id : System.getProperty("press", "").split(",")) {
            if (!id.isEmpty()) {
                press(screens, id);
                System.out.println("pressed " + id + ", toast: " + ShadowToast.getTextOfLatestToast());
                print(screens.peek());
                Thread.sleep(1000); // lets the logger that a press started write its file
            }
        }
    }

    /** The screens as a stack, the launcher activity at its bottom. */
    static Deque<Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Deque<Activity> screens = new ArrayDeque<Activity>();
        // getLaunchIntentForPackage resolves the manifest's launcher activity, and open builds it
        // through setup, so the pushed screen has been created, started and resumed with its views
        // laid out.
        screens.push(open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
        return screens;
    }

    /** Presses the view with the given id on the top screen, as a user does. */
    static void press(Deque<Activity> screens, String id) throws Exception {
        Activity top = screens.peek();
        // getIdentifier maps a name such as "startButton" to its generated R.id value, so the name
        // must be an id in the top screen's layout.
        top.findViewById(top.getResources().getIdentifier(id, "id", top.getPackageName())).performClick();
        // Checked before pushing, so a screen that finished and also started another is replaced
        // by the new one rather than left beneath it.
        if (top.isFinishing()) {
            screens.pop();
        }
        // Each call consumes one recorded intent, so only the first activity a click starts is
        // opened.
        Intent started = shadowOf(top).getNextStartedActivity();
        if (started != null) {
            screens.push(open(started));
        }
        // Drains every started service intent and hands each to a new ExecCommandService, whatever
        // class the intent names; startCommand runs onStartCommand on this thread with flags 0 and
        // start id 1.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(ExecCommandService.class, started).create().startCommand(0, 1);
        }
    }

    /**
     * The intent needs an explicit component, and asSubclass throws ClassCastException if that
     * class is not an Activity.
     */
    private static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /**
     * Depth-first walk that prints Buttons, EditTexts and CheckBoxes too, since they extend
     * TextView; other leaf views print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void print(Activity screen) {
        System.out.println(screen.getClass().getSimpleName() + " shows:");
        print(screen.getWindow().getDecorView());
    }
}
