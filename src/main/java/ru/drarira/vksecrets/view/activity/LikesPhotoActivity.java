/*
 * Shows the people who liked one photo. onCreate reads the owner and photo ids from the intent and
 * calls loadLikes. loadLikes asks VK's likes.getList for the liker ids, joins them into one comma
 * string and passes it to loadUsers. loadUsers fetches the profiles through ServiceManager and
 * fills the list with a UsersAdapter. Both the success and the failure handlers end in
 * contentLoaded, so the progress view gives way to the list or its empty view.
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

import java.util.List;
import java.util.Map;

import org.json.JSONException;

import retrofit.RetrofitError;
import retrofit.client.Response;
import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.adapters.UsersAdapter;

/**
 * The users who liked a photo (OWNER_ID, ITEM_ID); a tap opens their profiles.
 */
public class LikesPhotoActivity extends BaseActivity {

    public static final String OWNER_ID = "OWNER_ID";
    public static final String ITEM_ID = "ITEM_ID";

    private ListView usersLV;
    private UsersAdapter usersAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_likes);
        setTitle("Оценили фотографию");
        // initProgressBar must follow setContentView, because it looks up, in this layout, the
        // progress and content views that contentLoaded later toggles.
        initProgressBar();

        usersLV = (ListView) findViewById(R.id.usersLV);
        usersLV.setEmptyView(findViewById(R.id.emptyLL));
        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only after loadUsers has set usersAdapter, so a click can rely on it.
                // The next screen gets the ids of all rows in row order together with the index of
                // the tapped row.
                String[] users = new String[usersAdapter.getCount()];
                for (int i = 0; i < users.length; i++) {
                    users[i] = usersAdapter.getUserId(i);
                }
                Intent intent = new Intent(getActivity(), UserExtraActivity.class);
                intent.putExtra("userSelectPosition", position);
                intent.putExtra(UserExtraActivity.USERS, users);
                startActivity(intent);
            }
        });

        loadLikes(getIntent().getStringExtra(OWNER_ID), getIntent().getStringExtra(ITEM_ID));
    }

    private void loadLikes(String ownerId, String itemId) {
        // count limits the answer to at most 1000 liker ids from this single request.
        VKRequest request = new VKRequest("likes.getList", VKParameters.from("type", "photo", "owner_id", ownerId, "item_id", itemId, "count", 1000));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    List<Object> likers = (List<Object>) JsonUtils.jsonToMap(response.json.getJSONObject("response")).get("items");
                    // A comma follows every id: items [5, 7] give "5,7,". With no likers the
                    // string stays "" and is still passed to loadUsers.
                    String ids = "";
                    for (Object liker : likers) {
                        ids += liker + ",";
                    }
                    loadUsers(ids);
                } catch (JSONException e) {
                    e.printStackTrace();
                    contentLoaded();
                }
            }

            @Override
            public void onError(VKError error) {
                L.d("error.apiError = " + error.apiError);
                contentLoaded();
            }
        });
        request.start();
    }

    private void loadUsers(String ids) {
        ServiceManager.getUserVkProfile(new ServiceManager.IOnQueryList() {
            @Override
            public void successQuery(List<Map<String, Object>> users, Response response) {
                usersAdapter = new UsersAdapter(getActivity(), users);
                usersLV.setAdapter(usersAdapter);
                contentLoaded();
            }

            @Override
            public void failureQuery(RetrofitError error) {
                L.d("likers not loaded: " + error);
                contentLoaded();
            }
        }, ids);
    }
}
