package ru.drarira.vksecrets.view.activity;

import android.os.Bundle;

import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.fragments.mainscreen.HistoryFragment;

/**
 * The history list (the tracked favourites; a tap opens one's history) as a screen of its own,
 * for the older main screen's drawer.
 */
public class HistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("История");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new HistoryFragment())
                    .commit();
        }
    }
}
