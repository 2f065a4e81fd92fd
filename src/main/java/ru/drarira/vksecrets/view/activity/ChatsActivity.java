/*
 * Shows the message fragment declared in activity_chats2 under a toolbar action bar, and shows an
 * ad on each resume.
 */
package ru.drarira.vksecrets.view.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.fragments.mainscreen.MessageFragment;

public class ChatsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        MessageFragment messageFragment = (MessageFragment) getSupportFragmentManager().findFragmentById(R.id.messageFragment);
        // The fragment comes from the layout, so it exists only after setContentView.
        // onCreateActivity is its start hook, called from this activity.
        messageFragment.onCreateActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showAd();
    }

}
