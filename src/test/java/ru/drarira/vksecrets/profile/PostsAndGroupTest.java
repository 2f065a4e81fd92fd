/*
 * Drives the posts list, the single-post screen and the community screen under Robolectric against
 * a local VkApiServer, signed in before each test through ProfileTest.signIn. Each test builds an
 * activity from an Intent, waits on list counts or view text with the TestSupport and GalleryTest
 * helpers, then clicks. It checks both the views shown and the server's JSON, read back through
 * ProfileTest.row and TestSupport.data. Failures are injected by writing the "errors" key with
 * StandInData.put, mapping an API method name to an error code; the last test writes an empty
 * object to lift them again.
 */
package ru.drarira.vksecrets.profile;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.sections.StandInData;
import ru.drarira.vksecrets.view.activity.ChatActivity;
import ru.drarira.vksecrets.view.activity.GroupActivity;
import ru.drarira.vksecrets.view.activity.PostActivity;
import ru.drarira.vksecrets.view.activity.PostsActivity;
import ru.drarira.vksecrets.view.adapters.PostsAdapter;
import vkapi.VkApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Posts by id, one post with its comments, and a community's page, against the VK stand-in
 * (signed in as 1001).
 */
@RunWith(RobolectricTestRunner.class)
public class PostsAndGroupTest {

