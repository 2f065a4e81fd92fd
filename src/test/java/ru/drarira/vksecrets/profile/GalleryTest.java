/*
 * Tests the gallery, photo pager, likers list, comments and video screens, each opened with
 * intents carrying VK ids, against the VkApiServer returned by ProfileTest.signIn. Effects are
 * checked both in views and in server rows read through ProfileTest.row, and failures are forced
 * by writing an errors map of API method names to error codes through StandInData.put. PhotoHeap
 * holds photo lists statically, so the gallery fills what the photo pager later reads, and a test
 * can clear them first. The static helpers waitForCount, next, pageOf, keyboardIsBack and
 * commentFails are package-visible for reuse by other tests.
 */
package ru.drarira.vksecrets.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.heap.PhotoHeap;
import ru.drarira.vksecrets.sections.StandInData;
import ru.drarira.vksecrets.utils.view.ZoomImageView;
import ru.drarira.vksecrets.view.activity.CommentsActivity;
import ru.drarira.vksecrets.view.activity.GalleryActivity;
import ru.drarira.vksecrets.view.activity.GalleryPhotoActivity;
import ru.drarira.vksecrets.view.activity.GalleryVideoActivity;
import ru.drarira.vksecrets.view.activity.GroupActivity;
import ru.drarira.vksecrets.view.activity.LikesPhotoActivity;
import ru.drarira.vksecrets.view.activity.MediaActivity;
import ru.drarira.vksecrets.view.activity.UserExtraActivity;
import vkapi.VkApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photos, their likes and comments, and videos, against the VK stand-in (signed in as 1001); a
 * failed photo load is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The server handle is needed to read rows and to inject errors.
     */
    private VkApiServer vk;

    @Before
    public void setUp() {
        vk = ProfileTest.signIn();
    }

    /**
     * The view is passed as Object and cast to AdapterView; a missing adapter counts as not ready,
     * and the closing assert reports the real count if the wait ran out.
     */
    static void waitForCount(final Object list, final int count) {
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                android.widget.AdapterView<?> view = (android.widget.AdapterView<?>) list;
                return view.getAdapter() != null && view.getAdapter().getCount() == count;
            }
        });
        assertEquals(count, ((android.widget.AdapterView<?>) list).getAdapter().getCount());
    }

    /**
     * Pops the next started intent and checks its target class; the caller gets the intent to read
     * its extras.
     */
    static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Reads one row of the server's photos table by owner and id.
     */
    private JSONObject photo(long owner, long id) throws JSONException {
        return ProfileTest.row(vk, "photos", owner, id);
    }

    @Test
    public void aPhotoOfTheGalleryIsLikedAndItsLikersListed() throws JSONException {
        // Мария Кузнецова's photos: 31 is liked by Иван only
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra(GalleryActivity.USER_ID, "1003")).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        // User 1003 has two photos in the grid.
        waitForCount(grid, 2);
        // the first row lies below the translucent bar, not under it
        int[] gridAt = new int[2], barAt = new int[2];
        // The bar is taken as the parent of the back icon.
        View bar = (View) gallery.findViewById(R.id.backIcon).getParent();
        grid.getLocationInWindow(gridAt);
        bar.getLocationInWindow(barAt);
        // The grid's top y must be at or below the bar's bottom edge.
        assertTrue(gridAt[1] >= barAt[1] + bar.getHeight());
        // The position comes from PhotoHeap's id list in owner_id form, so grid order matches the
        // heap's order.
        int position = PhotoHeap.getIdList().indexOf("1003_31");
        grid.performItemClick(null, position, position);
        Intent open = next(gallery, GalleryPhotoActivity.class);
        // The photo screen receives the clicked index as SELECT_POSITION.
        assertEquals(position, open.getIntExtra(GalleryPhotoActivity.SELECT_POSITION, -1));

        // The controller is kept so the activity can be recreated later in the test.
        ActivityController<GalleryPhotoActivity> turning = Robolectric.buildActivity(GalleryPhotoActivity.class, open).setup();
        final GalleryPhotoActivity photos = turning.get();
        // Idling lets the pager create its page fragments before they are looked up.
        TestSupport.idle();
        ViewPager pager = (ViewPager) photos.findViewById(R.id.imageVP);
        assertEquals(position, pager.getCurrentItem());
        final View page = pageOf(pager, position);
        final TextView count = (TextView) page.findViewById(R.id.likeCountTV);
        // One like before the click.
        assertEquals("1", count.getText().toString());

        page.findViewById(R.id.likeIB).performClick();
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return "2".equals(count.getText().toString());
            }
        });
        assertEquals("2", count.getText().toString());
        // The like is also recorded on the server row for the signed-in user 1001.
        assertTrue(ProfileTest.has(photo(1003, 31).getJSONArray("likes"), 1001));

        // two fingers zoom the photo, within four times its fitted size, and back
        ZoomImageView photo = (ZoomImageView) page.findViewById(R.id.photoSIV);
        // A factor of 10 goes past the limit, so the scale is clamped to MAX_SCALE and the view
        // switches to a matrix scale type.
        photo.zoom(10f, 100, 100);
        assertEquals(ZoomImageView.MAX_SCALE, photo.getScale(), 0.001);
        assertEquals(ImageView.ScaleType.MATRIX, photo.getScaleType());
        // Zooming back down below the fitted size returns the view to FIT_CENTER.
        photo.zoom(0.1f, 100, 100);
        assertEquals(ImageView.ScaleType.FIT_CENTER, photo.getScaleType());

        // the phone turned: the page comes back with its photo's date and like button
        String date = ((TextView) page.findViewById(R.id.dateTV)).getText().toString();
        turning.recreate();
        TestSupport.idle();
        // After recreation the page is found by the tag FragmentPagerAdapter gives its fragments:
        // android:switcher, the pager id, then the position.
        View turned = turning.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.imageVP + ":" + position).getView();
        assertEquals(date, ((TextView) turned.findViewById(R.id.dateTV)).getText().toString());
        assertEquals(View.VISIBLE, turned.findViewById(R.id.likeIB).getVisibility());

        // who liked it: the info icon of the bar
        ((ViewGroup) photos.findViewById(R.id.iconsLL)).getChildAt(0).performClick();
        // The likers screen gets owner and photo ids as strings.
        Intent likers = next(photos, LikesPhotoActivity.class);
        assertEquals("1003", likers.getStringExtra(LikesPhotoActivity.OWNER_ID));
        assertEquals("31", likers.getStringExtra(LikesPhotoActivity.ITEM_ID));
        LikesPhotoActivity list = Robolectric.buildActivity(LikesPhotoActivity.class, likers).setup().get();
        ListView usersLV = (ListView) list.findViewById(R.id.usersLV);
        // Two likers; position 1 is clicked.
        waitForCount(usersLV, 2);
        usersLV.performItemClick(null, 1, 1);
        Intent profile = next(list, UserExtraActivity.class);
        // USERS carries every liker's id in list order, and the clicked index is passed
        // separately.
        assertArrayEquals(new String[]{"1002", "1001"}, profile.getStringArrayExtra(UserExtraActivity.USERS));
        assertEquals(1, profile.getIntExtra("userSelectPosition", -1));
    }

    @Test
    public void aFailedPhotoLoadIsReported() {
        // VK's flood control answers every way of loading photos
        StandInData.put(vk, "errors", "{\"execute\": 9, \"photos.getById\": 9, \"photos.get\": 9}");
        final List<String> failed = new ArrayList<String>();
        PhotoHeap.OnLoad onLoad = new PhotoHeap.OnLoad() {
            public void onLoadComplete(ArrayList<String> photos) {
            }

            public void onLoadFailure() {
                failed.add("failed");
            }
        };
        // Each of the three loading paths must call onLoadFailure once, so the wait ends at three.
        PhotoHeap.getVkPhotos(onLoad, "1003");
        PhotoHeap.getVkPhotosByIdSDK(onLoad, "1003_31,");
        PhotoHeap.getVkPhotosByAlbum(onLoad, "1002", "302");
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return failed.size() == 3;
            }
        });
        assertEquals(3, failed.size());
    }

    @Test
    public void noPhotosHeldOpenOneEmptyPage() {
        // Clearing both static lists makes the photo screen start with nothing held.
        PhotoHeap.setItems(null);
        PhotoHeap.setPhotoList(null);
        GalleryPhotoActivity photos = Robolectric.buildActivity(GalleryPhotoActivity.class, new Intent()).setup().get();
        ViewPager pager = (ViewPager) photos.findViewById(R.id.imageVP);
        // Even with no photos the adapter reports one page, and that page hides its like button.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.GONE, pageOf(pager, 0).findViewById(R.id.likeIB).getVisibility());
    }

    /** The page fragment's view at a position of the pager. */
    static View pageOf(ViewPager pager, int position) {
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    @Test
    public void aCommentIsSentAndListed() throws JSONException {
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class,
                new Intent().putExtra(CommentsActivity.OWNER_ID, "1003").putExtra(CommentsActivity.PHOTO_ID, "32")).setup().get();
        ListView commentsLV = (ListView) activity.findViewById(R.id.commentsLV);
        waitForCount(commentsLV, 1);

        ((EditText) activity.findViewById(R.id.messageET)).setText("Отличный кадр");
        activity.findViewById(R.id.sendBTN).performClick();
        // A successful send adds the new comment to the list, making two.
        waitForCount(commentsLV, 2);
        // The adapter builds the second row directly so its author name and text can be checked.
        View row = commentsLV.getAdapter().getView(1, null, commentsLV);
        assertEquals("Анна Смирнова", ((TextView) row.findViewById(R.id.nameTV)).getText().toString());
        assertEquals("Отличный кадр", ((TextView) row.findViewById(R.id.textTV)).getText().toString());
        // The server row now holds both comments.
        assertEquals(2, photo(1003, 32).getJSONArray("comments").length());
        // The field is emptied after a successful send.
        assertEquals("", ((EditText) activity.findViewById(R.id.messageET)).getText().toString());

        // the emoji panel takes the keyboard's place, and gives it back
        View emojicons = activity.findViewById(R.id.emojicons);
        // One click shows the emoji panel, a second hides it again.
        activity.findViewById(R.id.emojiBTN).performClick();
        assertEquals(View.VISIBLE, emojicons.getVisibility());
        activity.findViewById(R.id.emojiBTN).performClick();
        assertEquals(View.GONE, emojicons.getVisibility());
        keyboardIsBack(activity);
    }

    /** After the emoji panel closed: the field is editable again, and a tap on it brings up the keyboard. */
    static void keyboardIsBack(Activity activity) {
        EditText messageET = (EditText) activity.findViewById(R.id.messageET);
        // An editable field is not merely text-selectable.
        assertFalse(messageET.isTextSelectable());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first so its later visibility can only come from the tap.
        imm.hideSoftInputFromWindow(messageET.getWindowToken(), 0);
        long down = SystemClock.uptimeMillis();
        // A down and an up at (5, 5), 50 ms apart, form a tap on the field.
        messageET.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        messageET.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void aFailedLoadShowsTheFieldAndAFailedCommentIsKept() {
        // Loading and creating comments both get an error code.
        StandInData.put(vk, "errors", "{\"photos.getComments\": 10, \"photos.createComment\": 10}");
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class,
                new Intent().putExtra(CommentsActivity.OWNER_ID, "1003").putExtra(CommentsActivity.PHOTO_ID, "32")).setup().get();
        commentFails(activity);
    }

    /** The load has failed: the progress gives way to the field; a comment that can't be sent goes back into it. */
    static void commentFails(final Activity activity) {
        // After the load fails the content area becomes visible, which ends the wait.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return activity.findViewById(R.id.contentLL).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarRL).getVisibility());
        final EditText messageET = (EditText) activity.findViewById(R.id.messageET);
        messageET.setText("Отличный кадр");
        activity.findViewById(R.id.sendBTN).performClick();
        // The wait ends when the unsent text is put back into the field.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return messageET.getText().length() > 0;
            }
        });
        assertEquals("Отличный кадр", messageET.getText().toString());
        assertEquals("Комментарий не отправлен", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVideosPlayerAddressReachesMediaActivity() {
        GalleryVideoActivity videos = Robolectric.buildActivity(GalleryVideoActivity.class,
                new Intent().putExtra(GalleryVideoActivity.USER_ID, "1004").putExtra(GalleryVideoActivity.USER_NAME, "Дмитрий Соколов")).setup().get();
        // The screen's title comes from USER_NAME.
        assertEquals("Дмитрий Соколов", videos.getTitle().toString());
        GridView grid = (GridView) videos.findViewById(R.id.gridView);
        waitForCount(grid, 1);
        grid.performItemClick(null, 0, 0);
        // peekNextStartedActivity leaves the intent queued so next can still pop it; the
        // one-element array lets the inner class store it.
        final Intent[] media = new Intent[1];
        final Activity host = videos;
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                media[0] = shadowOf(host).peekNextStartedActivity();
                return media[0] != null;
            }
        });
        Intent intent = next(videos, MediaActivity.class);
        String url = intent.getStringExtra(MediaActivity.URL);
        // The URL starts with the owner and video ids; on failure the assertion message shows the
        // actual URL.
        assertTrue(url, url.startsWith("https://api.vk.com/video_ext.php?oid=1004&id=7003"));

        MediaActivity player = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        // The player loads exactly the URL it was given into its WebView.
        assertEquals(url, shadowOf((WebView) player.findViewById(R.id.mediaWV)).getLastLoadedUrl());
    }

    @Test
    public void aCommunitysVideosLeadToItsPageNotAProfile() {
        // The owner id -502 is negative, and the group screen receives it as 502, without the
        // minus sign.
        ArrayList<String> paths = new ArrayList<String>(Arrays.asList("-502_7021"));
        GalleryVideoActivity videos = Robolectric.buildActivity(GalleryVideoActivity.class, new Intent()
                .putExtra(GalleryVideoActivity.USER_ID, "-502").putExtra(GalleryVideoActivity.PATH_LIST, paths)).setup().get();
        waitForCount((GridView) videos.findViewById(R.id.gridView), 1);
        ((ViewGroup) videos.findViewById(R.id.iconsLL)).getChildAt(0).performClick();
        assertEquals("502", next(videos, GroupActivity.class).getStringExtra(GroupActivity.GROUP_ID));
    }
}
