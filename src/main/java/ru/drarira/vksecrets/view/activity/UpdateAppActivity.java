/*
 * Runs an UpdateApp task on the file URL passed in the launching Intent and closes itself when the
 * task reports completion or failure. On failure it first shows a toast.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.utils.UpdateApp;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;

public class UpdateAppActivity extends BaseActivity {
	public final static String FILE_URL = "FILE_URL";
	public final static String VERSION = "VERSION";
	
	private String fileURL;
	private String version;
	private final String nameFile = "spyVk";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_app);
		
		Intent intent = getIntent();
		
		// VERSION is read only when FILE_URL is present; without FILE_URL, fileURL stays null and
		// null is what reaches execute.
		if(intent.getStringExtra(FILE_URL) != null){
			fileURL = intent.getStringExtra(FILE_URL);
			version = intent.getStringExtra(VERSION);
		}
		
		UpdateApp atualizaApp = new UpdateApp();
		// both callbacks finish the activity; failure first shows a long toast saying (in Russian)
		// that installing the update failed.
		atualizaApp.setContext(getActivity(), new UpdateApp.OnUpdateListener() {
			
			@Override
			public void failure() {
				Toast.makeText(getApplicationContext(), "Ошибка установки обновления", Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void complete() {
				finish();
			}
		});
		
		atualizaApp.execute(fileURL);
	}
}
