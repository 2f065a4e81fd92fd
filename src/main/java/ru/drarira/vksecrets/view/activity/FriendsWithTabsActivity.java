package ru.drarira.vksecrets.view.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.fragments.mainscreen.FriendsFragment;

/**
 * The signed-in user's friends as a screen of its own (MainActivityReserve's friends item): the
 * FriendsFragment that MainActivity shows in its content.
 */
public class FriendsWithTabsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistic_dialog_list_activity);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle("Друзья");
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.contentFL, new FriendsFragment(), "FriendsFragment");
            ft.commit();
        }
    }
}
