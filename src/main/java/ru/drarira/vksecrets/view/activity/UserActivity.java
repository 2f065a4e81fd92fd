/*
 * Shows the activity_user screen for the user list held by SearchCache, which fills
 * BaseUserActivity's userList once the layout is set.
 */
package ru.drarira.vksecrets.view.activity;

import android.os.Bundle;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.controller.SearchCache;
import ru.drarira.vksecrets.view.activity.base.BaseUserActivity;

public class UserActivity extends BaseUserActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		userList = SearchCache.getUserList();
		
		
	}

}
