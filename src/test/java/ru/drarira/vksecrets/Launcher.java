/*
 * Runs the app under Robolectric the way a launcher would, and records each screen it reaches.
 * start resolves the package's launch intent. open builds and sets up that activity and turns the
 * main looper for about three seconds. show draws the window to a PNG under target/screens and
 * prints its visible text. With the system property start.signIn set to true, start moves the
 * intro pager to its third page, clicks the login button, has TestSupport answer the sign-in and
 * opens whichever activity the start screen launched next.
 */
package ru.drarira.vksecrets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): plays the phone's part only. It starts the app as Android does, from its
 * manifest (the Application and the launcher activity), lets its looper run, saves what the screen shows in
 * target/screens/ and prints the text on it. With -Dstart.signIn=true it then taps the login button and answers
 * VK's sign-in page with the stand-in's account, and follows the app to the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Resets the VK server, signs out and gives the app a fresh database before any activity
        // is built.
        TestSupport.vk();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> start = open(launch);
        show(start.get(), "start");
        if (Boolean.getBoolean("start.signIn")) {
            ((ViewPager) start.get().findViewById(R.id.pager)).setCurrentItem(2, false);
            // Runs the posted layout work so that the third page's views exist and are shown when
            // clickLogin searches for the button.
            TestSupport.idle();
            clickLogin(start.get().getWindow().getDecorView());
            // The activity goes to the background, as when the sign-in screen covers it. After
            // TestSupport has handed it the result, restart and resume bring it back.
            start.pause().stop();
            TestSupport.answerSignIn(start.get());
            start.restart().resume();
            // Null when the sign-in did not start another activity; then only the start screen is
            // recorded.
            Intent next = shadowOf(start.get()).getNextStartedActivity();
            if (next != null) {
                show(open(next).get(), "main");
            }
        }
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // The class comes from the intent's component name. asSubclass throws if that class is not
        // an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // 30 rounds of 100 ms give the screen's first VK answers about three seconds to arrive and
        // be run on the main looper.
        for (int i = 0; i < 30; i++) { // lets the screen's first VK answers arrive
            TestSupport.idle();
            Thread.sleep(100);
        }
        return controller;
    }

    private static boolean clickLogin(View view) {
        // Depth-first search that clicks the first shown view with the login id and stops there.
        // Views that exist but are hidden are passed over.
        if (view.getId() == R.id.loginBTN && view.isShown()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickLogin(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must have been set up
        // and laid out first; createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")\n" + text);
    }

    private static void collectText(View view, StringBuilder text) {
        // A hidden view hides its whole subtree, so none of its text is printed.
        if (!view.isShown()) {
            return;
        }
        // Each non-empty TextView adds one line, in the order of the view tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
