/*
 * Shows statistics for one conversation between the app user, whose id comes from
 * AppPreferences.getMyId, and another user, whose id arrives in the launching intent. onCreate
 * binds the views, calls initProgressBar and runs GetAllMessagesForDiaologManager with a listener.
 * On success, the listener reads the manager's public counters and maps on the UI thread. It fills
 * in message, word and unique-word shares, per-message averages, attachment counts and word
 * frequency lists, and then calls setUsersInfo. setUsersInfo asks the users.get method for both
 * profiles, fills in names and avatars, and only then calls contentLoaded.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.makeramen.RoundedImageView;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.restutils.analytic.GetAllMessagesForDiaologManager;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.PicassoCrutch;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;

/**
 * initProgressBar, contentLoaded, getActivity and showAd are not defined here and are inherited.
 */
public class StatisticDialogActivity extends BaseActivity {

    @Bind(R.id.mainCounterTV)
    TextView mainCounterTV;

    @Bind(R.id.avatarIV)
    RoundedImageView avatarIV;
    @Bind(R.id.firstNameTV)
    TextView firstNameTV;
    @Bind(R.id.lastNameTV)
    TextView lastNameTV;

    /**
     * Fields ending in 2 show the other user and the unsuffixed ones show the app user. This
     * matches the order of the users.get reply and of the manager's my/other counters.
     */
    @Bind(R.id.firstNameTV2)
    TextView firstNameTV2;
    @Bind(R.id.lastNameTV2)
    TextView lastNameTV2;
    @Bind(R.id.avatarIV2)
    RoundedImageView avatarIV2;

    /**
     * Left holds the app user's count, center the app user's percentage, and right the other
     * user's count.
     */
    @Bind(R.id.messageStatLeftTV)
    TextView messageStatLeftTV;
    @Bind(R.id.messageStatCenterTV)
    TextView messageStatCenterTV;
    @Bind(R.id.messageStatRightTV)
    TextView messageStatRightTV;

    @Bind(R.id.messageStatLL)
    LinearLayout messageStatLL;

    @Bind(R.id.wordStatLeftTV)
    TextView wordStatLeftTV;
    @Bind(R.id.wordStatCenterTV)
    TextView wordStatCenterTV;
    @Bind(R.id.wordStatRightTV)
    TextView wordStatRightTV;

    @Bind(R.id.wordStatLL)
    LinearLayout wordStatLL;

    @Bind(R.id.wordUniqStatLeftTV)
    TextView wordUniqStatLeftTV;
    @Bind(R.id.wordUniqStatCenterTV)
    TextView wordUniqStatCenterTV;
    @Bind(R.id.wordUniqStatRightTV)
    TextView wordUniqStatRightTV;

    @Bind(R.id.wordUniqStatLL)
    LinearLayout wordUniqStatLL;

    @Bind(R.id.averageWordsTV)
    TextView averageWordsTV;
    @Bind(R.id.averageWordsTV2)
    TextView averageWordsTV2;

    @Bind(R.id.photoTV)
    TextView photoTV;
    @Bind(R.id.videoTV)
    TextView videoTV;

    @Bind(R.id.photoTV2)
    TextView photoTV2;
    @Bind(R.id.videoTV2)
    TextView videoTV2;

    @Bind(R.id.giftsTV)
    TextView giftsTV;
    @Bind(R.id.docsTV)
    TextView docsTV;

    @Bind(R.id.giftsTV2)
    TextView giftsTV2;
    @Bind(R.id.docsTV2)
    TextView docsTV2;

    @Bind(R.id.audioTV)
    TextView audioTV;
    @Bind(R.id.linkTV)
    TextView linkTV;

    @Bind(R.id.audioTV2)
    TextView audioTV2;
    @Bind(R.id.linkTV2)
    TextView linkTV2;

    @Bind(R.id.stickerTV)
    TextView stickerTV;
    @Bind(R.id.albumsTV)
    TextView albumsTV;

    @Bind(R.id.stickerTV2)
    TextView stickerTV2;
    @Bind(R.id.albumsTV2)
    TextView albumsTV2;

    @Bind(R.id.wordsTV)
    TextView wordsTV;

    @Bind(R.id.wordsTV2)
    TextView wordsTV2;

    /**
     * Key of the intent extra that carries the other user's id. It is read with getStringExtra, so
     * an extra stored as a number reads as null.
     */
    public static final String USER_ID = "USER_ID";

