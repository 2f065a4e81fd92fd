/*
 * Finds users who have blocked the current account and lists them. onCreate sets up the list and
 * its empty state, then runs the FindBlockMeUsers analysis, which is kept in the base activity's
 * am field. On success its user list goes to updateList, which fetches full profiles for those ids
 * through ServiceManager on a background thread and installs a UsersAdapter. Tapping a row opens
 * UserExtraActivity for that one user.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;
import ru.drarira.vksecrets.restutils.analytic_messages.FindBlockMeUsers;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.view.activity.base.BaseAnalyticActivity;
import ru.drarira.vksecrets.view.adapters.UsersAdapter;

public class BlockMeUsersActivity extends BaseAnalyticActivity{

    /**
     * Filled from the analysis in onSuccess and read only by updateList.
     */
    private List<Map<String,Object>> blackUsers;
    private UsersAdapter usersAdapter;
    private ListView usersLikedLV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_me_users);

        usersLikedLV = (ListView) findViewById(R.id.usersLikedLV);
        // emptyLL is shown while the list has no adapter or no rows, so it also covers a failed or
        // empty profile query.
        usersLikedLV.setEmptyView(findViewById(R.id.emptyLL));
        initProgressBar();

        ((TextView)findViewById(R.id.emptyTitleTV)).setText("Не найдено");
        ((TextView)findViewById(R.id.emptyTextTV)).setText("Людей, которые вас заблокировали не найдено.");

        usersLikedLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // UserExtraActivity gets a one-element USERS array, so the selected position is
                // always 0.
                Intent intent = new Intent(getActivity(), UserExtraActivity.class);
                intent.putExtra("userSelectPosition", 0);
                // The row's id is turned into a long by ConverterUtil.getLongFromString and back
                // into a string, the only entry of the array.
                String[] idsUsers = {"" + ConverterUtil.getLongFromString(usersAdapter.getItem(position).get("id").toString())};

                intent.putExtra("USERS", idsUsers);
                startActivity(intent);
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        display.getWidth();

        // Progress is ignored; success and errors both dismiss the progress bar.
        am = new FindBlockMeUsers();
        am.run(new OnAnalyticListener() {
            @Override
            public void onStep(String status) {

            }

            @Override
            public void onStep(Map<String, Object> photo, Integer likedUserId) {

            }

            @Override
            public void onStep(Map<String, Object> photo) {

            }

            @Override
            public void onProgress(Integer currentPosition, Integer lengthUsers) {

            }

            @Override
            public void onSuccess() {
                L.d("founded liked photo completed");
                contentLoaded();

                // getBlackUsers is read only in onSuccess, after the analysis has finished.
                blackUsers = ((FindBlockMeUsers) am).getBlackUsers();

                updateList();
            }

            @Override
            public void onError() {
                // On failure the progress bar goes away and the list stays on its empty view.
                contentLoaded();
            }
        }, "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An ad is shown on every resume, not just the first.
        showAd();
    }

    private void updateList() {
        Thread returnUsersThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds a comma-joined id list with a trailing comma. For example, ids 5 and 7
                // give "5,7,", and an empty blackUsers gives an empty string.
                String strUids = "";

                for (Map<String, Object> map : blackUsers){

                    strUids = strUids + map.get("id")+",";
                }

                // The profile query is started from this background thread. Its failure is
                // ignored, which leaves the empty view in place.
                ServiceManager.getUserVkProfile(new ServiceManager.IOnQueryList() {
                    @Override
                    public void failureQuery(RetrofitError error) {
                    }

                    @Override
                    public void successQuery(List<Map<String, Object>> response, Response httpResponse) {

                        // A new adapter replaces any earlier one each time profiles arrive.
                        usersAdapter = new UsersAdapter(getApplicationContext(), response);
                        usersLikedLV.setAdapter(usersAdapter);
                    }
                }, strUids);
            }
        });
        returnUsersThread.start();
    }
}
