/*
 * Shows the comments that FindCommentsManager finds for the user whose id arrives in the USER_ID
 * extra, with a percentage label and a bar whose width tracks progress. The user's profile is
 * fetched first and handed to a new CommentsAdapter, and only then does the manager start, adding
 * each found comment through its step callback. Success, an error or a failed profile fetch all
 * hide the progress views. Tapping a comment opens a link to its wall post through an ACTION_VIEW
 * intent.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.restutils.analytic.FindCommentsManager;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.activity.base.BaseAnalyticActivity;
import ru.drarira.vksecrets.view.adapters.CommentsAdapter;

public class FindCommentsActivity extends BaseAnalyticActivity {

	public static final String USER_ID = "USER_ID";
	private String userId;
	private CommentsAdapter commentsAdapter;
	private ListView commentsLV;
	private TextView statePercentTV;
	private LinearLayout progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_comments);

		userId = getIntent().getStringExtra(USER_ID);
		commentsLV = (ListView) findViewById(R.id.commentsLV);
		commentsLV.setEmptyView(findViewById(R.id.emptyLL));
		commentsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// owner_id and post_id are read from the tapped item and joined into a wall-post
				// link, so owner 5 and post 7 give wall5_7.
				Long owner_id = ConverterUtil
						.getLongFromString(commentsAdapter.getItem(position)
								.get("owner_id").toString());
				Long post_id = ConverterUtil
						.getLongFromString(commentsAdapter.getItem(position)
								.get("post_id").toString());
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://vk.com/feed?w=wall" + owner_id + "_"
								+ post_id));
				getActivity().startActivity(i);
			}
		});
		statePercentTV = (TextView) findViewById(R.id.statePercentTV);
		progressBar = (LinearLayout) findViewById(R.id.progressBar);
		Display display = getWindowManager().getDefaultDisplay();
		// The display width in pixels is captured once and serves as the bar width at 100%.
		final int widthDisplay = display.getWidth();
		// The profile fetch must finish first, because the adapter needs the user map before
		// comments are added; if the fetch fails nothing is loaded and the progress is hidden.
		ServiceManager.getUserVkProfile(new ServiceManager.IOnQueryList() {

			@Override
			public void successQuery(List<Map<String, Object>> response,
					Response rawResponse) {
				commentsAdapter = new CommentsAdapter(getApplicationContext(),
						new ArrayList<Map<String, Object>>());
				commentsAdapter.setUser(response.get(0));
				commentsLV.setAdapter(commentsAdapter);
				// The manager is kept in the inherited am field and receives the user id given to
				// this screen.
				am = new FindCommentsManager();
				am.run(new OnAnalyticListener() {

					@Override
					public void onSuccess() {
						statePercentTV.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onStep(Map<String, Object> currentUpdate,
							Integer currentLike) {

					}

					@Override
					public void onStep(String user) {

					}

					@Override
					public void onStep(Map<String, Object> currentComment) {
						commentsAdapter.addComment(currentComment);
					}

					@Override
					public void onProgress(Integer currentUpdate,
							Integer totalUpdate) {
						// The percentage is rounded from the ratio: 3 of 8 steps gives 37.5, shown
						// as 38%, and on a 1080-pixel display the bar becomes round(10.8 * 38) =
						// 410 pixels wide.
						int percent = (int) Math.round((double) currentUpdate
								/ totalUpdate * 100);
						statePercentTV.setText(percent + "%");
						// The width per percent keeps its fraction, so 100% fills the display; the
						// bar is 4 dp high.
						progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math
								.round(widthDisplay / 100f * percent), Math
								.round(BaseActivity.convertDpToPixel(4,
										getApplicationContext()))));
					}

					@Override
					public void onError() {
						statePercentTV.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
					}

				}, userId);
			}

			@Override
			public void failureQuery(RetrofitError error) {
				statePercentTV.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		}, userId);
	}

}
