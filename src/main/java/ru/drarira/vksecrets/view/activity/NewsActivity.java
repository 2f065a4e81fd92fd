/*
 * Requests up to 100 posts from the current user's VK news feed with newsfeed.get, excluding
 * banned sources, and shows them in a list. The "response" object of the reply is turned into a
 * map and given to PostsAdapter whole. JSON errors are only printed and API errors only logged, so
 * in either case the list stays empty.
 */
package ru.drarira.vksecrets.view.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Map;

import org.json.JSONException;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.adapters.PostsAdapter;

public class NewsActivity extends BaseActivity {

    private ListView postsLV;
    private PostsAdapter postsAdapter;
    private String userId;

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posts);

        postsLV = (ListView) findViewById(R.id.postsLV);

        // The filters value "post" limits the feed to wall posts, and a return_banned of 0 leaves
        // out sources the user has hidden.
        final VKRequest vkRequest = new VKRequest("newsfeed.get", VKParameters.from("filters", "post", "count", 100, "return_banned", 0));
        vkRequest.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                try {
                    final Map<String, Object> responseObject = JsonUtils.jsonToMap(response.json.getJSONObject("response"));

                    // The first reply creates the adapter; any later reply is appended through
                    // addPosts.
                    if(postsAdapter==null){
                        postsAdapter = new PostsAdapter(getActivity(), responseObject, true);
                        postsLV.setAdapter(postsAdapter);
                    }else{
                        postsAdapter.addPosts(responseObject);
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
        vkRequest.start();
    }
}