    /**
     * Stays null if there is no intent or no extra. It is then passed as is to the manager, and
     * string concatenation puts "null" into the users.get ids.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before ButterKnife.bind, because the binder searches this
        // layout.
        setContentView(R.layout.statistic_dialog_activity);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        if (intent != null) {
            userId = intent.getStringExtra(USER_ID);
        }

        // The display width in pixels is read once here and is used as the full length of all
        // three percentage bars.
        Display display = getWindowManager().getDefaultDisplay();

        int width = display.getWidth();  // deprecated

        initProgressBar();

        // The listener captures the manager as a local and reads its public fields only after
        // onSuccess, so those fields must be filled before that callback.
        GetAllMessagesForDiaologManager getAllMessagesForDiaologManager = new GetAllMessagesForDiaologManager();
        getAllMessagesForDiaologManager.run(new OnAnalyticListener() {
            // Built from trashWord when the success Runnable runs. Matching is exact and
            // case-sensitive, so a capitalised form is excluded only when it is listed as well.
            private List<String> trashList;
            // Words left out of the two frequency lists. They still count toward totals, shares,
            // averages and unique counts.
            private String[] trashWord = new String[]{"в", "не", "и", "на", "ну", "то",
                    "а", "я", "как", "там", "у", "надо", "что", "ты", "все",
                    "да", "для", "так", "по", "это", "6", "если", "но", "еще",
                    "че", "чтобы", "уже", "за", "можно", "может", "тоже",
                    "android", "д", "аг", "через", "же", " есть", "тогда",
                    "о", "тебя", "только", "ща", "вот", "из", "меня", "или",
                    "ок", "тут", "тебе", "когда", "было", "х", "бы", " ага",
                    "Ну", "В", "при", "А", "он", "нет", "a", "И", "над", "где",
                    "до", "его", "от", "та", "ли", "чем", "будешь", "Да", "e",
                    "их", "во", "без", "про", "У", "Не", "под", "такой", "Но",
                    "со", "Там", "эту", "На", "Ок", "c", "туда=", "Ага", "эти",
                    "Это", "С", "с", "Ты", "Я", "ты", "так", "мне", "Как",
                    "как", "Что", "был", "к", "твои", "Твои", "какая", "Тогда",
                    "она", "он", "они", "Она", "Он", "Они", "уж", "мы", "Если",
                    "Нет", "Мне", "ему", "Так", "вы"};


            @Override
            public void onSuccess() {
                // The view updates are posted with runOnUiThread, so they run on the main thread
                // whichever thread calls onSuccess.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        trashList = Arrays.asList(trashWord);

                        mainCounterTV.setText("В диалоге " + (getAllMessagesForDiaologManager.myMessages + getAllMessagesForDiaologManager.otherMessages) + " сообщений и "
                                + (getAllMessagesForDiaologManager.myWords + getAllMessagesForDiaologManager.otherWords) + " слов");


                        // The app user's share of messages, cut down to a whole percent: 1 of 3
                        // gives 33.3, which becomes 33. The float cast avoids integer division. If
                        // there are no messages at all, 0f / 0 is NaN, and the int cast turns it
                        // into 0.
                        Integer messageStat = (int) ((((float) getAllMessagesForDiaologManager.myMessages / (getAllMessagesForDiaologManager.myMessages + getAllMessagesForDiaologManager.otherMessages))) * 100);
                        messageStatLeftTV.setText(getAllMessagesForDiaologManager.myMessages + " сообщений");
                        messageStatCenterTV.setText(messageStat + " %");
                        messageStatRightTV.setText(getAllMessagesForDiaologManager.otherMessages + " сообщений");
                        // The bar width is the share of the full width. Example: 1080 px at 30 %
                        // gives 324 px. The bar height is a fixed 5 dp.
                        messageStatLL.setLayoutParams(new RelativeLayout.LayoutParams(
                                Math.round(width / 100f * messageStat), Math.round(convertDpToPixel(5, getApplicationContext()))));

                        // The same truncated share for words: 250 of 1000 words gives 25.
                        Integer wordStat = (int) ((((float) getAllMessagesForDiaologManager.myWords / (getAllMessagesForDiaologManager.myWords + getAllMessagesForDiaologManager.otherWords))) * 100);

                        wordStatLeftTV.setText(getAllMessagesForDiaologManager.myWords + " слов");
                        wordStatCenterTV.setText(wordStat + " %");
                        wordStatRightTV.setText(getAllMessagesForDiaologManager.otherWords + " слов");
                        wordStatLL.setLayoutParams(new RelativeLayout.LayoutParams(
                                Math.round(width / 100f * wordStat), Math.round(convertDpToPixel(5, getApplicationContext()))));

                        // Unique counts are the sizes of the per-user word maps, so each distinct
                        // key counts once whatever its frequency.
                        Integer myUniqCount = getAllMessagesForDiaologManager.myWordsList.size();
                        Integer otherUniqCount = getAllMessagesForDiaologManager.otherWordsList.size();
                        Integer wordUniqStat = (int) ((((float) myUniqCount / (myUniqCount + otherUniqCount))) * 100);

                        wordUniqStatLeftTV.setText(myUniqCount + " уникальных слов");
                        wordUniqStatCenterTV.setText(wordUniqStat + " %");
                        wordUniqStatRightTV.setText(otherUniqCount + " уникальных слов");
                        wordUniqStatLL.setLayoutParams(new RelativeLayout.LayoutParams(
                                Math.round(width / 100f * wordUniqStat), Math.round(convertDpToPixel(5, getApplicationContext()))));

                        // a side without messages has no average
                        averageWordsTV.setText((getAllMessagesForDiaologManager.myMessages == 0 ? 0 : getAllMessagesForDiaologManager.myWords / getAllMessagesForDiaologManager.myMessages) + " слов в сообщении");
                        // Integer division drops the remainder: 45 words in 10 messages shows 4.
                        averageWordsTV2.setText((getAllMessagesForDiaologManager.otherMessages == 0 ? 0 : getAllMessagesForDiaologManager.otherWords / getAllMessagesForDiaologManager.otherMessages) + " слов в сообщении");

                        // Only the eight listed keys are shown and any other key is ignored. A
                        // type with no entry leaves its view showing whatever text it already had.
                        for (Map.Entry<String, Integer> entry : getAllMessagesForDiaologManager.myCountAttachments.entrySet()) {
                            if (entry.getKey().equals("photo")) {
                                photoTV.setText(entry.getValue().toString());
                            } else if (entry.getKey().equals("video")) {
                                videoTV.setText(entry.getValue().toString());
                            } else if (entry.getKey().equals("gift")) {
                                giftsTV.setText(entry.getValue().toString());
                            } else if (entry.getKey().equals("doc")) {
                                docsTV.setText(entry.getValue().toString());
                            } else if (entry.getKey().equals("audio")) {
                                audioTV.setText(entry.getValue().toString());
                            } else if (entry.getKey().equals("link")) {
                                linkTV.setText(entry.getValue().toString());
                            } else if (entry.getKey().equals("sticker")) {
                                stickerTV.setText(entry.getValue().toString());
                            } else if (entry.getKey().equals("album")) {
                                albumsTV.setText(entry.getValue().toString());
                            }
                        }

                        // The same mapping for the other user, into the views ending in 2.
                        for (Map.Entry<String, Integer> entry : getAllMessagesForDiaologManager.otherCountAttachments.entrySet()) {
                            if (entry.getKey().equals("photo")) {
                                photoTV2.setText(entry.getValue().toString());
                            } else if (entry.getKey().equals("video")) {
                                videoTV2.setText(entry.getValue().toString());
                            } else if (entry.getKey().equals("gift")) {
                                giftsTV2.setText(entry.getValue().toString());
                            } else if (entry.getKey().equals("doc")) {
                                docsTV2.setText(entry.getValue().toString());
                            } else if (entry.getKey().equals("audio")) {
                                audioTV2.setText(entry.getValue().toString());
                            } else if (entry.getKey().equals("link")) {
                                linkTV2.setText(entry.getValue().toString());
                            } else if (entry.getKey().equals("sticker")) {
                                stickerTV2.setText(entry.getValue().toString());
                            } else if (entry.getKey().equals("album")) {
                                albumsTV2.setText(entry.getValue().toString());
                            }
                        }

                        // Both lists are cleared first, and each is set once from its buffer after
                        // the loops.
                        wordsTV.setText("");
                        wordsTV2.setText("");
                        StringBuffer stringBuffer1 = new StringBuffer();
                        StringBuffer stringBuffer2 = new StringBuffer();

                        // Each kept entry is written as key(count) plus a space, in the map's
                        // iteration order. For example, key "hello" with 3 gives "hello(3) ".
                        for (Map.Entry<String, Integer> entry : getAllMessagesForDiaologManager.myWordsList.entrySet()) {
                            if (!trashList.contains(entry.getKey())) {
                                stringBuffer1.append(entry.getKey() + "(" + String.valueOf(entry.getValue()) + ") ");

                            }
                        }
                        for (Map.Entry<String, Integer> entry : getAllMessagesForDiaologManager.otherWordsList.entrySet()) {
                            if (!trashList.contains(entry.getKey())) {
                                stringBuffer2.append(entry.getKey() + "(" + String.valueOf(entry.getValue()) + ") ");
                            }
                        }
                        wordsTV.setText(stringBuffer1.toString());
                        wordsTV2.setText(stringBuffer2.toString());
                    }
                });
                // Called after the Runnable is posted, not from inside it, so the users.get
                // request does not wait for the statistics to be drawn.
                setUsersInfo();
            }

            @Override
            public void onError() {
                // the dialog could not be read: the loading ends with a message
                contentLoaded();
                Toast.makeText(getActivity(), "Не удалось загрузить диалог", Toast.LENGTH_SHORT).show();
            }

            // Progress is only logged, and lengthUser is not used.
            @Override
            public void onProgress(Integer messagescount, Integer lengthUser) {
                L.d("messages get = " + messagescount);
            }

            // The onStep overloads are members of OnAnalyticListener and do nothing on this
            // screen.
            @Override
            public void onStep(String userId) {

            }

            @Override
            public void onStep(Map<String, Object> message) {

            }

            @Override
            public void onStep(Map<String, Object> message, Integer countMessageWithoutStickers) {

            }
        }, userId);
    }

    /**
     * Sends both ids joined by a comma, own id first. The reply is read by position: index 0 fills
     * the unsuffixed views and index 1 the views ending in 2.
     */
    private void setUsersInfo() {
        VKRequest usersGetRequest = new VKRequest("users.get",
                VKParameters.from("fields", "photo_50", "user_ids", AppPreferences.getMyId(getApplicationContext()) + "," + userId));

        // The error listener below captures usersGetRequest so that it can repeat the same
        // request.
        usersGetRequest.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The JSON reply is turned into nested maps and lists. A missing key,
                            // a wrong type or fewer than two users throws inside the try, gets
                            // printed, and leaves the views not yet set unchanged.
                            Map<String, Object> responceObject = ConverterUtil.toMap(response.json);
                            List responce = (List) responceObject.get("response");
                            Map<String, Object> myInfo = (Map<String, Object>) responce.get(0);
                            Map<String, Object> otherInfo = (Map<String, Object>) responce.get(1);

                            // Each value is applied only when present, so a profile without
                            // photo_50 leaves the view's current image in place.
                            if (myInfo.get("photo_50") != null) {
                                PicassoCrutch.loadRoundedImage(getApplicationContext(), myInfo.get("photo_50").toString(), avatarIV);
                            }
                            if (myInfo.get("first_name") != null) {
                                firstNameTV.setText(myInfo.get("first_name").toString());
                            }
                            if (myInfo.get("last_name") != null) {
                                lastNameTV.setText(myInfo.get("last_name").toString());
                            }
                            if (otherInfo.get("photo_50") != null) {
                                PicassoCrutch.loadRoundedImage(getApplicationContext(), otherInfo.get("photo_50").toString(), avatarIV2);
                            }
                            if (otherInfo.get("first_name") != null) {
                                firstNameTV2.setText(otherInfo.get("first_name").toString());
                            }
                            if (otherInfo.get("last_name") != null) {
                                lastNameTV2.setText(otherInfo.get("last_name").toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // contentLoaded is reached whether or not parsing threw.
                        contentLoaded();
                    }
                });
            }

            @Override
            public void onError(VKError error) {
                if (error.apiError != null) {
                    // Only API error code 6 is retried, after a 1 s delay on a Handler of the
                    // calling thread. Every repeat that fails with 6 schedules another, with no
                    // limit. All other errors end the loading without the names.
                    if (error.apiError.errorCode == 6) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                usersGetRequest.repeat();
                            }
                        }, 1000);
                    }
                }

                // The log reads errorCode, errorMessage and errorReason from the top-level error,
                // not from apiError.
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                if (error.apiError == null || error.apiError.errorCode != 6) {
                    contentLoaded();
                }
            }
        });
        // start sends the request asynchronously, and the listener above handles both completion
        // and error.
        usersGetRequest.start();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // showAd runs on every resume, so it is called again each time the screen returns to the
        // foreground.
        showAd();
    }
}
