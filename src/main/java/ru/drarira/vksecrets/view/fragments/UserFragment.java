/*
 * One page of the profile pager for one user. newInstance puts the id, name and single flag into
 * the arguments, which onCreate reads back, and keeps the listener in a field. onCreateView builds
 * the page and wires each button to its screen; onViewCreated tells the listener and asks for the
 * profile, whose answer fills name, online state, status, city, age and photo. The pager darkens
 * neighbour pages through setAlpha, which does nothing before the view exists or on a single page.
 */
package ru.drarira.vksecrets.view.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.utils.DateHandler;
import ru.drarira.vksecrets.view.activity.AnalyticActivity;
import ru.drarira.vksecrets.view.activity.CommonFriendsOneActivity;
import ru.drarira.vksecrets.view.activity.FindCommentsActivity;
import ru.drarira.vksecrets.view.activity.FindLikesGroupActivity;
import ru.drarira.vksecrets.view.activity.FindMarkPhotoActivity;
import ru.drarira.vksecrets.view.activity.GalleryActivity;
import ru.drarira.vksecrets.view.activity.GalleryVideoActivity;
import ru.drarira.vksecrets.view.activity.LikesMutualPhotoActivity;
import ru.drarira.vksecrets.view.activity.MeetVkActivity;

/**
 * One page of the profile pager: the user's photo, name, online state, status, city and age, and
 * one entry to each screen about this user. While the page is beside the one on screen it is
 * darkened (setAlpha).
 */
public class UserFragment extends BaseFragment {

    /**
     * Argument keys for newInstance and onCreate only; the screens opened from the page get their
     * own extras.
     */
    private static final String USER_ID = "USER_ID";
    private static final String FULL_NAME = "FULL_NAME";
    private static final String IS_SINGLE = "IS_SINGLE";

    /**
     * Darkness of a fully darkened page.
     */
    private static final float MAX_SHADOW = 0.7f;

    public interface OnFragmentListener {
        /**
         * The page's view is made; it can be darkened from now on.
         */
        void onLoadFragment(Fragment fragment);
    }

    private String userId;
    /**
     * Starts as the name passed in and is replaced in showUser by the loaded profile's name; the
     * entries pass whichever is current when tapped.
     */
    private String name;
    private boolean isSingle;
    private OnFragmentListener onFragmentListener;
    /**
     * Null until onCreateView, which makes setAlpha a no-op before then.
     */
    private View shadowV;

