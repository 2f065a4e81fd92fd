/*
 * Offers a login button that starts VK SDK login with Define.SCOPE and closes the screen once the
 * SDK reports a session. onResume checks again, for example after login returns, logs a success
 * event with the stored VK id and finishes.
 */
package ru.drarira.vksecrets.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.vk.sdk.VKSdk;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.UILApplication;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;

public class VkAuthActivity extends BaseActivity{
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_auth);
        
        Button loginBTN = (Button) findViewById(R.id.loginBTN);
        
        // every tap logs an authorization start event; with a session the screen just closes,
        // otherwise a long toast (in Russian) advises removing the official VK app if login fails
        // and SDK login begins.
        loginBTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((UILApplication) getActivity().getApplication()).sendEvent("authorization", "start", null, null);
				if(VKSdk.isLoggedIn()){
					finish();
				}else{
		            Toast.makeText(getApplicationContext(), "Если авторизация не проходит, то удалите официальное приложение ВКонтакте. После этого поворите попытку.", Toast.LENGTH_LONG).show();
					VKSdk.login(VkAuthActivity.this.getActivity(), Define.SCOPE);
				}
			}
		});
    }
	
	@Override
	protected void onResume() {
		super.onResume();
    	// also runs on first display, so a user who is already logged in is sent straight back,
    	// and the success event is logged on each such resume.
    	if( VKSdk.isLoggedIn()){
			
			((UILApplication) getActivity().getApplication()).sendEvent("authorization", "success", AppPreferences.getVkId(getActivity()), null);
			finish();
		}
	}

}
