/*
 * Main screen that lists users found by a shared search and lets the user filter them, search them
 * and act from a side drawer. onCreate builds the list, the sliding filter panel with its dimming
 * overlay and the drawer, then starts a first search. SearchCache does the loading; the OnSearch
 * callbacks installed in onResume switch between the progress view and the list and fill the
 * adapter. filterHeight and isFiltersExpand are shared by the header, the filter button and the
 * panel's done callback, and all three must agree on them. The drawer also opens dialogs that
 * clear the user's likes or posts with a progress bar.
 */
package ru.drarira.vksecrets.view.activity;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.UILApplication;
import ru.drarira.vksecrets.controller.SearchCache;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;
import ru.drarira.vksecrets.restutils.clear.ClearLikesManager;
import ru.drarira.vksecrets.restutils.clear.ClearPostsManager;
import ru.drarira.vksecrets.services.CheckChangeStatusService;
import ru.drarira.vksecrets.utils.CheckToGooglePlay;
import ru.drarira.vksecrets.utils.ExternalStorageManager;
import ru.drarira.vksecrets.utils.PurchaseManager;
import ru.drarira.vksecrets.utils.TimerSearchBreaker;
import ru.drarira.vksecrets.utils.view.SlidingMenu;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.adapters.UsersAdapter;
import ru.drarira.vksecrets.view.custom.FiltersLayout;

/**
 * Activity behind the main user list; every view field below is filled in onCreate or
 * initProgressBar before any listener can use it.
 */
public class MainActivityReserve extends BaseActivity {

    /**
     * Created lazily by the first search result or failure, so code that touches it checks for
     * null first.
     */
    private UsersAdapter usersAdapter;
    private ListView usersLV;
    private EditText searchET;
    /**
     * Menu handed over by onCreateOptionsMenu; setSearchActionBarMenu adds its search item to it,
     * so it must not run before the menu exists.
     */
    private Menu menu;
    private MenuItem searchMI;
    private SearchView searchView;
    private RelativeLayout header;
    private RelativeLayout progressBarRL;
    private LinearLayout contentLL;

    /**
     * Not read or written anywhere in this class.
     */
    private HashMap<String, String> parametersQuery = new HashMap<>();

    //  FILTER
    private FiltersLayout filtersLayout;
    private SearchCache searchCache;
    /**
     * Distance in pixels the filter panel is moved up to hide it, taken from progressBarRL's
     * height each time the panel moves so it tracks the current layout.
     */
    private int filterHeight;
    /**
     * Cleared by downloadAddUsers and set again when a search completes.
     */
    private boolean isAddDownloadUsers = true;
    /**
     * True while the filter panel is slid down into view; the header tap uses it to choose between
     * opening and closing.
     */
    private boolean isFiltersExpand = false;

    private SlidingMenu slidingMenu;
    private PurchaseManager purchaseManager;

    private boolean canShowAd = true;

