/*
 * Shows one breakdown of a VK user's friends, chosen by the AF_TYPE extra, and opens
 * AFUsersActivity with the ids of a tapped row. onCreate reads the type and the user id from the
 * intent and runs one switch case. That case sets the title and asks AnalysisManager for a map
 * from String keys to lists of ids. For AF_COMMON it instead chains two VK API requests,
 * friends.get and then friends.getMutual. Every success path hands its map to a single AFAdapter,
 * created on the first result, and then calls contentLoaded().
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.restutils.analysis_friends.AnalysisManager;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.adapters.AFAdapter;

/**
 * Takes initProgressBar, contentLoaded and getActivity from BaseActivity.
 */
public class AFResultActivity extends BaseActivity {

    /**
     * Values of the AF_TYPE intent extra, 0 to 14. Each value picks one case of the switch in
     * onCreate, which sets the screen title and the query that groups the friends.
     */
    public static final int AF_CITY = 0;
    public static final int AF_SEX = 1;
    public static final int AF_AGE = 2;
    public static final int AF_UNIVERSITY = 3;
    public static final int AF_FACULTY = 4;
    public static final int AF_MONTH = 5;
    public static final int AF_ZODIAK = 6;
    public static final int AF_RELATION = 7;
    public static final int AF_MAIN_LIFE = 8;
    public static final int AF_PEOPLE_LIFE = 9;
    public static final int AF_SMOCKING = 10;
    public static final int AF_ALCO = 11;
    public static final int AF_POLITIC = 12;
    public static final int AF_RELIGION = 13;
    /**
     * AF_COMMON is the only type not served by AnalysisManager: it groups friends by their mutual
     * friends using two direct VK API requests.
     */
    public static final int AF_COMMON = 14;

    /**
     * Intent extra keys under which callers pass the VK user id to analyse and one of the AF_ type
     * values; both fields are static but not final.
     */
    public static String USER_ID = "USER_ID";
    public static String AF_TYPE = "AF_TYPE";

