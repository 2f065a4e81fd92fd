/*
 * Shows user search results from SearchCache in a list that loads more as it scrolls, under a
 * header whose filter panel slides down over the list. onCreateView builds the views, starts the
 * first download and hides the panel, and onResume then registers the SearchCache listener that
 * swaps the progress view for results. The panel moves by translationY between 0 (open) and minus
 * filterHeight (closed), while the blackLL overlay fades between alpha 0.5 and 0, and
 * isFiltersExpand records the current state. filtersLayout is created in onCreateView and must
 * exist before onResume calls loadValues.
 */
package ru.drarira.vksecrets.view.fragments.mainscreen;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.controller.SearchCache;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.view.activity.UserActivity;
import ru.drarira.vksecrets.view.adapters.UsersAdapter;
import ru.drarira.vksecrets.view.custom.FiltersLayout;
import ru.drarira.vksecrets.view.fragments.BaseFragment;

public class SearchFragment extends BaseFragment {

    private RelativeLayout       header;
    private FiltersLayout filtersLayout;
    private ListView             usersLV;
    private UsersAdapter         usersAdapter;

    /**
     * Height of the inherited progressBarRL, read again before each slide and used as the distance
     * the panel moves up to hide.
     */
    public int filterHeight;
    private boolean isFiltersExpand;
    /**
     * Set true when a search completes and cleared by downloadAddUsers.
     */
    private boolean isAddDownloadUsers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        //inflate layout
        rootView = inflater.inflate(R.layout.fragment_search, container, false);

        usersLV = (ListView) rootView.findViewById(R.id.usersLV);

        // emptyLL takes the list's place while there is no adapter or no rows.
        usersLV.setEmptyView(rootView.findViewById(R.id.emptyLL));

        usersLV.setDivider(null);
        usersLV.setDividerHeight(0);

        initProgressBar();

