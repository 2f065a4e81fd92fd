/*
 * Asks the user once to rate the app. The constructor stores the first-launch date under save_date
 * if nothing is stored yet. It then shows the rating dialog when DateHandler.getAmountDate of that
 * date is above 0. Showing the dialog overwrites the date with the marker "1", which every later
 * check treats as already asked.
 */
package ru.drarira.vksecrets.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class CheckToGooglePlay {
    /**
     * Used as the context for preferences, the dialog, the toasts and the store intent.
     */
    private Activity act;
    private final String SAVED_DATE = "save_date";
    SharedPreferences sPref;

    public CheckToGooglePlay(Activity act) {
        this.act = act;
        // The date is saved before the check, so the check reads a stored date rather than the
        // empty default.
        saveDateOnce();
        checkLast3Day();
    }

    private void checkLast3Day() {
        // "1" is the already-asked marker; any other value is read as the saved date.
        if (!loadDate().equals("1")) {
            Log.d("myLogs", "checkLast3Day getAmountDat = " + DateHandler.getAmountDate(loadDate()));
            if (DateHandler.getAmountDate(loadDate()) > 0)
                showDialog();
        }
    }


    /**
     * Public, so callers may show it directly; the same marker check still limits it to one
     * showing.
     */
    public void showDialog() {
        if (!loadDate().equals("1")) {
            // With autoDismiss off, the dialog stays up after a button press, so each callback
            // dismisses it itself.
            new MaterialDialog.Builder(act)
                    .title("Как вы оцениваете приложение?")
                    .positiveText("Хорошее")
                    .negativeText("Плохое")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Opens the app's Play store page in whichever app handles the link.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.drarira.vksecrets"));
                            act.startActivity(intent);
                            Toast.makeText(act, "Будем рады увидеть вашу оценку на Google Play", Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog mMaterialDialog, @NonNull DialogAction which) {
                            Toast.makeText(act, "Спасибо. Ваше мнение будет учтено.", Toast.LENGTH_LONG).show();
                            mMaterialDialog.dismiss();
                        }
                    })
                    .autoDismiss(false)
                    .show();

            //сохраняем 1, чтобы показать только 1 раз
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(act);
            // The marker is written as soon as the dialog is shown, not on a button press, so
            // closing it any way still counts as asked.
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString(SAVED_DATE, "1");
            // commit writes synchronously, so the marker is in place before any later check reads
            // it.
            ed.commit();
        }
    }

    /**
     * Сохраняем дату первого запуска, чтобы потом проверить, сколько дней прошло
     */
    private void saveDateOnce() {
        //СОХРАНЯЕМ только если до этого не сохраняли, иначе дата изменится на текущую.
        if (loadDate().isEmpty()) {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(act);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString(SAVED_DATE, DateHandler.getDate());
            ed.commit();
        }
    }

    private String loadDate() {
        // Returns "" when nothing was saved, which saveDateOnce uses to detect the first launch.
        String savedText = PreferenceManager.getDefaultSharedPreferences(act).getString(SAVED_DATE, "");
        return savedText;
    }

}
