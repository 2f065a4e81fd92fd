/*
 * Shows the communities the signed-in user belongs to as a list. onCreateView inflates the layout,
 * puts the screen in its progress state and sends one groups.get request. Both the answer and a
 * failure go to showGroups, which builds a GroupsAdapter over the items and ends the progress
 * state. Tapping a row starts GroupActivity with that row's group id in the "GROUP_ID" extra.
 */
package ru.drarira.vksecrets.view.fragments.mainscreen;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.view.activity.GroupActivity;
import ru.drarira.vksecrets.view.adapters.GroupsAdapter;
import ru.drarira.vksecrets.view.fragments.BaseFragment;

/**
 * The communities the signed-in user belongs to; one opens its GroupActivity.
 */
public class MyGroupsListFragment extends BaseFragment {

    private ListView groupsLV;
    /**
     * Replaced on each showGroups call. The click listener reads ids from it; the list only has
     * rows once this adapter is set, so no tap can reach it while it is still null.
     */
    private GroupsAdapter groupsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is the BaseFragment field that initProgressBar, contentProgress and
        // contentLoaded work on, so it must be assigned before those calls.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_groups, container, false);
        groupsLV = (ListView) rootView.findViewById(R.id.groupsLV);
        // emptyTV shows whenever the adapter has no rows, which covers a user with no groups, a
        // failed request and a failed parse.
        groupsLV.setEmptyView(rootView.findViewById(R.id.emptyTV));
        initProgressBar();

        groupsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), GroupActivity.class);
                intent.putExtra("GROUP_ID", groupsAdapter.getGroupId(position));
                startActivity(intent);
            }
        });

        contentProgress();
        // With extended=1 VK returns full community objects rather than bare ids, and fields adds
        // members_count to each. count caps the list at 1000 communities.
        VKRequest request = new VKRequest("groups.get", VKParameters.from("extended", 1, "fields", "members_count", "count", 1000));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                List<Map<String, Object>> groups = new ArrayList<>();
                try {
                    // The cast takes the "items" list of the answer's "response" object. If
                    // parsing throws, groups stays the empty list created above, and the empty
                    // view appears.
                    groups = (List<Map<String, Object>>) JsonUtils.jsonToMap(response.json.getJSONObject("response")).get("items");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showGroups(groups);
            }

            @Override
            public void onError(VKError error) {
                L.d("groups.get error = " + error);
                // An error also goes through showGroups, with an empty list, so the progress state
                // still ends.
                showGroups(new ArrayList<Map<String, Object>>());
            }
        });
        request.start();
        return rootView;
    }

    private void showGroups(List<Map<String, Object>> groups) {
        // The answer can arrive after the fragment has left its activity. getActivity() is then
        // null, and there is no context to build the adapter with.
        if (getActivity() == null) return;
        groupsAdapter = new GroupsAdapter(getActivity(), groups);
        groupsLV.setAdapter(groupsAdapter);
        contentLoaded();
    }
}
