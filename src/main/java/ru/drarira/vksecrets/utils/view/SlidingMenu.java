package ru.drarira.vksecrets.utils.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.vk.sdk.VKSdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.UILApplication;
import ru.drarira.vksecrets.model.History;
import ru.drarira.vksecrets.ormutils.managers.HistoryManager;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.utils.PicassoCrutch;
import ru.drarira.vksecrets.view.activity.FavotitesActivity;
import ru.drarira.vksecrets.view.activity.StatisticDialogListActivity;
import ru.drarira.vksecrets.view.activity.UsedAppsActivity;
import ru.drarira.vksecrets.view.adapters.UsersAdapter;
import ru.drarira.vksecrets.vkdialogs.Dialogs;
import ru.drarira.vksecrets.vkdialogs.DialogsObserver;

public class SlidingMenu {


    public static SlidingMenu getSlidingMenu() {
        return slidingMenu.get();
    }

    public interface ISlidingMenu {
        void onDrawerToggle(boolean isOpen);
        void onProfileClick(List<Map<String, Object>> profile);
        void onPurchaseClick();
        void onSettingsClick();
        void onHistoryClick();
        void onSupportClick();
        void onMessagesClick();
        void onFriendsClick();
        void onDopFunctClick();
        void onBlockListClick();
        void onFavoritesClick();
        void onClearOutRequestsClick();
        void onClearLikesClick();
        void onClearPostsClick();
        void onNewsFeedClick();
        void onSearchClick();
        void onGroupsClick();
    }

    private final TextView historyPushTV;
    private final TextView messagePushTV;
    private final LinearLayout favoriteLL;
    private final LinearLayout clearOutRequestsLL;
    private final LinearLayout usedAppsLL;
    private final LinearLayout friendsLL;
    private final LinearLayout settingsLL;
    private final LinearLayout dopFunctLL;
    private final LinearLayout notificationLL;
    private final LinearLayout paymentsLL;
    private final LinearLayout messagesLL;
    private final LinearLayout supportLL;
    private final LinearLayout profileLL;
    private final RoundedImageView avatarIV;
    private final TextView urlTV;
    private final TextView nameTV;
    private final LinearLayout exitLL;
    private final LinearLayout blockListLL;
    private final LinearLayout clearLikeLL;
    private final LinearLayout clearPostsLL;
    private final LinearLayout newsFeedLL;
    private final LinearLayout searchLL;
    private final LinearLayout getLikesLL;
    private final LinearLayout guestLL;
    private final LinearLayout videoLL;
    private final LinearLayout ktoReadomLL;
    private final LinearLayout hackVKLL;
    private final LinearLayout groupsLL;
    private final LinearLayout messagesStatisticLL;


    private final ActionBarDrawerToggle mDrawerToggle;
    private final DrawerLayout drawerLayout;
    private ViewGroup menu;
    private Activity act;
    private ISlidingMenu iSlidingMenu;
    // Weak, so the last menu built does not keep its activity after that is destroyed.
    private static WeakReference<SlidingMenu> slidingMenu = new WeakReference<SlidingMenu>(null);