    /**
     * Server handle from sign-in, passed to ProfileTest.row and StandInData when reading or
     * seeding its tables.
     */
    private VkApiServer vk;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts signed in, with the activities that sign-in
        // started already drained.
        vk = ProfileTest.signIn();
    }

    /**
     * Reads the members array of the group row with this id. Owner 0 is passed because row only
     * compares owners on rows that carry owner_id.
     */
    private JSONArray members(long group) {
        try {
            return ProfileTest.row(vk, "groups", 0, group).getJSONArray("members");
        } catch (JSONException e) {
            // JSONException is rethrown unchecked so this helper can be called inside
            // Condition.holds bodies, which here declare no checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Same unchecked wrapping as members, for use inside wait conditions.
     */
    private boolean has(JSONArray list, long id) {
        try {
            return ProfileTest.has(list, id);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aPostOpensWithItsCommentsAndTakesOne() throws JSONException {
        // Paths are owner, underscore, post id; row 1 is expected to be 1001_1, the second path,
        // so the list keeps the order of PATH_LIST.
        ArrayList<String> paths = new ArrayList<String>(Arrays.asList("1002_2", "1001_1"));
        PostsActivity posts = Robolectric.buildActivity(PostsActivity.class, new Intent().putExtra(PostsActivity.PATH_LIST, paths)).setup().get();
        ListView postsLV = (ListView) posts.findViewById(R.id.postsLV);
        GalleryTest.waitForCount(postsLV, 2);
        // getView with a null convertView builds a fresh row, so the texts read are exactly what
        // the adapter binds for that position.
        View row = postsLV.getAdapter().getView(1, null, postsLV);
        assertEquals("Анна Смирнова", ((TextView) row.findViewById(R.id.nameTV)).getText().toString());
        assertEquals("Всем привет! Это моя первая запись.", ((TextView) row.findViewById(R.id.textTV)).getText().toString());
        // The comment counter reads two here and must read three after one comment is sent below.
        assertEquals("Комм. 2", ((TextView) row.findViewById(R.id.commentsTV)).getText().toString());

        // The click must start PostActivity with the post's id; GalleryTest.next hands back that
        // started Intent.
        row.performClick();
        Intent open = GalleryTest.next(posts, PostActivity.class);
        assertEquals("1001_1", open.getStringExtra(PostActivity.POST_ID));

        // Building the screen from the very Intent the list produced proves the POST_ID extra
        // alone is enough to load the post.
        PostActivity post = Robolectric.buildActivity(PostActivity.class, open).setup().get();
        ListView commentsLV = (ListView) post.findViewById(R.id.commentsLV);
        // the post itself is the list's header, above its two comments
        GalleryTest.waitForCount(commentsLV, 3);
        ((EditText) post.findViewById(R.id.messageET)).setText("Спасибо всем");
        post.findViewById(R.id.sendBTN).performClick();
        // Header plus three comments once the new comment comes back from the server.
        GalleryTest.waitForCount(commentsLV, 4);
        // the post above is loaded again with them: still shown once, with its new count
        final ListView header = (ListView) commentsLV.getAdapter().getView(0, null, commentsLV);
        // Polled because the post is reloaded separately from the comments and its count can
        // arrive later.
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return "Комм. 3".equals(((TextView) header.getAdapter().getView(0, null, header).findViewById(R.id.commentsTV)).getText().toString());
            }
        });
        assertEquals("Комм. 3", ((TextView) header.getAdapter().getView(0, null, header).findViewById(R.id.commentsTV)).getText().toString());
        // A count of one shows the reload replaced the post rather than adding a second copy.
        assertEquals(1, header.getAdapter().getCount());
        // Position 3 comes after the header and the two earlier comments, so the new comment is
        // last.
        View comment = commentsLV.getAdapter().getView(3, null, commentsLV);
        assertEquals("Спасибо всем", ((TextView) comment.findViewById(R.id.textTV)).getText().toString());
        // Three comments on the server's post row (owner 1001, id 1) show the send reached the API
        // and not only the screen.
        assertEquals(3, ProfileTest.row(vk, "posts", 1001, 1).getJSONArray("comments").length());

        // the emoji panel takes the keyboard's place, and gives it back
        post.findViewById(R.id.emojiBTN).performClick();
        // The second click hides the panel again; keyboardIsBack then checks the keyboard has
        // returned.
        post.findViewById(R.id.emojiBTN).performClick();
        GalleryTest.keyboardIsBack(post);
    }

    @Test
    public void aFailedLoadShowsTheFieldAndAFailedCommentIsKept() {
        // Both loading comments and creating one are made to fail with code 10 before the screen
        // for post 1001_1 is built, so the very first load already fails.
        StandInData.put(vk, "errors", "{\"wall.getComments\": 10, \"wall.createComment\": 10}");
        GalleryTest.commentFails(Robolectric.buildActivity(PostActivity.class, new Intent().putExtra(PostActivity.POST_ID, "1001_1")).setup().get());
    }

    @Test
    public void aSearchShowsSomePostsAndGivesAllBack() {
        ArrayList<String> paths = new ArrayList<String>(Arrays.asList("1002_2", "1001_1", "1003_1"));
        PostsActivity posts = Robolectric.buildActivity(PostsActivity.class, new Intent().putExtra(PostsActivity.PATH_LIST, paths)).setup().get();
        ListView postsLV = (ListView) posts.findViewById(R.id.postsLV);
        GalleryTest.waitForCount(postsLV, 3);
        // The adapter is driven directly, as a search would, without typing a query.
        PostsAdapter adapter = (PostsAdapter) postsLV.getAdapter();
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        found.add(adapter.getPosts().get(2));
        // Passing one found post narrows what is shown to one row while getPosts still holds all
        // three.
        adapter.addPosts(found);
        assertEquals(1, adapter.getCount());
        assertEquals(3, adapter.getPosts().size());
        // Restoring after a search shows the full list again: 3 rows, in the original order.
        adapter.restartAfterSearch();
        assertEquals(3, adapter.getCount());
        // Item 2 is again the third path, so restoring keeps the order of PATH_LIST.
        assertEquals("1003_1", PostsAdapter.getPostId(adapter.getItem(2)));
    }

    @Test
    public void aCommunityIsJoinedAndItsWallShown() throws JSONException {
        // The id goes in as a positive string; the API and chat use the community as -504.
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra(GroupActivity.GROUP_ID, "504")).setup().get();
        final TextView titleTV = (TextView) group.findViewById(R.id.titleTV);
        // The title fills in asynchronously, so the test waits for any text before comparing it.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return titleTV.getText().length() > 0;
            }
        });
        assertEquals("Бег по утрам", titleTV.getText().toString());
        assertEquals("3", ((TextView) group.findViewById(R.id.countPeoplesTV)).getText().toString());
        ListView postsLV = (ListView) group.findViewById(R.id.postsLV);
        // the header with the buttons, then the wall's one post
        GalleryTest.waitForCount(postsLV, 2);

        // User 1001 starts as a member, so the button offers to leave; each click flips both the
        // group's members array on the server and the label.
        final Button optionsBTN = (Button) group.findViewById(R.id.optionsBTN);
        assertEquals("Отписаться", optionsBTN.getText().toString());
        optionsBTN.performClick();
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                // Membership is polled on the server row because the label may change before or
                // after the request completes.
                return !has(members(504), 1001);
            }
        });
        assertEquals("Подписаться", optionsBTN.getText().toString());
        assertFalse(has(members(504), 1001));
        optionsBTN.performClick();
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return has(members(504), 1001);
            }
        });
        assertTrue(has(members(504), 1001));

        // the menu: posts notifications on
        shadowOf(group).clickMenuItem(R.id.pushPost);
        // Communities sit in wall_subs under their negative id, so -504 is looked for, not 504.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return has(TestSupport.data().optJSONObject("account").optJSONArray("wall_subs"), -504);
            }
        });
        assertTrue(has(TestSupport.data().optJSONObject("account").optJSONArray("wall_subs"), -504));

        group.findViewById(R.id.messageBTN).performClick();
        // The chat is opened for the community itself: USER_ID -504 and its title as USER_NAME.
        Intent chat = GalleryTest.next(group, ChatActivity.class);
        assertEquals("-504", chat.getStringExtra("USER_ID"));
        assertEquals("Бег по утрам", chat.getStringExtra("USER_NAME"));
    }

    @Test
    public void aCommunityWhoseInfoFailsStillShowsItsWallAndMenu() {
        // Only the community info call fails, with code 15; the wall is loaded by another call and
        // still arrives.
        StandInData.put(vk, "errors", "{\"groups.getById\": 15}");
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra(GroupActivity.GROUP_ID, "504")).setup().get();
        // Two items: the header and the wall's single post, as in the test above.
        GalleryTest.waitForCount((ListView) group.findViewById(R.id.postsLV), 2);
        // posts notifications before the community's info has come: nothing to switch
        shadowOf(group).clickMenuItem(R.id.pushPost);
        // Lets pending server work settle and drains the main looper, so a missing wall_subs entry
        // means nothing was switched, not that it is late.
        VkApiServer.awaitQuiet(300);
        TestSupport.idle();
        assertFalse(has(TestSupport.data().optJSONObject("account").optJSONArray("wall_subs"), -504));
    }

    @Test
    public void aWallPageThatMustWaitKeepsThePostsShown() throws InterruptedException {
        // Adds posts 2 to 21 to community -504, dated one second apart; with its existing post the
        // wall then holds 21 posts.
        for (int i = 2; i <= 21; i++) {
            StandInData.add(vk, "posts", "{\"owner_id\": -504, \"id\": " + i + ", \"from_id\": -504, \"date\": " + (1707450000 + i) + ", \"text\": \"Забег " + i + "\"}");
        }
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra(GroupActivity.GROUP_ID, "504")).setup().get();
        final ListView postsLV = (ListView) group.findViewById(R.id.postsLV);
        // 21 items = header plus a first page of 20 posts; one post is left for the second page.
        GalleryTest.waitForCount(postsLV, 21);

        // scrolled down, the second page gets VK's "too many requests" (error 6) for a while
        StandInData.put(vk, "errors", "{\"wall.get\": 6}");
        // Scrolling to the last item asks for the next page, which now fails with code 6.
        postsLV.setSelection(20);
        // About one second of real time and two seconds of looper time; the count staying at 21
        // shows the failing page neither cleared nor padded the list.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(21, postsLV.getAdapter().getCount());

        // asked again a moment later, the page comes below the first
        StandInData.put(vk, "errors", "{}");
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                // The looper is advanced on every poll so a delayed retry gets to run.
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                // 22 = header plus all 21 posts.
                return postsLV.getAdapter().getCount() == 22;
            }
        });
        assertEquals(22, postsLV.getAdapter().getCount());
    }
}
