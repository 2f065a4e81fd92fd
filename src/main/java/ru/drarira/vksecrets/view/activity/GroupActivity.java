/*
 * Shows one VK community: a collapsing app bar with its cover image, a header row inside the posts
 * list with counts, description and buttons, and the community's wall loaded page by page.
 * onCreate reads the id from the intent, builds the header (which starts the groups.getById
 * request) and starts the first wall.get; after that the scroll listener asks for further pages.
 * The info map in `group` is shared by setData, the header buttons and the menu, and stays null
 * until the info request succeeds. Wall loading is gated by `processing`, so only one wall.get
 * runs at a time, and the flag stays set once the wall is empty, fully read or has failed.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewCompat;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.adapters.PostsAdapter;

public class GroupActivity extends BaseActivity {
    /**
     * Offset of the next wall page; it grows by count after each completed page, so requests go 0,
     * 20, 40 and so on.
     */
    private int offset = 0;
    private int count = 20;
    /**
     * Text the collapsed toolbar shows; it stays empty until the community's name arrives in
     * setData.
     */
    String title = "";
    /**
     * Intent extra key for the community id. The id is stored without a sign and prefixed with "-"
     * wherever the API needs an owner or peer id.
     */
    public static String GROUP_ID = "GROUP_ID";

    private ListView postsLV;
    private TextView countPeoplesTV;

    private MenuItem menuItemIsSubscribe;
    private TextView albumsTV;
    private TextView topicsTV;
    private TextView photosTV;
    private TextView videosTV;
    private TextView audiosTV;
    private LinearLayout countPeoplesLL;
    private LinearLayout albumsLL;
    private LinearLayout topicsLL;
    private LinearLayout photosLL;
    private LinearLayout videosLL;
    private LinearLayout audiosLL;

    private TextView titleTV;

    private Button messageBTN;
    private Button optionsBTN;

    private LinearLayout expandLL;
    private LinearLayout descriptionLL;
    private TextView descriptionTV;
    private TextView expandTV;

    /**
     * Community info converted from the first element of the groups.getById response. The
     * subscribe button and the menu handler also write into it to track membership and
     * notification state locally.
     */
    private Map<String, Object> group;

    private String groupId;

    private PostsAdapter postsAdapter;
    private ImageView parallaxIV;

    /**
     * True while a wall.get is in flight, and left true on purpose to stop further loading after
     * an empty page, a zero count or an error.
     */
    private boolean processing;

    /**
     * Latest wall.get request, kept in a field so the delayed retry in its error handler can
     * repeat it.
     */
    private VKRequest request;

    private View headerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group);
        postsLV = (ListView) findViewById(R.id.postsLV);

        groupId = getIntent().getStringExtra(GROUP_ID);

        parallaxIV = (ImageView) findViewById(R.id.parallaxIV);

        //############## info ##################
        countPeoplesTV = (TextView) findViewById(R.id.countPeoplesTV);

        albumsTV = (TextView) findViewById(R.id.albumsTV);
        topicsTV = (TextView) findViewById(R.id.topicsTV);
        photosTV = (TextView) findViewById(R.id.photosTV);
        videosTV = (TextView) findViewById(R.id.videosTV);
        audiosTV = (TextView) findViewById(R.id.audiosTV);

        countPeoplesLL = (LinearLayout) findViewById(R.id.countPeoplesLL);
        albumsLL = (LinearLayout) findViewById(R.id.albumsLL);
        topicsLL = (LinearLayout) findViewById(R.id.topicsLL);

        photosLL = (LinearLayout) findViewById(R.id.photosLL);
        videosLL = (LinearLayout) findViewById(R.id.videosLL);
        audiosLL = (LinearLayout) findViewById(R.id.audiosLL);

        titleTV = (TextView) findViewById(R.id.titleTV);
        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayoutAndroidExample);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.android_appbar_layout);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The scroll range is measured once on the first callback and cached, so later
                // changes to the bar's height are not seen.
                if (scrollRange == -1)
                    scrollRange = appBarLayout.getTotalScrollRange();
                // verticalOffset is zero or negative, so with a range of 400 an offset of -400
                // sums to 0, meaning the bar is fully collapsed and the name is shown.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbarLayout.setTitle(title);
                    isShow = true;
                } else if (isShow) {
                    // Runs only on the first offset after leaving the collapsed state, thanks to
                    // isShow, so the title is not reset on every scroll step.
                    collapsingToolbarLayout.setTitle(" ");
                    isShow = false;
                }
            }
        });

        // The header is added to the list before loadPosts can set any adapter on it.
        initHeaderWithInfo();

        loadPosts();

        postsLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads ahead of the end: with 31 rows in total (header included) and 5 visible,
                // first item 10 gives 31, which is not greater, and first item 11 gives 32, which
                // triggers a load. onScroll fires many times, and loadPosts' processing check
                // drops the extra calls.
                if (firstVisibleItem + 1 + visibleItemCount + 15 > totalItemCount) {
                    if (postsLV != null) {
                        loadPosts();
                    }
                }
            }
        });

        // Nested scrolling lets scrolling the list drive the collapsing app bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postsLV.setNestedScrollingEnabled(true);
        } else {
            ViewCompat.setNestedScrollingEnabled(postsLV, true);

        }
        setTitle("");

    }

    private void initHeaderWithInfo() {
        // Inflated without a parent and added as the list's first row, so it scrolls together with
        // the posts.
        headerView = getLayoutInflater().inflate(R.layout.layout_header_group, null);
        postsLV.addHeaderView(headerView);

        messageBTN = (Button) headerView.findViewById(R.id.messageBTN);
        optionsBTN = (Button) headerView.findViewById(R.id.optionsBTN);

        expandLL = (LinearLayout) headerView.findViewById(R.id.expandLL);
        descriptionLL = (LinearLayout) headerView.findViewById(R.id.descriptionLL);
        descriptionTV = (TextView) headerView.findViewById(R.id.descriptionTV);
        expandTV = (TextView) headerView.findViewById(R.id.expandTV);

        descriptionLL.setVisibility(View.GONE);
        expandLL.setVisibility(View.GONE);

        messageBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                try {
                    // The negative id addresses the community as the chat peer. USER_ID is always
                    // set; if the info has not arrived or a field is missing, the exception skips
                    // the name and avatar and the chat still opens.
                    intent.putExtra("USER_ID", "-" + groupId);
                    intent.putExtra("USER_NAME", group.get("name").toString());
                    intent.putExtra("USER_AVATAR", group.get("photo_50").toString());
                } catch (Exception ex) {

                }
                startActivity(intent);
            }
        });
        loadGroupInfo();

    }

    private void loadGroupInfo() {
        // Asks for one community, with the extra fields members_count, description, is_subscribed
        // and counters that setData reads.
        final VKRequest request = new VKRequest("groups.getById", VKParameters.from("group_ids", groupId, "fields", "members_count,description,is_subscribed,counters"));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse responseJson) {
                super.onComplete(responseJson);
                L.d("responseJson = " + responseJson);

                try {
                    // The response is an array; only its first element is used, and a parse
                    // failure leaves `group` as it was.
                    group = JsonUtils.jsonToMap(responseJson.json.getJSONArray("response").getJSONObject(0));
                    setData(group);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                // Only an API error with code 6 is retried, by repeating the same request after
                // 700 ms on the main thread; any other error leaves the header unfilled.
                if (error.apiError != null) {
                    // error code 6: too many requests, retry later
                    if (error.apiError.errorCode == 6) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                request.repeat();
                            }
                        }, 700);


                    }
                }
            }
        });
        request.start();
    }

    /**
     * Each key is optional: a missing key leaves the matching view with its layout default.
     */
    private void setData(final Map<String, Object> group) {
        if (group.get("name") != null) {
            titleTV.setText(group.get("name").toString());
            title = group.get("name").toString();
        }
        // photo_50 must be present for any image to load; the largest size present is used, trying
        // 200, then 100, then 50.
        if (group.get("photo_50") != null) {
            String photo;
            if (group.get("photo_200") != null) {
                photo = group.get("photo_200").toString();
            } else if (group.get("photo_100") != null) {
                photo = group.get("photo_100").toString();
            } else {
                photo = group.get("photo_50").toString();
            }
            Picasso.with(getActivity()).load(photo)
                    .placeholder(R.drawable.ic_account_box_56dp)
                    .fit()
                    .centerCrop()
                    .into(parallaxIV, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                        }
                    });
        }

        // Any exception in this block, for example counters not being a map, is swallowed and the
        // remaining fields are still filled.
        try {
            if (group.get("counters") != null) {
                Map<String, Object> counters = (Map<String, Object>) group.get("counters");
                if (counters.get("photos") != null) {
                    photosTV.setText(counters.get("photos").toString());
                }
                if (counters.get("albums") != null) {
                    albumsTV.setText(counters.get("albums").toString());
                }
                if (counters.get("topics") != null) {
                    topicsTV.setText(counters.get("topics").toString());
                }
                if (counters.get("videos") != null) {
                    videosTV.setText(counters.get("videos").toString());
                }
                if (counters.get("audios") != null) {
                    audiosTV.setText(counters.get("audios").toString());
                }
            }
        } catch (Exception ex) {

        }
        // The menu title is updated only if the menu already exists when the info arrives;
        // otherwise the item keeps the title from the menu resource.
        if (group.get("is_subscribed") != null) {
            if (menuItemIsSubscribe != null) {
                if ((int) group.get("is_subscribed") == 1) {
                    menuItemIsSubscribe.setTitle("Не уведомлять о записях");
                } else {
                    menuItemIsSubscribe.setTitle("Уведомлять о записях");
                }
            }
        }
        if (group.get("is_member") != null) {
            if ((int) group.get("is_member") == 1) {
                optionsBTN.setText("Отписаться");
            } else {
                optionsBTN.setText("Подписаться");
            }
            // The click toggles by the is_member value in the map, not by the button's text. The
            // label and the map switch at once; the join or leave request has no listener.
            optionsBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((int) group.get("is_member") == 1) {
                        VKRequest request = new VKRequest("groups.leave", VKParameters.from("group_id", groupId));
                        request.start();
                        optionsBTN.setText("Подписаться");
                        group.put("is_member", 0);
                    } else {
                        VKRequest request = new VKRequest("groups.join", VKParameters.from("group_id", groupId));
                        request.start();
                        optionsBTN.setText("Отписаться");
                        group.put("is_member", 1);
                    }
                }
            });
        }
        if (group.get("members_count") != null) {
            countPeoplesTV.setText(group.get("members_count").toString());
        }
        // Descriptions longer than 100 characters are cut: 250 characters show the first 100 plus
        // "..." with the expand row, and a tap shows all 250 and hides the row. Exactly 100
        // characters are shown whole.
        if (group.get("description") != null && !group.get("description").toString().isEmpty()) {
            descriptionLL.setVisibility(View.VISIBLE);
            if (group.get("description").toString().length() > 100) {

                descriptionTV.setText(group.get("description").toString().substring(0, 100) + "...");
                expandLL.setVisibility(View.VISIBLE);
                expandLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        descriptionTV.setText(group.get("description").toString());
                        expandLL.setVisibility(View.GONE);
                    }
                });
            } else {
                descriptionTV.setText(group.get("description").toString());
                expandLL.setVisibility(View.GONE);
            }
        } else {
            descriptionLL.setVisibility(View.GONE);
            expandLL.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing without a community id, or while an earlier page is still loading or loading
     * has stopped.
     */
    private void loadPosts() {
        if (groupId != null) {
            if (!processing) {
                processing = true;
                // The wall is read by owner id, which for a community is its id with a minus sign;
                // extended=1 is sent with the current offset and page size.
                request = new VKRequest("wall.get", VKParameters.from("owner_id", "-" + groupId, "extended", 1, "offset", offset, "count", count));
                request.setRequestListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        L.d("response.json = " + response.json);
                        // The offset moves on before parsing, so a page whose JSON fails to parse
                        // is skipped, and processing stays true, which stops further loads.
                        offset += count;
                        try {
                            Map<String, Object> responseMap = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                            // A zero total means the wall has no posts: the adapter is cleared and
                            // processing is left set so no more pages are asked for.
                            if (responseMap.get("count") != null && (int) responseMap.get("count") == 0) {
                                postsLV.setAdapter(null);
                                processing = true;
                            } else {
                                // The first page builds the adapter from the whole response map;
                                // later pages are appended to it.
                                if (postsAdapter == null) {
                                    postsAdapter = new PostsAdapter(getActivity(), responseMap, true);
                                    postsLV.setAdapter(postsAdapter);
                                } else {
                                    postsAdapter.addPosts(responseMap);
                                }
                                // An empty items list marks the end of the wall and keeps
                                // processing set; otherwise the next scroll may load again.
                                if (((List) responseMap.get("items")).isEmpty()) {
                                    processing = true;
                                } else {
                                    processing = false;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        // a failed first page still shows the header; a later one keeps the posts shown
                        if (postsAdapter == null) {
                            postsLV.setAdapter(null);
                        }
                        // After an error the flag stays set, so scrolling no longer loads; only
                        // code 6 brings a retry through the stored request.
                        processing = true;

                        if (error.apiError != null) {
                            if (error.apiError.errorCode == 6) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        request.repeat();
                                    }
                                }, 700);
                            }
                        }
                        L.d("error.apiError = " + error.apiError);
                    }
                });
                request.start();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_group, menu);
        // Kept so that setData and the pushPost handler can change the item's title.
        menuItemIsSubscribe = menu.findItem(R.id.pushPost);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.copyUrl:
                Toast.makeText(getApplicationContext(), "Ссылка скопирована в буфер обмена", Toast.LENGTH_LONG).show();
                // The link is built from the community id with the club prefix, the same way as
                // for the browser item below.
                copyToClipboard("https://vk.com/club" + groupId);
                break;
            case R.id.openBrowser:
                String url = "https://vk.com/club" + groupId;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            case R.id.pushPost:
                // nothing to switch until the community's info has come
                if (group == null) {
                    break;
                }
                VKRequest request;
                if (group.get("is_subscribed") != null && (int) group.get("is_subscribed") == 1) {
                    request = new VKRequest("wall.unsubscribe", VKParameters.from("owner_id", "-" + groupId));
                } else {
                    request = new VKRequest("wall.subscribe", VKParameters.from("owner_id", "-" + groupId));
                }
                request.setRequestListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        L.d("VKResponse response = " + response.responseString);
                        // The local flag and the title flip only after success, based on the value
                        // in the map at that moment.
                        if (group.get("is_subscribed") != null && (int) group.get("is_subscribed") == 1) {
                            group.put("is_subscribed", 0);
                            menuItemIsSubscribe.setTitle("Уведомлять о записях");
                        } else {
                            group.put("is_subscribed", 1);
                            menuItemIsSubscribe.setTitle("Не уведомлять о записях");
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        if (error.apiError != null) {
                            if (error.apiError.errorCode == 6) {
                                // This Handler uses the looper of the thread that runs onError,
                                // and the retry waits 1000 ms, unlike the 700 ms used elsewhere.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        request.repeat();
                                    }
                                }, 1000);
                            }
                        }
                        L.d("error.apiError errorCode = " + error.apiError);
                    }
                });
                request.start();
                break;
        }


        return true;
    }

    /**
     * Below API 11 the older text clipboard is used; newer versions put a plain-text ClipData on
     * the primary clip.
     */
    public void copyToClipboard(String copyText) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(copyText);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Your OTP", copyText);
            clipboard.setPrimaryClip(clip);
        }


    }
}
