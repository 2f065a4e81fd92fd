/*
 * Shows a list of wall posts whose ids arrive in the intent. onCreate joins the ids into one
 * comma-separated string and sends one wall.getById request. The response map is given to a
 * PostsAdapter, which is created on the first response and otherwise handed the new posts. A
 * failed request is only logged, so the list stays empty.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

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

public class PostsActivity extends BaseActivity {
    /**
     * Intent extra key for the list of post ids, each an owner id and a post id joined by an
     * underscore.
     */
    public static final String PATH_LIST = "PATH_LIST";
    private ListView postsLV;
    private PostsAdapter postsAdapter;
    private String userId;

    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posts);
        postsLV = (ListView) findViewById(R.id.postsLV);
        Intent intent = getIntent();
        userId = intent.getStringExtra(USER_ID);
        List<String> pathList = intent.getStringArrayListExtra(PATH_LIST);
        L.d("PostsActivity pathList = " + pathList);
        String ids = "";
        // For example ["1_2", "3_4"] becomes "1_2,3_4,", with a trailing comma after the last id.
        for (String path : pathList){
            ids += path + ",";
        }

        // copy_history_depth 2 and extended=1 ask for reposted content and the related profiles,
        // the same request PostActivity sends for a single post.
        VKRequest request_posts = new VKRequest("wall.getById", VKParameters.from("posts",ids,"copy_history_depth",2,"extended",1));

        request_posts.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                        Map<String, Object> res = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                        // Creates the adapter on the first response and otherwise appends to it
                        // with addPosts.
                        if (postsAdapter == null) {
                            postsAdapter = new PostsAdapter(getActivity(), res, true);
                            postsLV.setAdapter(postsAdapter);
                        }else {
                            postsAdapter.addPosts(res);
                        }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
            }
        });
        request_posts.start();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_posts_activity, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
