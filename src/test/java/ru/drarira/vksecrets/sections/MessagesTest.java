/*
 * Drives the messaging screens in Robolectric against the VkApiServer from TestSupport: the dialog
 * list, a chat that sends plain text and then a picked document, and the per-dialog statistics,
 * including a long history and failed requests. Each test builds an activity with Robolectric,
 * catches the Intent it starts with shadowOf, and builds the next screen from that Intent, so the
 * screens are chained by hand. Server answers arrive off the main thread, so every check on loaded
 * data first goes through SectionsTest.waitFor. StandInData reads or changes the server's tables
 * and its errors key between steps.
 */
package ru.drarira.vksecrets.sections;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.UILApplication;
import ru.drarira.vksecrets.view.activity.AttachmentsDocActivity;
import ru.drarira.vksecrets.view.activity.ChatActivity;
import ru.drarira.vksecrets.view.activity.ChatsActivity;
import ru.drarira.vksecrets.view.activity.StatisticDialogActivity;
import ru.drarira.vksecrets.view.activity.StatisticDialogListActivity;
import ru.drarira.vksecrets.view.adapters.DialogsAdapter;
import ru.drarira.vksecrets.view.adapters.MessagesAdapter;
import ru.drarira.vksecrets.view.fragments.mainscreen.MessageFragment;
import ru.drarira.vksecrets.vkdialogs.Dialogs;
import vkapi.VkApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarira.vksecrets.sections.SectionsTest.waitFor;

