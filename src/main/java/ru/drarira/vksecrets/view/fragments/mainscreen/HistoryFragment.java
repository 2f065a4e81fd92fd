/*
 * Lists the user's favorites with their VK profile data and opens a tabbed history screen for a
 * tapped one. On each resume, updateList compares the stored favorites snapshot with
 * FavoriteManager. Only when they differ does it show the progress view, build a comma-joined id
 * string and ask ServiceManager for the profiles. The answer fills one UsersAdapter that is reused
 * across reloads, and a null snapshot forces the next reload.
 */
package ru.drarira.vksecrets.view.fragments.mainscreen;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.UILApplication;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.model.Favorite;
import ru.drarira.vksecrets.ormutils.managers.FavoriteManager;
import ru.drarira.vksecrets.ormutils.managers.HistoryManager;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.view.activity.HistoryOneWithTabsActivity;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.adapters.UsersAdapter;
import ru.drarira.vksecrets.view.fragments.BaseFragment;

public class HistoryFragment extends BaseFragment {

    private RelativeLayout       progressBarRL;
    private ListView             historyLV;
    private LinearLayout         contentLL;
    private UsersAdapter         adapter;
    private List<Map<String, Object>> statusInfo;
    /**
     * Favorites the shown list was last requested for; null before the first request and after a
     * failed one.
     */
    private List<Favorite> favorites;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.activity_history, container, false);

        initProgressBar();

        historyLV = (ListView) rootView.findViewById(R.id.listView);

        TextView emptyDescTV ;
        emptyDescTV = (TextView) rootView.findViewById(R.id.emptyDescTV);
        emptyDescTV.setText("Здесь вы сможете просмотреть всю историю активности, " +
                "и историю изменений на странице у избранных пользоватилей");
        // emptyLL takes the list's place while there is no adapter or the adapter has no rows.
        historyLV.setEmptyView(rootView.findViewById(R.id.emptyLL));

        // Rows are drawn with no separator lines.
        historyLV.setDivider(null);
        historyLV.setDividerHeight(0);

        ((UILApplication)getActivity().getApplication()).sendEvent("historyScreen", "start", AppPreferences.getVkId(getActivity()), null);

        L.d("HistoryManager.getAll() = " + HistoryManager.getAll());

        historyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The tapped row's VK id and domain are read from the adapter by position and
                // passed as the USER_ID and USER_DOMAIN extras.
                Intent intent = new Intent(getActivity(), HistoryOneWithTabsActivity.class);
                intent.putExtra("USER_ID", (adapter.getVkId(position)));
                intent.putExtra("USER_DOMAIN", (adapter.getDomain(position)));
                startActivity(intent);

                ((UILApplication)getActivity().getApplication()).sendEvent("historyScreen", "open HistoryOne", AppPreferences.getVkId(getActivity()), null);

            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // Checks for changed favorites on every return to the screen; the host activity must be a
        // BaseActivity because of the cast used for showAd.
        super.onResume();
        updateList();
        ((BaseActivity) getActivity()).showAd();
    }

    private void updateList() {
        if (!isEqualLists()) {
            contentProgress();

            // The snapshot is stored before the request returns; a failed request drops it again,
            // so the next resume retries.
            favorites = FavoriteManager.getAll();
            // Ids get a trailing comma: favorites with ids 5 and 9 give "5,9,", and no favorites
            // give an empty string.
            String userIds = "";
            for (Favorite favorite : favorites) {
                userIds += favorite.getUserId() + ",";
            }

            ServiceManager.getUserVkProfile(new ServiceManager.IOnQueryList() {
                @Override
                public void failureQuery(RetrofitError error) {
                    favorites = null;
                    // contentLoaded runs on failure too, so the progress view is removed while the
                    // list keeps its earlier rows.
                    contentLoaded();
                }

                @Override
                public void successQuery(List<Map<String, Object>> response, Response httpResponse) {
                    // The first answer creates and attaches the adapter; later answers swap its
                    // users in place.
                    if (adapter == null) {
                        adapter = new UsersAdapter(getActivity(), response);
                        historyLV.setAdapter(adapter);
                    } else {
                        adapter.setUsers(response);
                    }

                    contentLoaded();
                }
            }, userIds);
        }
    }

    /**
     * True only when a snapshot exists and matches FavoriteManager's current favorites in size and
     * membership, using Favorite's equality through contains; order is ignored, so stored [A,B]
     * and current [B,A] are equal, while [A,B] and [A,C] are not.
     */
    private Boolean isEqualLists() {
        if (this.favorites == null) {
            return false;
        }

        List<Favorite> newFavorites = FavoriteManager.getAll();

        if (this.favorites.size() != newFavorites.size()) {
            return false;
        }

        for (Favorite favorite : newFavorites) {
            if (!this.favorites.contains(favorite)) {
                return false;
            }
        }

        return true;
    }
}
