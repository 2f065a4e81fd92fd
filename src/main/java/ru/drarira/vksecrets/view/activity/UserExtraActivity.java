/*
 * Shows activity_user as a non-main list. It takes a single user id from a vk.com link in the
 * Intent data, or otherwise the USERS string-array extra.
 */
package ru.drarira.vksecrets.view.activity;

import android.net.Uri;
import android.os.Bundle;

import java.net.URL;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.view.activity.base.BaseUserActivity;

public class UserExtraActivity extends BaseUserActivity {
	
	public static final String USERS = "USERS";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		
		isMainList = false;
		
		Uri uri = getIntent().getData();
		if (uri != null) {
			try{
				URL url = new URL(uri.getScheme(), uri.getHost(), uri.getPath());
				String domain = url.toString().substring(url.toString().indexOf("vk.com/")+7);
				idList = new String[]{domain};
				return;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// reached when there is no data Uri or parsing threw; idList is null if the USERS extra is
		// absent.
		idList = getIntent().getStringArrayExtra(USERS);
	}
}