        // Only the row position is passed to UserActivity, not the user's data.
        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                Intent intent = new Intent(getActivity(), UserActivity.class);
                intent.putExtra("userSelectPosition", position);
                startActivity(intent);


            }
        });

        // Inflated without a parent, so its layout parameters are set by hand before it is added
        // to the header.
        final View headerLL = getActivity().getLayoutInflater().inflate(R.layout.layout_main_header, null);

        final ImageView arrowIV = (ImageView) headerLL.findViewById(R.id.arrowIV);

        final LinearLayout blackLL = (LinearLayout) rootView.findViewById(R.id.blackLL);
        // Posted so the fade runs after layout, taking the overlay to fully transparent over 700
        // ms.
        blackLL.post(new Runnable() {
            public void run() {
                blackLL.animate().alpha(0.00f).setDuration(700).setInterpolator(new DecelerateInterpolator(2));
            }
        });

        Button filterBTN = (Button) rootView.findViewById(R.id.filterBTN);
        // Unlike a header tap, the filter button only opens the panel, sliding it to translationY
        // 0 and dimming the list to half alpha.
        filterBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // initFilters leaves the panel GONE, so it is made visible here as on a header tap.
                filtersLayout.setVisibility(View.VISIBLE);

                filterHeight = progressBarRL.getHeight();

                filtersLayout.setScrollDown();
                ObjectAnimator filtersAnim;

                filtersAnim = ObjectAnimator.ofFloat(filtersLayout, "translationY", 0);
                isFiltersExpand = true;

                arrowIV.setImageResource(R.drawable.ic_expand_less_white_24dp);

                blackLL.animate().alpha(0.50f).setDuration(700).setInterpolator(new DecelerateInterpolator(2));

                filtersAnim.setDuration(700);
                filtersAnim.start();

                filtersLayout.hideKeyboard();

            }
        });


        header = (RelativeLayout) rootView.findViewById(R.id.header);

        filtersLayout = new FiltersLayout(getActivity());
        // After a search from the panel, it slides back up by filterHeight, clears the dim and
        // resets the arrow, matching the closing branch of the header toggle.
        filtersLayout.setSearchDoneListener(new FiltersLayout.FilterListener() {
            @Override
            public void onSearchDone() {

                filterHeight = progressBarRL.getHeight();

                ObjectAnimator filtersAnim = ObjectAnimator.ofFloat(filtersLayout, "translationY", -filterHeight);
                isFiltersExpand = false;

                filtersAnim.setDuration(700);
                filtersAnim.start();

                blackLL.animate().alpha(0.00f).setDuration(700).setInterpolator(new DecelerateInterpolator(2));

                arrowIV.setImageResource(R.drawable.ic_expand_more_white_24dp);

                filtersLayout.hideKeyboard();
            }

            @Override
            public void onSearchCancel() {

            }
        });

        RelativeLayout.LayoutParams filtersParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLL.setLayoutParams(filtersParams);
        // The panel is added before the header bar, so the bar is drawn on top and the panel
        // slides out from under it.
        header.addView(filtersLayout);
        header.addView(headerLL);

        headerLL.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {

               // initFilters leaves the panel GONE, so it becomes visible on the first header (or
               // filter button) tap.
               filtersLayout.setVisibility(View.VISIBLE);

               filterHeight = progressBarRL.getHeight();

               filtersLayout.setScrollDown();
               ObjectAnimator filtersAnim;

               // Toggles on isFiltersExpand: an open panel slides up by filterHeight and the dim
               // clears, while a closed one slides to 0 and dims to 0.5.
               if (isFiltersExpand) {
                   filtersAnim = ObjectAnimator.ofFloat(filtersLayout, "translationY", -filterHeight);
                   isFiltersExpand = false;

                   arrowIV.setImageResource(R.drawable.ic_expand_more_white_24dp);
                   blackLL.animate().alpha(0.00f).setDuration(700).setInterpolator(new DecelerateInterpolator(2));
               }
               else {
                   filtersAnim = ObjectAnimator.ofFloat(filtersLayout, "translationY", 0);
                   isFiltersExpand = true;
                   arrowIV.setImageResource(R.drawable.ic_expand_less_white_24dp);
                   blackLL.animate().alpha(0.50f).setDuration(700).setInterpolator(new DecelerateInterpolator(2));
               }

               filtersAnim.setDuration(700);
               filtersAnim.start();

               filtersLayout.hideKeyboard();
           }
       });


        usersLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Asks for more users when the end is within about 15 rows, e.g. first 10 with 8
                // visible gives 11+8+15 = 34 > 30 total; it fires on each scroll callback in that
                // range, and only once an adapter exists.
                if ((firstVisibleItem + 1) + visibleItemCount + 15 > totalItemCount && (usersAdapter != null)) {
                    downloadAddUsers();
                }
            }
        });

        // Starts the first search with the progress view shown.
        downloadNewUsers();

        initFilters();

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();


        filtersLayout.loadValues();

        // The listener is registered on each resume, replacing the previous one, so results reach
        // this fragment's current views. SearchCache keeps it after this fragment is gone, so a
        // search that ends then is dropped.
        SearchCache.setOnSearch(new SearchCache.OnSearch() {
            @Override
            public void onSearchStart() {
                contentProgress();
            }

            @Override
            public void onSearchFailure() {

                L.d("failure123");
                // A detached fragment has no activity to post to, so the failure is dropped.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failure shows an empty list so the empty view appears, and the adapter
                        // is created if none exists yet.
                        if (usersAdapter == null){
                            usersAdapter = new UsersAdapter(getActivity(), new ArrayList<Map<String,Object>>());
                            usersLV.setAdapter(usersAdapter);
                        }
                        else {
                            usersAdapter.setUsers(new ArrayList<Map<String,Object>>());
                        }

                        contentLoaded();
                    }
                });

            }

            @Override
            public void onSearchComplete(List<Map<String,Object>> users) {

                // Returns when detached; otherwise users is copied into a new ArrayList, so the
                // adapter holds its own list rather than SearchCache's.
                if (getActivity() == null) return;
                contentLoaded();

                if (usersAdapter == null){
                    usersAdapter = new UsersAdapter(getActivity(), new ArrayList<Map<String,Object>>(users));
                    usersLV.setAdapter(usersAdapter);
                }
                else {
                    L.d("users.size()  = " + users.size() + " usersAdapter.getItems().size() = " + usersAdapter.getUsers().size());
                    // When lastSearch is 0, the rows are replaced outright; any other value keeps
                    // the current rows unless the new list is longer, e.g. 40 shown and 60
                    // received are replaced, while 40 received leaves them.
                    if (SearchCache.lastSearch == 0) {
                        usersAdapter.setUsers(new ArrayList<Map<String,Object>>(users));
                        isAddDownloadUsers = true;
                    }
                    else {
                        isAddDownloadUsers = true;
                        if (users.size() > usersAdapter.getUsers().size()) {
                            usersAdapter.setUsers(new ArrayList<Map<String,Object>>(users));
                        }

                    }
                }
            }
        });
    }

    /**
     * Shows the progress view before asking SearchCache for a fresh result set.
     */
    private void downloadNewUsers() {
        contentProgress();

        SearchCache.downloadNewUsers();
    }

    /**
     * Requests the next page from SearchCache, then clears the flag whatever its value.
     */
    private void downloadAddUsers() {
        SearchCache.downloadAddUsers();
        if (isAddDownloadUsers) {
            isAddDownloadUsers = false;
        }
    }

    /**
     * Hides the panel, then after layout slides it up by progressBarRL's height in a 1 ms
     * animation so it starts closed, and sets it to full width with wrapped height.
     */
    private void initFilters() {
        filtersLayout.setVisibility(View.GONE);

        filtersLayout.post(new Runnable() {
            public void run() {
                int filterWidth = progressBarRL.getWidth();
                filterHeight = progressBarRL.getHeight();


                ObjectAnimator filtersAnim = ObjectAnimator.ofFloat(filtersLayout, "translationY", -filterHeight);

                filtersAnim.setDuration(1);
                filtersAnim.start();


                RelativeLayout.LayoutParams filtersParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                filtersLayout.setLayoutParams(filtersParams);

            }
        });

    }


}
