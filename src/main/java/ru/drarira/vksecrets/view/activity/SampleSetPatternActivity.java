/*
 * Lets the user draw a new unlock pattern and saves it in PrefBlockKey as the key. The first
 * pattern drawn is stored at once with no second drawing to confirm it, and the screen closes;
 * SettingsActivity opens it when the lock option is switched on.
 */
package ru.drarira.vksecrets.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.preferences.PrefBlockKey;

public class SampleSetPatternActivity extends Activity {

    private PatternView patternView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_key);

        Toast.makeText(getApplicationContext(),"Установите графический ключ",Toast.LENGTH_SHORT).show();

        patternView = (PatternView) findViewById(R.id.patternView);
        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
            @Override
            public void onPatternDetected() {
                // Overwrites any earlier key, including the "-1" that SettingsActivity stores when
                // the lock is off.
                PrefBlockKey.setKey(getApplicationContext(), patternView.getPatternString());
                patternView.clearPattern();
                finish();
            }
        });
    }


}