    /**
     * Listens for the local push broadcast and refreshes the drawer's profile block; it is
     * registered in onCreate and unregistered in onDestroy, so it cannot fire after the activity
     * is gone.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // slidingMenu is created by initDrawer before this receiver is registered, so it is
            // never null here.
            slidingMenu.updateProfile();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or those calls would return null.
        setContentView(R.layout.activity_main);
        purchaseManager = new PurchaseManager(getActivity());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Background status history polling is started only when the user has turned it on in
        // settings.
        if(AppPreferences.Settings.isHistoryParseEnable(getApplicationContext()))
            getActivity().startService(new Intent(getActivity(), CheckChangeStatusService.class));

        new CheckToGooglePlay(getActivity());


        checkSubscribeGroup();
        // The first launch date is written only when the app's files are not yet on external
        // storage, so later launches keep the original date.
        if (!ExternalStorageManager.existVkSecretsFiles())
            ExternalStorageManager.writeDateFirtsLaunch();

        AppPreferences.setLaunch(getApplicationContext());

        // The drawer is built before the receiver is registered, because the receiver and onResume
        // both call slidingMenu.
        initDrawer();

        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(Define.RECEIVE_PUSH));

        //  ANDROID SETTINGS
        usersLV = (ListView) findViewById(R.id.usersLV);
        // While the adapter is empty or absent, ListView shows emptyLL instead of the list.
        usersLV.setEmptyView(findViewById(R.id.emptyLL));
        usersLV.setDivider(null);
        usersLV.setDividerHeight(0);

        // Must run before the filter listeners and search callbacks, which read progressBarRL and
        // contentLL.
        initProgressBar();


        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivityReserve.this, UserActivity.class);
                // The clicked row index is passed on so UserActivity can pick the same entry from
                // the shown list.
                intent.putExtra("userSelectPosition", position);
                startActivity(intent);
            }
        });

        //  FILTER SETTINGS
        View headerLL = getLayoutInflater().inflate(R.layout.layout_main_header, null);
        // Arrow on the header that points down while the panel is closed and up while it is open.
        final ImageView arrowIV = (ImageView) headerLL.findViewById(R.id.arrowIV);

        final LinearLayout blackLL = (LinearLayout) findViewById(R.id.blackLL);

        // A 0 to 0 alpha run with fillAfter keeps the dimming overlay fully transparent from the
        // start, so it does not cover the list until the panel opens.
        AlphaAnimation blackAnimation = new AlphaAnimation(0.0f, 0.0f);
        blackAnimation.setDuration(1000);
        blackAnimation.setStartOffset(0);
        blackAnimation.setFillAfter(true);
        blackLL.startAnimation(blackAnimation);

        // The filter button only ever opens the panel; closing is done by the header tap or a
        // finished search.
        Button filterBTN = (Button) findViewById(R.id.filterBTN);

        filterBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // initFilters leaves the panel GONE, so it is made visible here as on a header tap.
                filtersLayout.setVisibility(View.VISIBLE);

                // Measured at click time rather than stored once, so the height is current after
                // rotation or layout changes.
                filterHeight = progressBarRL.getHeight();

                filtersLayout.setScrollDown();
                // Translating to 0 places the panel at its natural position, which is the fully
                // open state; the closed state is -filterHeight, i.e. shifted up by its whole
                // height.
                ObjectAnimator filtersAnimation = ObjectAnimator.ofFloat(filtersLayout, "translationY", 0);
                isFiltersExpand = true;
                arrowIV.setImageResource(R.drawable.ic_expand_less_white_24dp);

                // The overlay fades in to half opacity over the same second as the slide, dimming
                // the list behind the open panel.
                AlphaAnimation blackAnimation = new AlphaAnimation(0.0f, 0.5f);
                blackAnimation.setStartOffset(0);
                blackAnimation.setFillAfter(true);
                blackAnimation.setDuration(1000);
                blackLL.startAnimation(blackAnimation);

                filtersAnimation.setDuration(1000);
                filtersAnimation.start();
                // Hides any soft keyboard the panel's fields may have opened.
                filtersLayout.hideKeyboard();
            }
        });

        // Tapping the header toggles the panel: open to closed or closed to open, with arrow and
        // overlay following.
        headerLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel starts GONE (see initFilters), so the header tap (like the filter
                // button) makes it visible before it slides.
                filtersLayout.setVisibility(View.VISIBLE);
                filterHeight = progressBarRL.getHeight();

                filtersLayout.setScrollDown();
                ObjectAnimator filtersAnimation;
                AlphaAnimation blackAnimation;
                // Example: with progressBarRL 800 px tall and the panel open, it slides from 0 to
                // -800 and the overlay fades from 0.5 to 0; a second tap reverses both.
                if (isFiltersExpand) {
                    filtersAnimation = ObjectAnimator.ofFloat(filtersLayout, "translationY", -filterHeight);
                    isFiltersExpand = false;
                    arrowIV.setImageResource(R.drawable.ic_expand_more_white_24dp);
                    blackAnimation = new AlphaAnimation(0.5f, 0.0f);
                } else {
                    filtersAnimation = ObjectAnimator.ofFloat(filtersLayout, "translationY", 0);
                    isFiltersExpand = true;
                    arrowIV.setImageResource(R.drawable.ic_expand_less_white_24dp);
                    blackAnimation = new AlphaAnimation(0.0f, 0.5f);
                }
                blackAnimation.setStartOffset(0);
                blackAnimation.setFillAfter(true);
                blackAnimation.setDuration(1000);
                blackLL.startAnimation(blackAnimation);

                filtersAnimation.setDuration(1000);
                filtersAnimation.start();
                filtersLayout.hideKeyboard();
            }
        });

        // filtersLayout is created only now, after the click listeners above; those listeners read
        // it only when a tap happens, by which time it is set.
        header = (RelativeLayout) findViewById(R.id.header);
        filtersLayout = new FiltersLayout(MainActivityReserve.this);


        // When the panel reports a finished search it closes itself the same way a header tap
        // closes an open panel, so isFiltersExpand stays in step with what is shown.
        filtersLayout.setSearchDoneListener(new FiltersLayout.FilterListener() {
            @Override
            public void onSearchDone() {
                filterHeight = progressBarRL.getHeight();

                ObjectAnimator filtersAnimation = ObjectAnimator.ofFloat(filtersLayout, "translationY", -filterHeight);
                isFiltersExpand = false;
                filtersAnimation.setDuration(1000);
                filtersAnimation.start();

                AlphaAnimation blackAnimation = new AlphaAnimation(0.5f, 0.0f);
                blackAnimation.setStartOffset(0);
                blackAnimation.setFillAfter(true);
                blackAnimation.setDuration(1000);
                arrowIV.setImageResource(R.drawable.ic_expand_more_white_24dp);
                blackLL.startAnimation(blackAnimation);
                filtersLayout.hideKeyboard();
            }

            @Override
            public void onSearchCancel() {

            }
        });
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerLL.setLayoutParams(lp);

        //  LAST
        header.addView(filtersLayout);
        header.addView(headerLL);

        // Loads more users when the list is scrolled close to its end, giving infinite paging.
        usersLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first visible row 20 and 10 rows on screen gives 31; with 45 rows in
                // total, 31 + 15 = 46 exceeds 45, so another page is requested.
                int loadedItems = (firstVisibleItem + 1 + visibleItemCount);
                // No paging request is made before the first result has created the adapter.
                if (loadedItems + 15 > totalItemCount && usersAdapter != null) {
                    downloadAddUsers();
                }
            }
        });

        // The first search starts right away; the progress view stays up until an OnSearch
        // callback from onResume calls contentLoaded.
        downloadNewUsers();

        //  FILTERS
        initFilters();

}

    /**
     * Hides the panel and, once it has been laid out, moves it up by progressBarRL's height so
     * that later reveals slide down from out of sight.
     */
    private void initFilters() {
        filtersLayout.setVisibility(View.GONE);
        // post defers the work until after layout, when progressBarRL reports a real height
        // instead of 0.
        filtersLayout.post(new Runnable() {
            public void run() {
                int realWidth = progressBarRL.getWidth();
                filterHeight = progressBarRL.getHeight();
                ObjectAnimator filtersAnimation = ObjectAnimator.ofFloat(filtersLayout, "translationY", -filterHeight);
                // A 1 ms animation places the panel at its hidden offset almost at once, without a
                // visible slide.
                filtersAnimation.setDuration(1);
                filtersAnimation.start();
                // The panel gets full width and its own content height inside the header layout.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                filtersLayout.setLayoutParams(lp);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only when the unlimited purchase is absent.
        if (canShowAd && !AppPreferences.PurchasePreferences.getWithoutLimit(getApplicationContext())) {
        }

        // Users without the unlimited purchase get PurchaseManager's post check on every resume.
        if (!AppPreferences.PurchasePreferences.getWithoutLimit(getApplicationContext()))
            PurchaseManager.checkPostInPage(getActivity());


        canShowAd = true;

        slidingMenu.updateProfile();

        // Reloads the filter panel's values so changes made on other screens show up here.
        filtersLayout.loadValues();

        // The OnSearch listener is a static setting on SearchCache and is installed again on each
        // resume; a later call replaces the earlier one.
        SearchCache.setOnSearch(new SearchCache.OnSearch() {
            @Override
            public void onSearchStart() {
                contentProgress();
            }

            // On failure the list is emptied rather than left with stale rows, and the progress
            // view is replaced by the content.
            @Override
            public void onSearchFailure() {
                L.d("failure123");
                // The view work is posted to the UI thread, so this callback may be reached from a
                // background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (usersAdapter == null) {
                            usersAdapter = new UsersAdapter(getApplicationContext(), new ArrayList<Map<String, Object>>());
                            usersLV.setAdapter(usersAdapter);
                        } else
                            usersAdapter.setUsers(new ArrayList<Map<String, Object>>());
                        contentLoaded();
                    }
                });
            }

            @Override
            public void onSearchComplete(List<Map<String, Object>> users) {
                contentLoaded();
                if (usersAdapter == null) {
                    usersAdapter = new UsersAdapter(getApplicationContext(), new ArrayList<Map<String, Object>>(users));
                    usersLV.setAdapter(usersAdapter);
                } else {
                    L.d("users.size()  = " + users.size() + " usersAdapter.getItems().size() = " + usersAdapter.getUsers().size());
                    // When SearchCache.lastSearch is 0 the result replaces the list outright;
                    // otherwise it is a paging result and replaces the list only if it has more
                    // users than are shown, so a shorter or equal list is ignored.
                    if (SearchCache.lastSearch == 0) {
                        usersAdapter.setUsers(new ArrayList<Map<String, Object>>(users));
                        isAddDownloadUsers = true;
                    } else {
                        isAddDownloadUsers = true;
                        if (users.size() > usersAdapter.getUsers().size())
                            usersAdapter.setUsers(new ArrayList<Map<String, Object>>(users));
                    }
                }
            }
        });
    }

    /**
     * Shows the progress view before asking SearchCache for a fresh result list; the search box
     * and the initial load both come through here.
     */
    private void downloadNewUsers() {
        contentProgress();
        SearchCache.downloadNewUsers();
    }

    /**
     * Asks SearchCache for the next page each time the scroll listener calls it.
     */
    private void downloadAddUsers() {
        SearchCache.downloadAddUsers();
        if (isAddDownloadUsers) {
            isAddDownloadUsers = false;
        }
    }

    /**
     * Builds the side drawer and routes each menu action to a screen or dialog.
     */
    private void initDrawer() {
        ListView leftDrawer = (ListView) findViewById(R.id.leftDrawer);
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        slidingMenu = new SlidingMenu(MainActivityReserve.this,
                new SlidingMenu.ISlidingMenu() {
                    @Override
                    public void onSearchClick() {


                    }

                    @Override
                    public void onFavoritesClick() {

                    }

                    @Override
                    public void onNewsFeedClick() {
                        Intent intent = new Intent(getActivity(), NewsActivity.class);
                        getActivity().startActivity(intent);
                    }

                    @Override
                    public void onHistoryClick() {
                        // History opens only when isBuyApp allows it; otherwise isBuyApp has
                        // already shown the purchase dialog.
                        if (isBuyApp()) {
                            Intent intent = new Intent(getActivity(), HistoryActivity.class);
                            getActivity().startActivity(intent);
                        }
                    }

                    @Override
                    public void onFriendsClick() {
                        Intent intent = new Intent(getActivity(), FriendsWithTabsActivity.class);
                        getActivity().startActivity(intent);
                    }

                    @Override
                    public void onGroupsClick() {
                    }

                    @Override
                    public void onDopFunctClick() {
                        Intent intent = new Intent(getActivity(), BlockMeUsersActivity.class);
                        getActivity().startActivity(intent);


                    }

                    @Override
                    public void onSettingsClick() {
                        Intent intent = new Intent(getActivity(), SettingsActivity.class);
                        getActivity().startActivity(intent);
                    }

                    @Override
                    public void onPurchaseClick() {
                        Intent intent = new Intent(getActivity(), PurchaseActivity.class);
                        getActivity().startActivity(intent);
                    }

                    @Override
                    public void onMessagesClick() {
                        Intent intent = new Intent(getActivity(), ChatsActivity.class);
                        getActivity().startActivity(intent);
                    }

                    @Override
                    public void onSupportClick() {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/club"));
                        getActivity().startActivity(intent);
                    }

                    @Override
                    public void onBlockListClick() {
                        Intent intent = new Intent(getActivity(), BlockMeUsersActivity.class);
                        getActivity().startActivity(intent);
                    }

                    @Override
                    public void onProfileClick(List<Map<String, Object>> users) {
                        Intent intent = new Intent(getActivity(), UserExtraActivity.class);
                        intent.putExtra("userSelectPosition", 0);
                        String[] stringArray = new String[]{AppPreferences.getVkId(getApplicationContext())};
                        intent.putExtra("USERS", stringArray);
                        startActivity(intent);
                    }

                    @Override
                    public void onDrawerToggle(boolean isOpen) {
                        // Hides the filter panel's keyboard when the drawer toggle reports true.
                        if (isOpen) {
                            L.d("dkfnkd close");
                            filtersLayout.hideKeyboard();
                        }
                    }

                    @Override
                    public void onClearLikesClick() {
                        showDialogClearLikes();
                    }

                    @Override
                    public void onClearPostsClick() {
                        showDialogClearPosts();
                    }

                    @Override
                    public void onClearOutRequestsClick() {

                    }
                }, leftDrawer, mDrawerLayout);
    }

    /**
     * Gives the drawer toggle the first chance at the item so the home button opens and closes the
     * drawer; every other item also returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (slidingMenu.getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }
        //  CLICK ON MENU
        switch (item.getItemId()) {

        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        return true;
    }

    /**
     * Puts a SearchView into the action bar, prefilled with the saved search text; it needs menu
     * to be set by onCreateOptionsMenu first.
     */
    private void setSearchActionBarMenu() {
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        ImageView closeBTN = ((ImageView) searchView.findViewById(R.id.search_close_btn));
        closeBTN.setImageResource(R.drawable.ic_close_white_24dp);

        searchView.setQueryHint("Поиск");

        String searchText = AppPreferences.FilterPreferences.getSearchText(getApplicationContext());
        // The saved query is set with submit true, so the query listener sees it at once.
        searchView.setQuery(searchText, true);

        searchET = (EditText) searchView.findViewById(R.id.search_src_text);
        searchET.setHintTextColor(0x99FFFFFF);
        searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.text_field);

        hideKeyboard(searchView);
        // Clears TextView's private cursor drawable field by reflection; any exception is
        // swallowed so the rest of the search setup still runs if the field is absent.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchET, 0); //This sets the cursor resource ID to 0
        } catch (Exception e) {
        }
        // Item id 0 with order 1 holds the SearchView as its action view and collapses into an
        // icon.
        MenuItem searchMITemp = menu.add(0, 0, 1, "Search").setIcon(R.drawable.ic_search_white_24dp).setActionView(searchView);
        searchMITemp.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Every text change goes to tsBreaker; when it calls searchUpdate, the query is stored in
        // preferences and a new search starts from the top.
        final TimerSearchBreaker tsBreaker = new TimerSearchBreaker(MainActivityReserve.this, new TimerSearchBreaker.ISearchTask() {

            @Override
            public void searchUpdate(String query) {
                L.d("searchUpdate query = " + query);

                AppPreferences.FilterPreferences.setSearchText(getApplicationContext(), query);
                downloadNewUsers();
            }
        });
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    private Timer timer;

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        L.d("onQueryTextChange newText = " + newText);
                            tsBreaker.run(newText);
                            return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        hideKeyboard(searchView);
                        return false;
                    }
                }
        );
        // getItem(0) finds the search item only while it is the first item in the menu.
        searchMI = menu.getItem(0);
        android.support.v4.view.MenuItemCompat.setShowAsAction(searchMI, android.support.v4.view.MenuItemCompat.SHOW_AS_ACTION_ALWAYS
                | android.support.v4.view.MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // On expand the stored search text is written back into the field without submitting, so
        // reopening the search does not trigger a new load.
        MenuItemCompat.setOnActionExpandListener(searchMI, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                L.d("onMenuItemActionExpand = " + AppPreferences.FilterPreferences.getSearchText(getApplicationContext()));
                searchView.onActionViewExpanded();
                searchView.setQuery(AppPreferences.FilterPreferences.getSearchText(getApplicationContext()), false);

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                L.d("onMenuItemActionCollapse");
                return true;
            }

        });
    }


    /**
     * Hides the soft keyboard tied to the search view's window and turns on the action bar's
     * indeterminate progress indicator.
     */
    private void hideKeyboard(SearchView searchView) {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        setSupportProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // searchMI exists only after setSearchActionBarMenu has run, hence the null check; the
        // search and drawer are closed when the screen leaves the foreground.
        if(searchMI != null)
            searchMI.collapseActionView();
        slidingMenu.closeMenu();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after onPostCreate lets the drawer icon match a drawer state restored from
        // savedInstanceState.
        slidingMenu.getDrawerToggle().syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is told of configuration changes so its icon stays correct after rotation.
        slidingMenu.getDrawerToggle().onConfigurationChanged(newConfig);
    }

    /**
     * Finds the two views that contentLoaded and contentProgress swap between; it must run before
     * either of them.
     */
    @Override
    protected void initProgressBar() {
        progressBarRL = (RelativeLayout) findViewById(R.id.progressBarRL);
        contentLL = (LinearLayout) findViewById(R.id.contentLL);
    }

    /**
     * Shows the list area and hides the progress view; contentProgress does the reverse, so only
     * one of the two is visible.
     */
    @Override
    protected void contentLoaded() {
        L.d("contentLoaded()");
        progressBarRL.setVisibility(View.GONE);
        contentLL.setVisibility(View.VISIBLE);
    }

    @Override
    protected void contentProgress() {
        L.d("contentProgress()");
        progressBarRL.setVisibility(View.VISIBLE);
        contentLL.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * Returns true when history may open: with the unlimited purchase, with isAddPost set, or when
     * ExternalStorageManager.isDemoVersionCheckWeek is true. Otherwise it logs an analytics event,
     * shows the purchase dialog and returns false.
     */
    private boolean isBuyApp() {
        if (!AppPreferences.PurchasePreferences.getWithoutLimit(getActivity()) && !AppPreferences.PurchasePreferences.isAddPost(getActivity()) && !ExternalStorageManager.isDemoVersionCheckWeek()) {
            ((UILApplication) getActivity().getApplication()).sendEvent("history", "visibleAlertPurchase", null, null);
            final View content = getActivity().getLayoutInflater().inflate(R.layout.layout_alert_purchase, null);

            LinearLayout rootLL = (LinearLayout) content.findViewById(R.id.rootLL);
            purchaseManager.setPurchaseLayout(rootLL);

            // autoDismiss is off, so the dialog closes only through the cancel handler, which also
            // stops PurchaseManager's countdown.
            new MaterialDialog.Builder(getActivity())
                    .customView(content, false)
                    .negativeText("ОТМЕНА")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog mMaterialDialog, @NonNull DialogAction which) {
                            mMaterialDialog.dismiss();
                            purchaseManager.stopCountDown();
                        }
                    }).autoDismiss(false)
                    .show();
            return false;
        }
        return true;

    }

    /**
     * Set once clearing likes has started in the open dialog: pressing OK again only closes it.
     */
    private boolean isRunClearLikes = false;

    /**
     * Shows a dialog that clears the user's likes after OK; the first OK starts ClearLikesManager,
     * later presses only close the dialog, and cancel closes it and asks the manager to stop.
     */
    private void showDialogClearLikes() {
        // Reset on every opening so a new dialog starts ready to run, even after an earlier run.
        isRunClearLikes = false;
        final View content = getActivity().getLayoutInflater().inflate(R.layout.layout_alert_clear, null);
        LinearLayout progressBar = (LinearLayout) content.findViewById(R.id.progressBar);
        TextView statePercentTV = (TextView) content.findViewById(R.id.statePercentTV);
        // A new manager per dialog, so Cancel stops only the run this dialog started.
        final ClearLikesManager clearLikesManager = new ClearLikesManager();
        TextView descriptionTV = (TextView) content.findViewById(R.id.descriptionTV);


        // The progress bar and percent text stay hidden until the first progress report.
        progressBar.setVisibility(View.GONE);
        statePercentTV.setVisibility(View.GONE);

        new MaterialDialog.Builder(getActivity())
                .customView(content, false)
                .negativeText("ОТМЕНА")
                .positiveText("ОК")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog mMaterialDialog, @NonNull DialogAction which) {
                        mMaterialDialog.dismiss();
                        clearLikesManager.setStop(true);
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog mMaterialDialog, @NonNull DialogAction which) {
                        if (isRunClearLikes)
                            mMaterialDialog.dismiss();
                        else {
                            isRunClearLikes = true;
                            // The text's width at the moment OK is pressed is used as the full
                            // width of the progress bar.
                            final Integer widthDisplay = descriptionTV.getWidth();
                            clearLikesManager.run(new OnAnalyticListener() {
                                @Override
                                public void onSuccess() {
                                    progressBar.setVisibility(View.GONE);
                                    statePercentTV.setVisibility(View.GONE);
                                    descriptionTV.setText("Все лайки успешно очищены!");
                                }

                                @Override
                                public void onStep(String user) {

                                }

                                @Override
                                public void onStep(Map<String, Object> photo) {

                                }

                                @Override
                                public void onStep(Map<String, Object> photo, Integer id) {

                                }

                                @Override
                                public void onProgress(Integer indexUser, Integer lengthUser) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    statePercentTV.setVisibility(View.VISIBLE);
                                    // Example: indexUser 3 of lengthUser 8 gives 37.5, which
                                    // rounds to 38%; with a 600 px wide text that makes the bar
                                    // 600 * 38 / 100 = 228 px wide and 4 dp tall. If both values
                                    // are 0 the division gives NaN, Math.round returns 0 and 0% is
                                    // shown.
                                    int percent = (int) Math.round(((double) indexUser / (double) lengthUser) * 100);
                                    statePercentTV.setText(percent + "%");
                                    progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round(widthDisplay * percent / 100f), Math.round(convertDpToPixel(4, getApplicationContext()))));
                                }

                                @Override
                                public void onError() {

                                }
                            }, "");
                        }
                    }
                }).autoDismiss(false)
                .show();
    }

    /**
     * Same role as isRunClearLikes, for the posts dialog.
     */
    private boolean isRunClearPosts = false;

    /**
     * Shows the posts dialog with the same flow as showDialogClearLikes, using ClearPostsManager
     * and its own text asking for confirmation before every post on the user's page is removed.
     */
    private void showDialogClearPosts() {
        isRunClearPosts = false;
        final View content = getActivity().getLayoutInflater().inflate(R.layout.layout_alert_clear, null);
        LinearLayout progressBar = (LinearLayout) content.findViewById(R.id.progressBar);
        TextView statePercentTV = (TextView) content.findViewById(R.id.statePercentTV);
        final ClearPostsManager clearPostsManager = new ClearPostsManager();
        TextView descriptionTV = (TextView) content.findViewById(R.id.descriptionTV);
        descriptionTV.setText("Вы действительно хотите очистить все записи на своей странице?");

        progressBar.setVisibility(View.GONE);
        statePercentTV.setVisibility(View.GONE);

        // autoDismiss is off, so the dialog stays open during clearing and closes only through
        // Cancel or a second OK.
        new MaterialDialog.Builder(getActivity())
                .customView(content, false)
                .negativeText("ОТМЕНА")
                .positiveText("ОК")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog mMaterialDialog, @NonNull DialogAction which) {
                        mMaterialDialog.dismiss();
                        clearPostsManager.setStop(true);
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog mMaterialDialog, @NonNull DialogAction which) {
                        if (isRunClearPosts)
                            mMaterialDialog.dismiss();
                        else {
                            isRunClearPosts = true;
                            final Integer widthDisplay = descriptionTV.getWidth();
                            clearPostsManager.run(new OnAnalyticListener() {
                                @Override
                                public void onSuccess() {
                                    progressBar.setVisibility(View.GONE);
                                    statePercentTV.setVisibility(View.GONE);
                                    descriptionTV.setText("Все записи успешно очищены!");
                                }

                                @Override
                                public void onStep(String user) {

                                }

                                @Override
                                public void onStep(Map<String, Object> photo) {

                                }

                                @Override
                                public void onStep(Map<String, Object> photo, Integer id) {

                                }

                                @Override
                                public void onProgress(Integer indexUser, Integer lengthUser) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    statePercentTV.setVisibility(View.VISIBLE);
                                    // Same formula as the likes dialog: index over length, times
                                    // 100, rounded to a whole percent that also sets the bar
                                    // width.
                                    int percent = (int) Math.round(((double) indexUser / (double) lengthUser) * 100);
                                    statePercentTV.setText(percent + "%");
                                    progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round(widthDisplay * percent / 100f), Math.round(convertDpToPixel(4, getApplicationContext()))));
                                }

                                @Override
                                public void onError() {

                                }
                            }, "");
                        }
                    }
                }).autoDismiss(false)
                .show();

    }

}
