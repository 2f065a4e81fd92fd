/*
 * Lists the users saved as favourites, lets rows be swiped away, and on a tap opens
 * UserExtraActivity with every listed id. Each onResume reloads the list: a background thread
 * reads every Favorite from FavoriteManager, joins their user ids and passes them to
 * ServiceManager.getUserVkProfile. On the first success its callback creates the UsersAdapter, and
 * on later ones it replaces the adapter's users. A footer that holds a PurchaseManager view is
 * added below the rows, and its counter text is refreshed on each resume.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.model.Favorite;
import ru.drarira.vksecrets.ormutils.managers.FavoriteManager;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.PurchaseManager;
import ru.drarira.vksecrets.utils.SwipeDismissListViewTouchListener;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.adapters.UsersAdapter;

public class FavotitesActivity extends BaseActivity {

	private ListView favoritesLV;
	private UsersAdapter favoritesAdapter;
	/**
	 * Built in onCreate from the footer's root layout, which always runs before the onResume call
	 * to updatePacketTV.
	 */
	private PurchaseManager purchaseManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favotites);
        initProgressBar();

		favoritesLV = (ListView) findViewById(R.id.favoritesLV);
		favoritesLV.setEmptyView(findViewById(R.id.emptyLL));
        // A null divider with zero height removes row separators.
        favoritesLV.setDivider(null);
        favoritesLV.setDividerHeight(0);

		favoritesLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), UserExtraActivity.class);
				// The tapped position indexes into the USERS array built below, which lists every
				// adapter user in the same order.
				intent.putExtra("userSelectPosition", position);
				List<String> usersId = new ArrayList<String>();
				for (Map<String, Object> user : favoritesAdapter.getUsers()) {
					// Each id is read from the user map as a string and converted through
					// ConverterUtil.getIntFromStringDouble before being stored as text.
					usersId.add(""
							+ ConverterUtil.getIntFromStringDouble(user.get("id")
									.toString()));
				}
				String[] users = usersId.toArray(new String[usersId.size()]);
				intent.putExtra("USERS", users);
				startActivity(intent);
			}
		});

		final SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(favoritesLV,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
					@Override
					public boolean canDismiss(int position) {
						// Every row may be swiped away.
						return true;
					}

					@Override
					public void onDismiss(ListView listView, int[] reverseSortedPositions) {
						for (int position : reverseSortedPositions) {
							// removeUser also deletes the tracked favourite through FavoriteManager.
							favoritesAdapter.removeUser(position);
						}
						// The adapter is notified once, after all dismissed positions have been
						// removed.
						favoritesAdapter.notifyDataSetChanged();
					}
				});
		favoritesLV.setOnTouchListener(touchListener);

        // Inflated without a parent, so its root gets explicit MATCH_PARENT layout params below.
        View view = getLayoutInflater().inflate(R.layout.layout_favorite_footer, null);

        LinearLayout rootLL = (LinearLayout) view.findViewById(R.id.rootLL);
        LinearLayout.LayoutParams rootLLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rootLL.setLayoutParams(rootLLP);

        purchaseManager = new PurchaseManager(getActivity(), rootLL);
        favoritesLV.addFooterView(view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume means favourites added or removed on other screens appear when
		// the user returns here.
		updateList();
        purchaseManager.updatePacketTV();
	}

	private void updateList() {
        // Progress is shown before the thread starts, and both callbacks below clear it.
        contentProgress();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<Favorite> favorites = FavoriteManager.getAll();
				// Joined with a trailing comma, e.g. "12,34,"; with no favourites the string stays
				// empty and is still sent.
				String userVkId = "";
				for (Favorite favorite : favorites) {
					userVkId += favorite.getUserId() + ",";
				}
				ServiceManager.getUserVkProfile(
						new ServiceManager.IOnQueryList() {
							@Override
							public void failureQuery(RetrofitError error) {
                                contentLoaded();
							}

							@Override
							public void successQuery(List<Map<String, Object>> usersFriends, Response rawResponse) {
								// The first successful load creates and attaches the adapter;
								// later loads reuse that same instance through setUsers.
								if (favoritesAdapter == null) {
									favoritesAdapter = new UsersAdapter(getApplicationContext(), usersFriends);
									favoritesLV.setAdapter(favoritesAdapter);
								} else {
									favoritesAdapter.setUsers(usersFriends);
								}
                                contentLoaded();
							}
						}, userVkId);
			}
		});
		// The database read and request setup run on this new thread, not on the thread that
		// called onResume.
		thread.start();

	}

}
