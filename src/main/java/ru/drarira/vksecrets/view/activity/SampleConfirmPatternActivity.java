/*
 * Asks for the saved unlock pattern and compares each drawn pattern with the key stored in
 * PrefBlockKey. A match records that access is granted and closes the screen; a wrong pattern
 * shows a toast and clears the grid for another try.
 */
package ru.drarira.vksecrets.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.preferences.PrefBlockKey;

public class SampleConfirmPatternActivity extends Activity {

    private PatternView patternView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_key);

        Toast.makeText(getApplicationContext(),"Введите графический ключ",Toast.LENGTH_SHORT).show();
        patternView = (PatternView) findViewById(R.id.patternView);
        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
            @Override
            public void onPatternDetected() {
                String oldPattern = PrefBlockKey.getKey(getApplicationContext());
                // Compares the drawn pattern, as a string, with the one saved by
                // SampleSetPatternActivity.
                if (oldPattern.equals(patternView.getPatternString())){
                    // Access is stored before finish, so the screen that resumes next can already
                    // read the new state.
                    PrefBlockKey.setAccess(getApplicationContext(), true);
                    Toast.makeText(getApplicationContext(),"Ключ введен верно",Toast.LENGTH_SHORT).show();
                    finish();
                }else {
                    Toast.makeText(getApplicationContext(),"Ключ введен не верно",Toast.LENGTH_SHORT).show();
                    patternView.clearPattern();
                }
            }
        });
    }


}
