/*
 * Tests the pattern lock by drawing synthetic touch gestures on PatternView with draw, which maps
 * cell indices 0 to 8 onto the centres of a 3×3 grid. The stored key and the access flag live in
 * PrefBlockKey preferences, so they carry across every activity a test builds. startedConfirm
 * drains the shadow queue of started intents, so each call sees only the starts since the previous
 * call on that activity. Assertions combine the stored key, the access flag, whether an activity
 * is finishing and whether MainActivity launched SampleConfirmPatternActivity.
 */
package ru.drarira.vksecrets.main;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.eftimoff.patternview.PatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.preferences.PrefBlockKey;
import ru.drarira.vksecrets.view.activity.MainActivity;
import ru.drarira.vksecrets.view.activity.SampleConfirmPatternActivity;
import ru.drarira.vksecrets.view.activity.SampleSetPatternActivity;
import ru.drarira.vksecrets.view.activity.SettingsActivity;
import ru.drarira.vksecrets.view.activity.StartActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pattern lock: the key drawn on SampleSetPatternActivity is stored; SampleConfirmPatternActivity
 * lets only that key through, and until it is drawn the main screen asks for it again.
 */
@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {

    @Test
    public void setKeyThenOnlyThatKeyOpens() {
        // setup() drives the activity through create, start and resume, so the pattern view exists
        // before draw lays it out and touches it.
        Activity set = Robolectric.buildActivity(SampleSetPatternActivity.class).setup().get();
        draw(set, 0, 1, 2, 5, 8);
        // The drawn cells 0, 1, 2, 5, 8 are stored as their digits joined in order, giving
        // "01258".
        assertEquals("01258", PrefBlockKey.getKey(set));
        assertTrue(set.isFinishing());

        Activity confirm = Robolectric.buildActivity(SampleConfirmPatternActivity.class).setup().get();
        // A wrong pattern (0, 4, 8): the screen stays open, access stays off, and the view is
        // cleared so the next attempt starts from an empty pattern.
        draw(confirm, 0, 4, 8);
        assertFalse(confirm.isFinishing());
        assertFalse(PrefBlockKey.isAccess(confirm));
        assertEquals("", ((PatternView) confirm.findViewById(R.id.patternView)).getPatternString());

        draw(confirm, 0, 1, 2, 5, 8);
        assertTrue(confirm.isFinishing());
        // The flag is read through the application context, showing that access granted on the
        // confirm screen is visible outside it.
        assertTrue(PrefBlockKey.isAccess(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aSetKeyIsAskedForAtStart() {
        TestSupport.signIn();
        MainActivity main = MainScreenTest.start();
        // With no key stored, the main screen does not ask for a pattern.
        assertFalse(startedConfirm(main));

        // "0148" is the pattern drawn later as cells 0, 1, 4, 8.
        PrefBlockKey.setKey(main, "0148");
        // The controller is kept so the same MainActivity can later be paused and resumed.
        ActivityController<MainActivity> locked = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(startedConfirm(locked.get()));

        // Back on the pattern screen: the main screen asks again when it comes back
        Activity confirm = Robolectric.buildActivity(SampleConfirmPatternActivity.class).setup().get();
        // Backing out finishes the confirm screen without granting access, so the next resume of
        // the main screen must ask again.
        confirm.onBackPressed();
        assertTrue(confirm.isFinishing());
        // Pausing and resuming makes the main screen re-check access; startedConfirm then reads
        // only the starts made since its last call.
        locked.pause().resume();
        assertTrue(startedConfirm(locked.get()));

        // the right pattern lets the user in
        draw(Robolectric.buildActivity(SampleConfirmPatternActivity.class).setup().get(), 0, 1, 4, 8);
        locked.pause().resume();
        assertFalse(startedConfirm(locked.get()));

        // the next start of the app takes access back
        Robolectric.buildActivity(StartActivity.class).setup();
        assertTrue(startedConfirm(MainScreenTest.start()));
    }

    @Test
    public void settingsShowWhetherAKeyIsSet() {
        TestSupport.vk();
        // Drawing on the set screen stores a key, which the settings checkbox then reflects.
        draw(Robolectric.buildActivity(SampleSetPatternActivity.class).setup().get(), 0, 1, 2, 5, 8);
        CheckBox lock = (CheckBox) Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.blockCB);
        assertTrue(lock.isChecked());

        // drawn to get in, then cleared
        draw(Robolectric.buildActivity(SampleConfirmPatternActivity.class).setup().get(), 0, 1, 2, 5, 8);
        lock.setChecked(false);
        // Unchecking the box removes the key, so a freshly built settings screen shows it
        // unchecked.
        assertFalse(((CheckBox) Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.blockCB)).isChecked());
    }

    private static boolean startedConfirm(Activity activity) {
        boolean confirm = false;
        // Each getNextStartedActivity call removes one intent, and the loop runs until null, so
        // the queue is left empty; |= makes any matching intent count, not only the last.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents without a component are skipped by the null check instead of throwing.
            confirm |= i.getComponent() != null && i.getComponent().getClassName().equals(SampleConfirmPatternActivity.class.getName());
        }
        return confirm;
    }

    /** A finger down on the first cell, through the others, and up. */
    static void draw(Activity activity, int... cells) {
        // Idling first lets layout run so getWidth is non-zero; otherwise every touch would land
        // at 0,0.
        TestSupport.idle();
        PatternView view = (PatternView) activity.findViewById(R.id.patternView);
        // One third of the width per column; rows reuse the same size, treating the grid as
        // square.
        float size = view.getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Column is cell % 3, row is cell / 3, each offset by half a cell to hit the centre;
            // with width 300, cell 5 gives (250, 150).
            float x = (cells[i] % 3 + 0.5f) * size, y = (cells[i] / 3 + 0.5f) * size;
            // All events share downTime t and advance eventTime by one ms per cell: the first is
            // ACTION_DOWN, the rest ACTION_MOVE.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up event comes one ms after the last move, at coordinates 0,0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + cells.length, MotionEvent.ACTION_UP, 0, 0, 0));
        // Idling again runs whatever the gesture posted, such as storing the key or finishing the
        // activity, before the caller asserts.
        TestSupport.idle();
    }
}
