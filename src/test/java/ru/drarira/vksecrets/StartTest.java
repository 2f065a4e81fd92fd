/*
 * Checks the launch path. The package's launch intent must resolve to StartActivity. Its
 * three-page intro pager shows the login button only on its last page. Signing in from there
 * stores the user id, starts MainActivity and finishes the start screen. launch builds a fresh
 * StartActivity after TestSupport.vk before each test.
 */
package ru.drarira.vksecrets;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.view.activity.MainActivity;
import ru.drarira.vksecrets.view.activity.StartActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: the launcher's intro pager, and signing in on its last page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ActivityController<StartActivity> start;

    @Before
    public void launch() {
        TestSupport.vk();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails if the manifest's launcher activity is anything other than StartActivity.
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        start = Robolectric.buildActivity(StartActivity.class, launch).setup();
    }

    @Test
    public void opensOnTheIntroPagerWithTheLoginButtonOnItsLastPage() {
        ViewPager pager = (ViewPager) start.get().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(start.get().findViewById(R.id.titles).isShown());
        // Null shows that the last page's views do not exist yet while the pager is on its first
        // page.
        assertNull(start.get().findViewById(R.id.loginBTN));

        pager.setCurrentItem(2, false);
        // Lets the pager create and lay out the last page before the button is looked up.
        TestSupport.idle();
        assertTrue(start.get().findViewById(R.id.loginBTN).isShown());
        // Paging alone must not start any activity.
        assertNull(shadowOf(start.get()).getNextStartedActivity());
    }

    @Test
    public void signingInOnTheLastPageForwardsToTheMainScreen() {
        ((ViewPager) start.get().findViewById(R.id.pager)).setCurrentItem(2, false);
        TestSupport.idle();
        start.get().findViewById(R.id.loginBTN).performClick();
        // The activity goes to the background while TestSupport plays the sign-in, then comes
        // back, so it handles the result as it would on a device.
        start.pause().stop();
        TestSupport.answerSignIn(start.get());
        start.restart().resume();

        assertEquals("1001", AppPreferences.getVkId(start.get()));
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The start screen finishes itself after forwarding, so Back does not return to the intro.
        assertTrue(start.get().isFinishing());
    }
}
