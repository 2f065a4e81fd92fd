/*
 * Loads the signed-in user's friends once, when the view is made, with the fields the rows need,
 * and keeps them in friends. filter builds the shown list from friends and filterName, and
 * showFriends puts it into a UsersAdapter made on its first call. A tap passes the ids of all
 * shown rows with the tapped position to UserExtraActivity. A failed load shows the empty view.
 */
package ru.drarira.vksecrets.view.fragments.mainscreen;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.view.activity.UserExtraActivity;
import ru.drarira.vksecrets.view.adapters.UsersAdapter;
import ru.drarira.vksecrets.view.fragments.BaseFragment;

/**
 * The signed-in user's friends, filtered by name with filterByName; a friend opens the profile
 * pager over the friends shown.
 */
public class FriendsFragment extends BaseFragment {

    /**
     * Fields asked for each friend, on top of the names; the rows draw avatar, city, age and
     * online mark from them.
     */
    private static final String FIELDS = "photo_50,city,bdate,online,domain";

    private ListView friendsLV;
    private UsersAdapter usersAdapter;
    private List<Map<String, Object>> friends;
    private String filterName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_friends, container, false);
        friendsLV = (ListView) rootView.findViewById(R.id.friendsLV);
        friendsLV.setEmptyView(rootView.findViewById(R.id.emptyTV));
        initProgressBar();

        friendsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ids in the order shown, so the position points at the tapped friend within the
                // filtered list.
                String[] ids = new String[usersAdapter.getCount()];
                for (int i = 0; i < ids.length; i++) ids[i] = usersAdapter.getUserId(i);
                Intent intent = new Intent(getActivity(), UserExtraActivity.class);
                intent.putExtra("userSelectPosition", position);
                intent.putExtra("USERS", ids);
                startActivity(intent);
            }
        });

        // The progress view stays until either callback below runs.
        contentProgress();
        ServiceManager.getFriendsCustomFields(new ServiceManager.IOnGetFriends() {
            @Override
            public void successQuery(List<Map<String, Object>> list, Integer count, Response response) {
                L.d("friends count = " + count);
                friends = list;
                showFriends();
            }

            @Override
            public void failureQuery(RetrofitError error) {
                L.d("friends error = " + error);
                // An empty list on failure replaces the progress view with the empty view.
                friends = new ArrayList<>();
                showFriends();
            }
        }, AppPreferences.getVkId(getActivity()), FIELDS);
        return rootView;
    }

    /**
     * Keeps the friends whose first or last name contains the text (any case); an empty text
     * shows all.
     */
    public void filterByName(String name) {
        filterName = name == null ? "" : name;
        // Before the friends arrive the adapter is null; the text is kept and applied by
        // showFriends when they come.
        if (usersAdapter != null) usersAdapter.setUsers(filter());
    }

    private List<Map<String, Object>> filter() {
        // A fresh list every time, so the adapter never holds the friends list itself.
        if (filterName.isEmpty()) return new ArrayList<>(friends);
        String text = filterName.toLowerCase();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> friend : friends) {
            // First and last name are joined with a space, so "анна пет" matches "Анна Петрова";
            // both sides are lower-cased with the default locale.
            if ((friend.get("first_name") + " " + friend.get("last_name")).toLowerCase().contains(text)) found.add(friend);
        }
        return found;
    }

    private void showFriends() {
        // A detached fragment skips showing; the answer can come after the page is gone.
        if (getActivity() == null) return;
        if (usersAdapter == null) {
            usersAdapter = new UsersAdapter(getActivity(), filter());
            friendsLV.setAdapter(usersAdapter);
        } else {
            usersAdapter.setUsers(filter());
        }
        contentLoaded();
    }
}
