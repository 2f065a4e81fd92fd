/*
 * Settings screen that binds each control to where its value is kept. Push and sound live in a
 * Settings object read from the database helper and written back through SettingsManager on every
 * change. Status history parsing, the check interval and SMS push are kept in AppPreferences, and
 * the lock pattern in PrefBlockKey. Turning history parsing on, or picking a new interval while it
 * is on, starts CheckChangeStatusService; turning it off cancels the Alarm.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.model.Settings;
import ru.drarira.vksecrets.ormutils.HelperFactory;
import ru.drarira.vksecrets.ormutils.managers.SettingsManager;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.preferences.PrefBlockKey;
import ru.drarira.vksecrets.receivers.Alarm;
import ru.drarira.vksecrets.services.CheckChangeStatusService;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;

public class SettingsActivity extends BaseActivity {

    private Spinner intervalSP;
    private CheckBox pushCB, soundCB, parseHistoryCB, pushSMSCB, blockCB;
    private Settings settings;
    /**
     * Used here only to cancel the scheduled status check.
     */
    private Alarm alarm = new Alarm();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        pushCB = (CheckBox) findViewById(R.id.pushCB);
        parseHistoryCB = (CheckBox) findViewById(R.id.parseHistoryCB);
        pushSMSCB = (CheckBox) findViewById(R.id.pushSMSCB);
        blockCB = (CheckBox) findViewById(R.id.blockCB);

        // Read once; each checkbox changes this same object and saves the whole object, so one
        // change keeps the other's current value.
        settings = HelperFactory.getHelper().getSettingsDAO().getSettings();
        L.d("fbgjfng push = " + settings.getIsPush() + " sound = " + settings.getIsSound());

        // The saved state is set before the listener is attached, so filling the screen does not
        // write anything back.
        pushCB.setChecked(settings.getIsPush());
        pushCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setIsPush(isChecked);
                SettingsManager.update(settings);
            }
        });

        soundCB = (CheckBox) findViewById(R.id.soundCB);
        soundCB.setChecked(settings.getIsSound());
        soundCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setIsSound(isChecked);
                SettingsManager.update(settings);
            }
        });

        parseHistoryCB.setChecked(AppPreferences.Settings.isHistoryParseEnable(getApplicationContext()));
        parseHistoryCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    AppPreferences.Settings.setHistoryParseEnable(getApplicationContext(),true);
                    // Only starts the service; cancelling the alarm in the other branch is what
                    // stops later checks.
                    startService(new Intent(getApplicationContext(), CheckChangeStatusService.class));
                }else {
                    AppPreferences.Settings.setHistoryParseEnable(getApplicationContext(),false);
                    alarm.CancelAlarm(getApplicationContext());
                }
            }
        });

        // The checkbox shows whether a key is set, not whether access has been granted.
        blockCB.setChecked(!PrefBlockKey.getKey(getActivity()).equals("-1"));
        blockCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    // Opens the screen where a pattern is drawn and saved.
                    startActivity(new Intent(getActivity(), SampleSetPatternActivity.class));
                }else {
                    // Storing "-1" is what the line that sets the checked state reads as no key.
                    PrefBlockKey.setKey(getActivity(),"-1");
                }
            }
        });

        intervalSP = (Spinner) findViewById(R.id.intervalSP);
        // Maps the saved interval to spinner rows 0 to 3 for the values 1, 5, 10 and 60*24 (1440);
        // any other value leaves the spinner's default row.
        if (AppPreferences.Settings.getInterval(getApplicationContext()) == 1){
            intervalSP.setSelection(0);
        }else if (AppPreferences.Settings.getInterval(getApplicationContext()) == 5){
            intervalSP.setSelection(1);
        }else if (AppPreferences.Settings.getInterval(getApplicationContext()) == 10){
            intervalSP.setSelection(2);
        }else if (AppPreferences.Settings.getInterval(getApplicationContext()) == 60*24){
            intervalSP.setSelection(3);
        }

        intervalSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Reverse of the mapping above: rows 0, 1, 2 and 3 store 1, 5, 10 and 1440.
                if (position == 0){
                    AppPreferences.Settings.setInterval(getApplicationContext(), 1);
                }else if (position == 1){
                    AppPreferences.Settings.setInterval(getApplicationContext(),5);
                }else if (position == 2){
                    AppPreferences.Settings.setInterval(getApplicationContext(),10);
                }else if (position == 3){
                    AppPreferences.Settings.setInterval(getApplicationContext(),60*24);
                }
                // While parsing is on, the old alarm is cancelled and the service started again so
                // it picks up the new interval. The spinner can also call this once when it is
                // first laid out, which restarts the service with the same value.
                if (AppPreferences.Settings.isHistoryParseEnable(getApplicationContext())) {
                    L.d("test CheckChangeStatusService run 4");
                    alarm.CancelAlarm(getApplicationContext());
                    startService(new Intent(getApplicationContext(), CheckChangeStatusService.class));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        pushSMSCB.setChecked(AppPreferences.isPushSmsEnable(getActivity()));
        pushSMSCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved directly on each toggle.
                AppPreferences.setPushSmsEnable(getActivity(), isChecked);
            }
        });
    }
}
