/*
 * Hosts a single MessageStatisticFragment in the contentFL container and shows an ad each time the
 * screen resumes.
 */
package ru.drarira.vksecrets.view.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.fragments.MessageStatisticFragment;

public class StatisticDialogListActivity extends BaseActivity{
	protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistic_dialog_list_activity);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	MessageStatisticFragment currentFragment = new MessageStatisticFragment();
        // replace drops whatever contentFL held, including a fragment the manager restored, and
        // the tag lets the fragment be found again by findFragmentByTag.
        ft.replace(R.id.contentFL, currentFragment, "MessageStatisticFragment");
        ft.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// runs on every resume, not only after creation.
		showAd();
	}
}