    public static UserFragment newInstance(String userId, String fullName, Boolean isSingle, OnFragmentListener onFragmentListener) {
        UserFragment fragment = new UserFragment();
        Bundle args = new Bundle();
        args.putString(USER_ID, userId);
        args.putString(FULL_NAME, fullName);
        // A null isSingle counts as false.
        args.putBoolean(IS_SINGLE, isSingle != null && isSingle);
        fragment.setArguments(args);
        fragment.onFragmentListener = onFragmentListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be made by newInstance; without arguments these reads fail.
        userId = getArguments().getString(USER_ID);
        name = getArguments().getString(FULL_NAME);
        isSingle = getArguments().getBoolean(IS_SINGLE);
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Darkens the page: 0 not at all, 100 fully. A single profile has no neighbours and stays
     * light.
     */
    public void setAlpha(int value) {
        if (shadowV == null || isSingle) return;
        // The value is clamped to 0..100 first, so -20 gives 0 and 150 gives the full 0.7.
        shadowV.setAlpha(MAX_SHADOW * Math.max(0, Math.min(100, value)) / 100f);
    }

    /**
     * The pager tells the page on screen so; that one is never darkened once the swipe stops.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the page becoming visible is reset; for a hidden page the pager sets its darkness
        // itself.
        if (isVisibleToUser) setAlpha(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user, container, false);
        shadowV = rootView.findViewById(R.id.shadowV);
        ((TextView) rootView.findViewById(R.id.nameTV)).setText(name);

        // Each button opens its screen for this user through setEntry.
        setEntry(R.id.photosBTN, GalleryActivity.class, null);
        setEntry(R.id.videosBTN, GalleryVideoActivity.class, null);
        setEntry(R.id.analyticBTN, AnalyticActivity.class, null);
        setEntry(R.id.likesMutualBTN, LikesMutualPhotoActivity.class, null);
        setEntry(R.id.meetVkBTN, MeetVkActivity.class, null);
        setEntry(R.id.commonFriendsBTN, CommonFriendsOneActivity.class, null);
        setEntry(R.id.findCommentsBTN, FindCommentsActivity.class, null);
        setEntry(R.id.markPhotoBTN, FindMarkPhotoActivity.class, null);
        // These three entries share FindLikesGroupActivity and differ only in the type they pass.
        setEntry(R.id.likesGroupPostsBTN, FindLikesGroupActivity.class, FindLikesGroupActivity.TYPE_POST);
        setEntry(R.id.likesGroupVideosBTN, FindLikesGroupActivity.class, FindLikesGroupActivity.TYPE_VIDEO);
        setEntry(R.id.likesGroupPhotosBTN, FindLikesGroupActivity.class, FindLikesGroupActivity.TYPE_PHOTO);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is told only once shadowV exists, so its setAlpha calls take effect.
        if (onFragmentListener != null) {
            onFragmentListener.onLoadFragment(this);
        }
        // setUserVisibleHint can come before the view exists, when setAlpha has nothing to change,
        // so the reset is repeated here.
        if (getUserVisibleHint()) {
            setAlpha(0);
        }
        loadUser();
    }

    /**
     * Each screen gets the user's id and name; mutual friends are counted with the signed-in
     * user, the likes in communities by type.
     */
    private void setEntry(int buttonId, final Class<?> screen, final Integer type) {
        rootView.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), screen);
                intent.putExtra("USER_ID", userId);
                intent.putExtra("USER_NAME", name);
                if (screen == CommonFriendsOneActivity.class) {
                    // Mutual friends are counted between this user and the signed-in user's id
                    // from AppPreferences.
                    intent.putExtra(CommonFriendsOneActivity.TARGET_ID, AppPreferences.getVkId(getActivity()));
                }
                if (type != null) {
                    // The type goes as an int extra; only the community-likes entries pass one.
                    intent.putExtra(FindLikesGroupActivity.TYPE, type.intValue());
                }
                startActivity(intent);
            }
        });
    }

    private void loadUser() {
        ServiceManager.getUserVkProfile(new ServiceManager.IOnQueryList() {
            @Override
            public void successQuery(List<Map<String, Object>> list, Response response) {
                // The answer can come after the page is gone or before it has a view; then, or on
                // an empty list, the page stays as built.
                if (!isAdded() || rootView == null || list.isEmpty()) return;
                showUser(list.get(0));
            }

            @Override
            public void failureQuery(RetrofitError error) {
                // A failure is only logged; the page keeps the name from its arguments.
                L.d("user " + userId + " not loaded: " + error);
            }
        }, userId);
    }

    private void showUser(Map<String, Object> user) {
        TextView onlineTV = (TextView) rootView.findViewById(R.id.onlineTV);
        TextView statusTV = (TextView) rootView.findViewById(R.id.statusTV);
        TextView cityAndAgeTV = (TextView) rootView.findViewById(R.id.cityAndAgeTV);

        name = user.get(Define.VkUser.first_name) + " " + user.get(Define.VkUser.last_name);
        ((TextView) rootView.findViewById(R.id.nameTV)).setText(name);

        // A deactivated page shows only this status and leaves the online text as it was.
        if (user.get(Define.VkUser.deactivated) != null) {
            statusTV.setText("Страница удалена или заблокирована");
        } else {
            // Only the exact text "1" counts as online.
            onlineTV.setText("1".equals("" + user.get("online")) ? "В сети" : "Не в сети");
            statusTV.setText(user.get(Define.VkUser.status) == null ? "" : user.get(Define.VkUser.status).toString());
        }

        String cityAndAge = "";
        if (user.get(Define.VkUser.city) instanceof Map) {
            Object title = ((Map<String, Object>) user.get(Define.VkUser.city)).get("title");
            if (title != null) cityAndAge = title.toString();
        }
        // A bdate that convertStringToDateVK cannot turn into a date adds no age; with a date, 30
        // years and city "Казань" give "Казань, 30 лет".
        if (user.get("bdate") != null && DateHandler.convertStringToDateVK(user.get("bdate").toString()) != null) {
            int years = DateHandler.getDiffYears(DateHandler.convertStringToDateVK(user.get("bdate").toString()), new java.util.Date());
            cityAndAge += (cityAndAge.isEmpty() ? "" : ", ") + years + " лет";
        }
        cityAndAgeTV.setText(cityAndAge);

        // The 200 px photo is preferred and the 100 px one used if it is missing; the placeholder
        // shows while loading.
        Object photo = user.get("photo_200") != null ? user.get("photo_200") : user.get("photo_100");
        if (photo != null) {
            Picasso.with(getActivity()).load(photo.toString())
                    .placeholder(R.drawable.ic_account_box_56dp)
                    .into((ImageView) rootView.findViewById(R.id.avatarIV));
        }
    }
}