    private ListView listView;
    /**
     * Read once from the intent in onCreate and used only to pick the switch case.
     */
    private int afType;
    private String userId;
    /**
     * Created by whichever success callback runs first and reused after that. Rows exist only once
     * it is set on listView, so the click listener never runs while it is null.
     */
    private AFAdapter afAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_afcity);
        listView = (ListView) findViewById(R.id.listView);

        Intent intent = getIntent();
        // An intent without this extra yields -1, which matches no case below, so no request is
        // started.
        afType = intent.getIntExtra(AF_TYPE, -1);
        // Passed unchanged as the user argument of every query below.
        userId = intent.getStringExtra(USER_ID);
        // Called before the switch, so it runs before any request is started.
        initProgressBar();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), AFUsersActivity.class);

                // The row's ITEM_LIST is copied into an ArrayList, the type AFUsersActivity reads
                // back with getStringArrayListExtra.
                intent.putExtra(AFUsersActivity.USER_LIST, new ArrayList((List) afAdapter.getItem(position).get("ITEM_LIST")));
                // The row's ITEM_TITLE becomes the title of the next screen.
                intent.putExtra(AFUsersActivity.TITLE, (String) afAdapter.getItem(position).get("ITEM_TITLE"));
                startActivity(intent);
            }
        });

        // Exactly one case runs. Apart from AF_COMMON, the cases differ only in the title and in
        // which AnalysisManager method they call.
        switch (afType) {
            case AF_CITY:
                setTitle("Друзья по городу");
                // The listener receives the finished grouping; userId is the last argument of
                // every AnalysisManager call.
                AnalysisManager.getSortedByCity(new AnalysisManager.OnAnalysisListener() {
                    @Override
                    public void onSuccess(Map<String, List<String>> sortedFriends) {
                        // The first result creates the adapter and attaches it to listView. Any
                        // later result replaces the adapter's data instead, so listView keeps the
                        // same adapter object.
                        if (afAdapter == null) {
                            afAdapter = new AFAdapter(getApplicationContext(), sortedFriends);
                            listView.setAdapter(afAdapter);
                        } else {
                            afAdapter.setList(sortedFriends);
                        }
                        // Called only on the success path, after the adapter holds the new map.
                        contentLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                }, userId);
                break;

            case AF_SEX:
                // Grouping by sex, with the same callback as the city case: create or refill the
                // adapter, then call contentLoaded().
                setTitle("Друзья по полу");
                AnalysisManager.getSortedBySex(new AnalysisManager.OnAnalysisListener() {
                    @Override
                    public void onSuccess(Map<String, List<String>> sortedFriends) {
                        if (afAdapter == null) {
                            afAdapter = new AFAdapter(getApplicationContext(), sortedFriends);
                            listView.setAdapter(afAdapter);
                        } else {
                            afAdapter.setList(sortedFriends);
                        }
                        contentLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                }, userId);
                break;

            case AF_AGE:
                // Grouping by age; the success callback repeats the create-or-refill adapter step
                // before contentLoaded().
                setTitle("Друзья по возрасту");
                AnalysisManager.getSortedByAge(new AnalysisManager.OnAnalysisListener() {
                    @Override
                    public void onSuccess(Map<String, List<String>> sortedFriends) {
                        if (afAdapter == null) {
                            afAdapter = new AFAdapter(getApplicationContext(), sortedFriends);
                            listView.setAdapter(afAdapter);
                        } else {
                            afAdapter.setList(sortedFriends);
                        }
                        contentLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                }, userId);
                break;

            case AF_UNIVERSITY:
                // Grouping by university, with the same adapter handling as the cases above.
                setTitle("Друзья по вузу");
                AnalysisManager.getSortedByUniversity(new AnalysisManager.OnAnalysisListener() {
                    @Override
                    public void onSuccess(Map<String, List<String>> sortedFriends) {
                        if (afAdapter == null) {
                            afAdapter = new AFAdapter(getApplicationContext(), sortedFriends);
                            listView.setAdapter(afAdapter);
                        } else {
                            afAdapter.setList(sortedFriends);
                        }
                        contentLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                }, userId);
                break;

            case AF_FACULTY:
                // Grouping by faculty; the map from getSortedByFaculty goes to the shared
                // afAdapter field.
                setTitle("Друзья по факультету");
                AnalysisManager.getSortedByFaculty(new AnalysisManager.OnAnalysisListener() {
                    @Override
                    public void onSuccess(Map<String, List<String>> sortedFriends) {
                        if (afAdapter == null) {
                            afAdapter = new AFAdapter(getApplicationContext(), sortedFriends);
                            listView.setAdapter(afAdapter);
                        } else {
                            afAdapter.setList(sortedFriends);
                        }
                        contentLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                }, userId);
                break;

            case AF_MONTH:
                // Grouping by birth month, with the same single-adapter update.
                setTitle("Друзья по месяцу рождения");
                AnalysisManager.getSortedByMonth(new AnalysisManager.OnAnalysisListener() {
                    @Override
                    public void onSuccess(Map<String, List<String>> sortedFriends) {
                        if (afAdapter == null) {
                            afAdapter = new AFAdapter(getApplicationContext(), sortedFriends);
                            listView.setAdapter(afAdapter);
                        } else {
                            afAdapter.setList(sortedFriends);
                        }
                        contentLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                }, userId);
                break;

            case AF_ZODIAK:
                // Grouping by zodiac sign through getSortedByZodiak, again filling or creating
                // afAdapter.
                setTitle("Друзья по знаку зодиаку");
                AnalysisManager.getSortedByZodiak(new AnalysisManager.OnAnalysisListener() {
                    @Override
                    public void onSuccess(Map<String, List<String>> sortedFriends) {
                        if (afAdapter == null) {
                            afAdapter = new AFAdapter(getApplicationContext(), sortedFriends);
                            listView.setAdapter(afAdapter);
                        } else {
                            afAdapter.setList(sortedFriends);
                        }
                        contentLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                }, userId);
                break;

            case AF_RELATION:
                // Grouping by relationship status; the success path matches the other
                // AnalysisManager cases.
                setTitle("Семейное положение");
                AnalysisManager.getSortedByRelation(new AnalysisManager.OnAnalysisListener() {
                    @Override
                    public void onSuccess(Map<String, List<String>> sortedFriends) {
                        if (afAdapter == null) {
                            afAdapter = new AFAdapter(getApplicationContext(), sortedFriends);
                            listView.setAdapter(afAdapter);
                        } else {
                            afAdapter.setList(sortedFriends);
                        }
                        contentLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                }, userId);
                break;

            case AF_MAIN_LIFE:
                // Grouping by the "main in life" answer through getSortedByMainLife.
                setTitle("Главное в жизни");
                AnalysisManager.getSortedByMainLife(new AnalysisManager.OnAnalysisListener() {
                    @Override
                    public void onSuccess(Map<String, List<String>> sortedFriends) {
                        if (afAdapter == null) {
                            afAdapter = new AFAdapter(getApplicationContext(), sortedFriends);
                            listView.setAdapter(afAdapter);
                        } else {
                            afAdapter.setList(sortedFriends);
                        }
                        contentLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                }, userId);
                break;

            case AF_PEOPLE_LIFE:
                // Grouping by the "main in people" answer; note that this constant calls
                // getSortedByMainPeople.
                setTitle("Главное в людях");
                AnalysisManager.getSortedByMainPeople(new AnalysisManager.OnAnalysisListener() {
                    @Override
                    public void onSuccess(Map<String, List<String>> sortedFriends) {
                        if (afAdapter == null) {
                            afAdapter = new AFAdapter(getApplicationContext(), sortedFriends);
                            listView.setAdapter(afAdapter);
                        } else {
                            afAdapter.setList(sortedFriends);
                        }
                        contentLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                }, userId);
                break;

            case AF_SMOCKING:
                // Grouping by attitude to smoking through getSortedBySmocking, with the same
                // adapter update.
                setTitle("Отношение к курению");
                AnalysisManager.getSortedBySmocking(new AnalysisManager.OnAnalysisListener() {
                    @Override
                    public void onSuccess(Map<String, List<String>> sortedFriends) {
                        if (afAdapter == null) {
                            afAdapter = new AFAdapter(getApplicationContext(), sortedFriends);
                            listView.setAdapter(afAdapter);
                        } else {
                            afAdapter.setList(sortedFriends);
                        }
                        contentLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                }, userId);
                break;

            case AF_ALCO:
                // Grouping by attitude to alcohol; the listener shape is identical to the cases
                // above.
                setTitle("Отношение к алкоголю");
                AnalysisManager.getSortedByAlco(new AnalysisManager.OnAnalysisListener() {
                    @Override
                    public void onSuccess(Map<String, List<String>> sortedFriends) {
                        if (afAdapter == null) {
                            afAdapter = new AFAdapter(getApplicationContext(), sortedFriends);
                            listView.setAdapter(afAdapter);
                        } else {
                            afAdapter.setList(sortedFriends);
                        }
                        contentLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                }, userId);
                break;

            case AF_POLITIC:
                // Grouping by political views, feeding the result to the shared adapter.
                setTitle("Отношение к политике");
                AnalysisManager.getSortedByPolitic(new AnalysisManager.OnAnalysisListener() {
                    @Override
                    public void onSuccess(Map<String, List<String>> sortedFriends) {
                        if (afAdapter == null) {
                            afAdapter = new AFAdapter(getApplicationContext(), sortedFriends);
                            listView.setAdapter(afAdapter);
                        } else {
                            afAdapter.setList(sortedFriends);
                        }
                        contentLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                }, userId);
                break;


            case AF_RELIGION:
                // Grouping by attitude to religion, the last case backed by AnalysisManager.
                setTitle("Отношение к религии");
                AnalysisManager.getSortedByReligion(new AnalysisManager.OnAnalysisListener() {
                    @Override
                    public void onSuccess(Map<String, List<String>> sortedFriends) {
                        if (afAdapter == null) {
                            afAdapter = new AFAdapter(getApplicationContext(), sortedFriends);
                            listView.setAdapter(afAdapter);
                        } else {
                            afAdapter.setList(sortedFriends);
                        }
                        contentLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                }, userId);
                break;


            case AF_COMMON:
                setTitle("Статистика общих друзей");
                // First step of the chain: friends.get for userId with count set to 5000, so at
                // most that many friend ids are requested.
                final VKRequest vkRequest = new VKRequest("friends.get", VKParameters.from("user_id", userId, "count", 5000));
                vkRequest.setRequestListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        L.d("response = " + response);
                        try {
                            // JsonUtils.toMap turns the response object into a Map, and its items
                            // entry is taken as the list of friend ids.
                            Map<String, Object> mResponse = JsonUtils.toMap(response.json.getJSONObject("response"));
                            List<Integer> items = (List<Integer>) mResponse.get("items");
                            // Builds a comma-separated id string with a trailing comma. For
                            // example, items [11, 42] gives "11,42,", and an empty items list
                            // gives an empty string.
                            String friendIds = "";
                            for (Integer friendId : items) {
                                friendIds += (friendId + ",");
                            }

                            // friends.getMutual compares userId with every listed friend. It is
                            // built and started here, inside the first listener, because it needs
                            // the ids from the first response.
                            final VKRequest mutualRequest = new VKRequest("friends.getMutual", VKParameters.from("source_uid", userId, "target_uids", friendIds));
                            mutualRequest.setRequestListener(new VKRequest.VKRequestListener() {
                                @Override
                                public void onComplete(VKResponse response) {
                                    super.onComplete(response);
                                    L.d("response = " + response);
                                    try {
                                        // This items is a separate local of the nested listener.
                                        // Here the top-level response is read as a list of maps,
                                        // one per friend.
                                        List<Map<String, Object>> items = (List<Map<String, Object>>) JsonUtils.toMap(response.json).get("response");

                                        // Each key is a friend's id turned into a String, and its
                                        // value is that friend's common_friends list. A repeated
                                        // id overwrites the earlier entry, and HashMap keeps the
                                        // entries in no set order.
                                        Map<String, List<String>> sortedFriends = new HashMap<>();
                                        for (Map<String, Object> user : items) {
                                            sortedFriends.put(user.get("id") + "", (List<String>) user.get("common_friends"));
                                        }

                                        // Same create-or-refill adapter handling as the
                                        // AnalysisManager cases.
                                        if (afAdapter == null) {
                                            afAdapter = new AFAdapter(getApplicationContext(), sortedFriends);
                                            listView.setAdapter(afAdapter);
                                        } else {
                                            afAdapter.setList(sortedFriends);
                                        }
                                        contentLoaded();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(VKError error) {
                                    // Errors from the mutual request are only logged.
                                    L.d("error.apiError errorCode = " + error.toString());
                                }
                            });
                            mutualRequest.start();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        // Errors from friends.get are only logged, and the second request is never
                        // made.
                        L.d("error.apiError errorCode = " + error.toString());
                    }
                });
                // Starts the chain; everything after this happens inside the two listeners.
                vkRequest.start();
                break;
        }
    }
}