    public SlidingMenu(final Activity act, final ISlidingMenu iSlidingMenu,
                       ListView menuLV, final DrawerLayout drawerLayout) {
        slidingMenu = new WeakReference<SlidingMenu>(this);
        this.act = act;
        this.iSlidingMenu = iSlidingMenu;
        this.drawerLayout = drawerLayout;
        LayoutInflater inflater = act.getLayoutInflater();
        menu = (ViewGroup) inflater.inflate(R.layout.layout_main_drawer,
                menuLV, false);
        menuLV.addHeaderView(menu);
        UsersAdapter usersAdapter = new UsersAdapter(act,
                new ArrayList<Map<String, Object>>());
        menuLV.setAdapter(usersAdapter);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                iSlidingMenu.onDrawerToggle(true);
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                iSlidingMenu.onDrawerToggle(false);
            }
            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        mDrawerToggle = new ActionBarDrawerToggle(act, drawerLayout,
                (Toolbar) act.findViewById(R.id.toolbar),
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
            }
            @Override
            public void onDrawerOpened(View drawerView) {
            }
        };
        historyPushTV = (TextView) menu.findViewById(R.id.historyPushTV);
        messagePushTV = (TextView) menu.findViewById(R.id.messagePushTV);
        getDialogs().registerObserver(dialogsObserver);
        setUnreadMessages(getDialogs().getCountUnreadDialogs());
        // Dialogs is the application's, so the observer is kept only while the drawer is in a
        // window: a destroyed activity's menu is then neither kept nor updated.
        menu.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                getDialogs().registerObserver(dialogsObserver);
                setUnreadMessages(getDialogs().getCountUnreadDialogs());
            }
            @Override
            public void onViewDetachedFromWindow(View v) {
                getDialogs().removeObserver(dialogsObserver);
            }
        });
        favoriteLL  = (LinearLayout) menu.findViewById(R.id.favoriteLL);
        favoriteLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act, FavotitesActivity.class);
                act.startActivity(intent);
                iSlidingMenu.onFavoritesClick();
            }
        });
        clearOutRequestsLL  = (LinearLayout)menu. findViewById(R.id.clearOutRequestsLL);
        clearOutRequestsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSlidingMenu.onClearOutRequestsClick();
            }
        });
        usedAppsLL = (LinearLayout)menu.findViewById(R.id.usedAppsLL);
        usedAppsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(act, UsedAppsActivity.class);
               act.startActivity(intent);
            }
        });
        friendsLL = (LinearLayout)menu.findViewById(R.id.friendsLL);
        friendsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSlidingMenu.onFriendsClick();
            }
        });
        settingsLL = (LinearLayout)menu.findViewById(R.id.settingsLL);
        settingsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSlidingMenu.onSettingsClick();
            }
        });
        dopFunctLL = (LinearLayout)menu.findViewById(R.id.dopFunctLL);
        dopFunctLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSlidingMenu.onDopFunctClick();
            }
        });
        notificationLL = (LinearLayout)menu.findViewById(R.id.notificationLL);
        notificationLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSlidingMenu.onHistoryClick();
            }
        });
        paymentsLL = (LinearLayout)menu.findViewById(R.id.paymentsLL);
        paymentsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSlidingMenu.onPurchaseClick();
            }
        });
        messagesLL = (LinearLayout)menu.findViewById(R.id.messagesLL);
        messagesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSlidingMenu.onMessagesClick();
            }
        });
        supportLL = (LinearLayout)menu.findViewById(R.id.supportLL);
        supportLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSlidingMenu.onSupportClick();
            }
        });
        profileLL = (LinearLayout)menu.findViewById(R.id.profileLL);
        avatarIV = (RoundedImageView)menu.findViewById(R.id.avatarIV);
        urlTV = (TextView)menu.findViewById(R.id.urlTV);
        nameTV = (TextView)menu.findViewById(R.id.nameTV);
        profileLL.setVisibility(View.GONE);

        exitLL = (LinearLayout)menu.findViewById(R.id.exitLL);
        exitLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.setVkId(act, "-1");
                VKSdk.logout();
                updateProfile();
            }
        });

        blockListLL = (LinearLayout) menu.findViewById(R.id.blockListLL);
        blockListLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSlidingMenu.onBlockListClick();
            }
        });

        clearLikeLL = (LinearLayout) menu.findViewById(R.id.clearLikeLL);
        clearPostsLL = (LinearLayout) menu.findViewById(R.id.clearPostsLL);

        clearLikeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSlidingMenu.onClearLikesClick();
            }
        });
        clearPostsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSlidingMenu.onClearPostsClick();
            }
        });
        newsFeedLL = (LinearLayout)menu.findViewById(R.id.newsFeedLL);
        newsFeedLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSlidingMenu.onNewsFeedClick();
            }
        });
        searchLL = (LinearLayout)menu.findViewById(R.id.searchLL);
        searchLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSlidingMenu.onSearchClick();
            }
        });
        getLikesLL = (LinearLayout) menu.findViewById(R.id.getLikesLL);
        getLikesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.likesapp"));
                act.startActivity(myIntent);
            }
        });
        guestLL = (LinearLayout) menu.findViewById(R.id.guestLL);
        guestLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.guestsapp"));
                act.startActivity(myIntent);
            }
        });
        videoLL = (LinearLayout) menu.findViewById(R.id.videoLL);
        videoLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.videoapp"));
                act.startActivity(myIntent);
            }
        });
        ktoReadomLL = (LinearLayout) menu.findViewById(R.id.ktoReadomLL);
        ktoReadomLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.readersapp"));
                act.startActivity(myIntent);
            }
        });
        hackVKLL = (LinearLayout) menu.findViewById(R.id.hackVKLL);
        hackVKLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.toolsapp"));
                act.startActivity(myIntent);
            }
        });
        groupsLL = (LinearLayout) menu.findViewById(R.id.groupsLL);
        groupsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSlidingMenu.onGroupsClick();
            }
        });
        messagesStatisticLL = (LinearLayout) menu.findViewById(R.id.messagesStatisticLL);
        messagesStatisticLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act, StatisticDialogListActivity.class);
                act.startActivity(intent);
            }
        });

        updateProfile();
    }

    DialogsObserver dialogsObserver = new DialogsObserver() {
        @Override
        public void objectModified(List<Map<String, Object>> dialogList) {
            setUnreadMessages(getDialogs().getCountUnreadDialogs());
        }
    };

    private void setUnreadMessages(Integer count){
        messagePushTV.setText(""+count);
        if(count == 0){
            messagePushTV.setVisibility(View.GONE);
        } else {
            messagePushTV.setVisibility(View.VISIBLE);
        }
    }

    private Dialogs getDialogs(){
        return ((UILApplication)act.getApplication()).getDialogs();
    }

    public void updateProfile(){

        List<History> historyList = HistoryManager.getAllNoRead();
        if(!historyList.isEmpty()) {
            historyPushTV.setVisibility(View.VISIBLE);
            historyPushTV.setText("" + historyList.size());
        }
        else {
            historyPushTV.setVisibility(View.GONE);
            historyPushTV.setText("0");
        }
        if(!AppPreferences.getVkId(act).equals("-1")){
            ServiceManager.getUserVkProfile(new ServiceManager.IOnQueryList() {
                @Override
                public void failureQuery(RetrofitError error) {

                }

                @Override
                public void successQuery(final List<Map<String, Object>> response, Response clientResponse) {
                    Map<String, Object> user = response.get(0);
                    profileLL.setVisibility(View.VISIBLE);
                    profileLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            iSlidingMenu.onProfileClick(response);
                        }
                    });
                    if(user.get(Define.VkUser.photo_50)!=null)
                        PicassoCrutch.loadRoundedImage(act, user.get(Define.VkUser.photo_50).toString(), avatarIV);
                    urlTV.setText("vk.com/"+user.get(Define.VkUser.domain));
                    nameTV.setText(user.get(Define.VkUser.first_name)+" "+user.get(Define.VkUser.last_name));
                }
            }, AppPreferences.getVkId(act));
        } else {
            profileLL.setVisibility(View.GONE);
        }


    }

    public ActionBarDrawerToggle getDrawerToggle(){
        return mDrawerToggle;
    }

    public void closeMenu(){
        drawerLayout.closeDrawers();
    }
}