/**
 * Messages against the VK stand-in: the dialogs, a chat with a message and an attachment sent, and
 * the statistics of a dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * The server handle that StandInData needs to read or change rows; it is set again before each
     * test.
     */
    private VkApiServer vk;

    @Before
    public void setUp() {
        vk = TestSupport.vk();
        // Signing in before any screen is built lets the screens' first requests go out as a
        // signed-in user.
        TestSupport.signIn();
    }

    @Test
    public void dialogOpensAndSendsAMessageWithAnAttachment() {
        ChatsActivity chats = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        final ListView dialogsLV = (ListView) chats.findViewById(R.id.dialogsLV);
        // The adapter is set only once the dialogs have loaded in the background, so reading it
        // earlier would give null.
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return dialogsLV.getAdapter() != null;
            }
        });
        DialogsAdapter dialogs = (DialogsAdapter) dialogsLV.getAdapter();
        assertEquals(5, dialogs.getCount());
        assertEquals("Иван Петров", dialogs.getItem(0).get(Dialogs.NAME));
        assertEquals("Подслушано в Москве", dialogs.getItem(2).get(Dialogs.NAME));
        final Dialogs all = ((UILApplication) RuntimeEnvironment.getApplication()).getDialogs();
        // Two of the five dialogs start unread; the chat below is expected to bring this down to
        // one.
        assertEquals(2, (int) all.getCountUnreadDialogs());

        MessageFragment fragment = (MessageFragment) chats.getSupportFragmentManager().findFragmentById(R.id.messageFragment);
        // One dialog matches the word, so the list shrinks to a single row.
        fragment.filterByWord("увидимся");
        assertEquals(1, dialogsLV.getAdapter().getCount());
        // Clearing the filter restores all five rows, so position 0 below is again the dialog with
        // Иван Петров.
        fragment.filterByWord("");

        dialogsLV.performItemClick(null, 0, 0);
        // Robolectric records the started activity instead of opening it; the Intent is checked
        // here and then used to build the chat by hand.
        Intent open = shadowOf(chats).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        // The user id travels as a String extra, not as a number.
        assertEquals("1002", open.getStringExtra(ChatActivity.USER_ID));
        assertEquals("Иван Петров", open.getStringExtra(ChatActivity.USER_NAME));

        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        final ListView messagesLV = (ListView) chat.findViewById(R.id.messagesLV);
        // the conversation, oldest first; reading it leaves one dialog unread
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                // Both conditions are needed: the adapter appears when the history loads, while
                // the unread count drops only after the dialog is marked read, which can come
                // later.
                return messagesLV.getAdapter() != null && all.getCountUnreadDialogs() == 1;
            }
        });
        // The messages run oldest first, so index 6 is the newest of the seven.
        assertEquals(7, messagesLV.getAdapter().getCount());
        assertEquals("Послушай эту песню", ((MessagesAdapter) messagesLV.getAdapter()).getItem(6).get("body"));
        assertEquals(1, (int) all.getCountUnreadDialogs());

        ((EditText) chat.findViewById(R.id.messageET)).setText("Привет из теста");
        chat.findViewById(R.id.sendBTN).performClick();
        // The sent message shows up only after the server answers, which makes the list grow from
        // 7 to 8.
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return messagesLV.getAdapter().getCount() == 8;
            }
        });
        assertEquals("Привет из теста", last(messagesLV).get("body"));

        // a document picked in the document picker goes with the next message
        chat.findViewById(R.id.attachBTN).performClick();
        // The attach button opens a MaterialDialog menu; its item 3 is the one that starts the
        // document picker.
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 3, 3);
        // The picker is started for a result, so the request Intent is kept to hand the result
        // back later.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(AttachmentsDocActivity.class.getName(), pick.intent.getComponent().getClassName());

        AttachmentsDocActivity picker = Robolectric.buildActivity(AttachmentsDocActivity.class, pick.intent).setup().get();
        final RecyclerView recyclerView = (RecyclerView) picker.findViewById(R.id.recyclerView);
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return recyclerView.getAdapter() != null;
            }
        });
        // Without a measure and layout pass the RecyclerView creates no child views, so
        // getChildAt(0) would be null; 480x800 is just room enough for its two rows.
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 480, 800);
        CheckBox first = (CheckBox) recyclerView.getChildAt(0);
        assertEquals(2, recyclerView.getAdapter().getItemCount());
        // the user's documents, newest first (not audio tracks)
        assertEquals("Котик.gif", first.getText().toString());
        first.performClick();
        picker.findViewById(R.id.attachBTN).performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not route a finished activity's result back by itself, so the picker's
        // result code and Intent are delivered to the chat here.
        shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Вложений: 1", ((TextView) chat.findViewById(R.id.pickedTV)).getText().toString());

        chat.findViewById(R.id.sendBTN).performClick();
        // The second send adds the ninth row, and it carries the picked document as its
        // attachment.
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return messagesLV.getAdapter().getCount() == 9;
            }
        });
        assertEquals("doc", ((Map) ((java.util.List) last(messagesLV).get("attachments")).get(0)).get("type"));
        // The server's messages table is read back as JSON text and parsed with the test's own
        // Gson; its last row is the message just sent.
        JsonArray messages = new JsonParser().parse(StandInData.get(vk, "messages")).getAsJsonArray();
        JsonObject sent = messages.get(messages.size() - 1).getAsJsonObject();
        assertEquals(1002, sent.get("peer").getAsLong());
        // The attachment list is compared as the JSON text of the recorded array.
        assertEquals("[\"doc1001_9002\"]", sent.get("att").toString());
    }

    @Test
    public void statisticsCountTheDialog() {
        // The statistics list lists the same dialogs as the chats screen, but without the
        // community's.
        StatisticDialogListActivity list = Robolectric.buildActivity(StatisticDialogListActivity.class).setup().get();
        final ListView dialogsLV = (ListView) list.findViewById(R.id.dialogsLV);
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return dialogsLV.getAdapter() != null;
            }
        });
        // dialogs with users only: not the community's
        assertEquals(4, dialogsLV.getAdapter().getCount());
        dialogsLV.performItemClick(null, 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(StatisticDialogActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1002", open.getStringExtra(StatisticDialogActivity.USER_ID));

        // statistic() waits until the content shows, which happens after the history and names are
        // read.
        StatisticDialogActivity statistic = statistic(open);
        assertEquals(android.view.View.GONE, statistic.findViewById(R.id.progressBarRL).getVisibility());
        assertEquals("В диалоге 7 сообщений и 26 слов", text(statistic, R.id.mainCounterTV));
        assertEquals("3 сообщений", text(statistic, R.id.messageStatLeftTV));
        // 3 of the 7 messages is 42.86%, and the screen is expected to show 42, cut down rather
        // than rounded.
        assertEquals("42 %", text(statistic, R.id.messageStatCenterTV));
        assertEquals("15 слов", text(statistic, R.id.wordStatLeftTV));
        assertEquals("1", text(statistic, R.id.videoTV));
        assertEquals("1", text(statistic, R.id.docsTV));
        assertEquals("1", text(statistic, R.id.photoTV2));
        assertEquals("1", text(statistic, R.id.stickerTV2));
        assertEquals("Иван", text(statistic, R.id.firstNameTV2));
    }

    @Test
    public void statisticsReadTheWholeLongDialog() {
        // 250 more messages with Мария: more than one page of the history
        for (int i = 0; i < 250; i++) {
            // Rows 100..349 alternate out=0 and out=1 by i % 2, 125 of each, with increasing dates
            // and two words each; together with the dialog's 3 earlier messages this gives 253
            // messages and 500 + 11 = 511 words.
            StandInData.add(vk, "messages", "{\"id\": " + (100 + i) + ", \"peer\": 1003, \"out\": " + (i % 2) + ", \"date\": " + (1707000000 + i)
                    + ", \"read\": 1, \"text\": \"раз два\"}");
        }
        StatisticDialogActivity statistic = statistic(new Intent(RuntimeEnvironment.getApplication(), StatisticDialogActivity.class)
                .putExtra(StatisticDialogActivity.USER_ID, "1003"));
        assertEquals("В диалоге 253 сообщений и 511 слов", text(statistic, R.id.mainCounterTV));
        // One side has 125 of the added rows plus one of the 3 earlier messages, hence 126.
        assertEquals("126 сообщений", text(statistic, R.id.messageStatLeftTV));
    }

    @Test
    public void aFailedRequestEndsTheStatisticsLoading() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StatisticDialogActivity.class)
                .putExtra(StatisticDialogActivity.USER_ID, "1002");
        // the names can't be read: the statistics show without them
        StandInData.put(vk, "errors", "{\"users.get\": 9}");
        StatisticDialogActivity statistic = statistic(open);
        assertEquals(android.view.View.GONE, statistic.findViewById(R.id.progressBarRL).getVisibility());
        // Without names the counters are still filled in from the history.
        assertEquals("В диалоге 7 сообщений и 26 слов", text(statistic, R.id.mainCounterTV));

        // the dialog itself can't be read
        StandInData.put(vk, "errors", "{\"messages.getHistory\": 9}");
        statistic = statistic(open);
        assertEquals(android.view.View.GONE, statistic.findViewById(R.id.progressBarRL).getVisibility());
        // A failed history load must still hide the progress bar and tell the user by a toast.
        assertEquals("Не удалось загрузить диалог", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the statistics screen from the Intent and waits, up to the default 200 steps, for
     * contentLL to become visible; waitFor does not fail on timeout, so the asserts after it catch
     * a screen that never loaded.
     */
    private static StatisticDialogActivity statistic(Intent open) {
        final StatisticDialogActivity statistic = Robolectric.buildActivity(StatisticDialogActivity.class, open).setup().get();
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return statistic.findViewById(R.id.contentLL).getVisibility() == android.view.View.VISIBLE;
            }
        });
        return statistic;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Assumes a non-empty list: with no rows getItem would be asked for index -1.
     */
    private static Map<String, Object> last(ListView list) {
        MessagesAdapter adapter = (MessagesAdapter) list.getAdapter();
        return adapter.getItem(adapter.getCount() - 1);
    }
}
