/*
 * Loads the VK news feed each time the view is created and shows it through a PostsAdapter, and
 * filterByName narrows the shown posts by text. The request asks newsfeed.get for up to 100 items
 * of type post. It turns the JSON "response" object into a map and either creates the adapter or
 * adds the posts to the existing one. Errors are only logged, leaving the list empty.
 */
package ru.drarira.vksecrets.view.fragments.mainscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.view.adapters.PostsAdapter;
import ru.drarira.vksecrets.view.fragments.BaseFragment;

public class NewsFragment extends BaseFragment {

    /**
     * Last feed answer as nested maps, as produced by JsonUtils.jsonToMap.
     */
    private Map<String, Object> responseObject;
    private ListView postsLV;
    private PostsAdapter postsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_news, container, false);
        postsLV = (ListView) rootView.findViewById(R.id.postsLV);

        VKRequest postsRequest = new VKRequest("newsfeed.get", VKParameters.from("filters", "post", "count",100, "return_banned", 0));
        postsRequest.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse vkResponse) {
                super.onComplete(vkResponse);
                if (getActivity() == null) {
                    return; // the section was left before the feed came
                }
                try {
                    // A missing "response" key throws JSONException, which is printed and leaves
                    // the list as it was.
                    responseObject = JsonUtils.jsonToMap(vkResponse.json.getJSONObject("response"));
                    if (postsAdapter == null) {
                        postsAdapter = new PostsAdapter(getActivity(), responseObject, true);
                        postsLV.setAdapter(postsAdapter);
                    }
                    else {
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

        postsRequest.start();
        return rootView;
    }

    /**
     * Must run only after the feed has loaded, because postsAdapter is created in onComplete.
     * Matching is case-insensitive on a post's own text, then on the text of the first
     * copy_history entry for reposts, so "cat" matches "Black CAT". An empty query calls
     * restartAfterSearch instead of filtering.
     */
    public void filterByName(String Text){
        if (!Text.isEmpty()) {
            List<Map<String, Object>> newPosts = new ArrayList<Map<String, Object>>();
            for(Map<String, Object> post : postsAdapter.getPosts()){
                if (post.get("text") != null && post.get("text").toString().toUpperCase().contains(Text.toUpperCase())){
                    newPosts.add(post);
                }
                else {
                    if (post.get("copy_history") != null) {
                        Map<String, Object> copyPost = (Map<String, Object>) ((List) post.get("copy_history")).get(0);
                        if (copyPost.get("text")!= null && copyPost.get("text").toString().toUpperCase().contains(Text.toUpperCase())) {
                            newPosts.add(post);
                        }
                    }
                }
            }
            // The matches go to addPosts as a list, unlike the map handed over after loading.
            postsAdapter.addPosts(newPosts);
        } else {
            postsAdapter.restartAfterSearch();
        }

    }

}
