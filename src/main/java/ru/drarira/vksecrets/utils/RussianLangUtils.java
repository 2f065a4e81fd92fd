/*
 * Turns profile values into Russian display text: an age gets the matching word for "years", and a
 * numeric relationship code from a user map sets the wording and colour of a TextView. Both
 * relation methods read the same "relation" and "sex" keys and handle codes 0 to 7. Each returns
 * true only when the relation is missing, so a caller can use either to detect an empty status.
 */
package ru.drarira.vksecrets.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import java.util.Map;

import ru.drarira.vksecrets.R;

public class RussianLangUtils {

    /**
     * Appends год, года or лет, chosen from the trailing digits; null or empty input gives an
     * empty string. For example, "21" gives "21 год", "23" gives "23 года" and "5" gives "5 лет".
     */
    public static String getAge(String age){
        String out;

        if (age != null && !age.isEmpty()) {
            String check;
            try {
                check = age.substring(age.length() - 1, age.length());
            } catch (Exception ignored) {
                return age;
            }

            // For a two-character age this compares the first character with "1", so 11 to 19 take
            // лет before the last digit is checked: "12" gives "12 лет", not года. For three
            // characters the substring is empty and this branch is skipped.
            if(age.length()>1 && age.substring(age.length()-2,1).equals("1")) {
                out = age + " лет";
            } else if (check.equals("1")) {
                out = age + " год";
            } else if (check.equals("2") || check.equals("3") || check.equals("4") ) {
                out = age + " года";
            } else {
                out = age + " лет";
            }

        } else {
            out = "";
        }

        return out;
    }

    /**
     * The relation value must be an Integer because of the cast. A sex of 1 picks the feminine
     * wording; any other or missing sex gives the masculine wording. A code outside 0 to 7 leaves
     * the current text and returns false.
     */
    public static Boolean setRelationText(Context ctx, Map<String, Object> user, TextView statusTV){
        boolean empty = false;
        if (user.get("relation")!=null){
            switch ((int) user.get("relation")) {
                case 0:
                    statusTV.setText("Статус не указан");
                    break;
                case 1:
                    if(user.get("sex")!=null && (int)user.get("sex")==1){
                        statusTV.setText("Не замужем");
                    } else {
                        statusTV.setText("не женат");
                    }
                    break;
                case 2:
                    if(user.get("sex")!=null && (int)user.get("sex")==1){
                        statusTV.setText("Есть друг");
                    } else {
                        statusTV.setText("Есть подруга");
                    }
                    break;
                case 3:
                    if(user.get("sex")!=null && (int)user.get("sex")==1){
                        statusTV.setText("Помолвлена");
                    } else {
                        statusTV.setText("Помолвлен");
                    }
                    break;
                case 4:
                    if(user.get("sex")!=null && (int)user.get("sex")==1){
                        statusTV.setText("Замужем");
                    } else {
                        statusTV.setText("Женат");
                    }
                    break;
                case 5:
                    statusTV.setText("Всё сложно");
                    break;
                case 6:
                    statusTV.setText("В активном поиске");
                    break;
                case 7:
                    if(user.get("sex")!=null && (int)user.get("sex")==1){
                        statusTV.setText("Влюблена");
                    } else {
                        statusTV.setText("Влюблён");
                    }
                    break;
            }
        } else {
            // A missing relation shows the same text as code 0, but only this path reports the
            // status as empty.
            statusTV.setText("Статус не указан");
            empty = true;
        }
        return empty;
    }

    /**
     * Colours statusTV by the same codes: gray for 0 or a missing key, green for 1, 5 and 6, and
     * red for 2, 3, 4 and 7, each resolved through ctx. Other codes keep the current colour.
     */
    public static Boolean setRelationColor(Context ctx, Map<String, Object> user, TextView statusTV){
        boolean empty = false;
        if (user.get("relation")!=null){
            switch ((int) user.get("relation")) {
                case 0:
                    statusTV.setTextColor(ContextCompat.getColor(ctx, R.color.text_gray));
                    break;
                case 1:
                    statusTV.setTextColor(ContextCompat.getColor(ctx, R.color.green));
                    break;
                case 2:
                    statusTV.setTextColor(ContextCompat.getColor(ctx, R.color.color_red));
                    break;
                case 3:
                    statusTV.setTextColor(ContextCompat.getColor(ctx, R.color.color_red));
                    break;
                case 4:
                    statusTV.setTextColor(ContextCompat.getColor(ctx, R.color.color_red));
                    break;
                case 5:
                    statusTV.setTextColor(ContextCompat.getColor(ctx, R.color.green));
                    break;
                case 6:
                    statusTV.setTextColor(ContextCompat.getColor(ctx, R.color.green));
                    break;
                case 7:
                    statusTV.setTextColor(ContextCompat.getColor(ctx, R.color.color_red));
                    break;
            }
        } else {
            statusTV.setTextColor(ContextCompat.getColor(ctx, R.color.text_gray));
            empty = true;
        }
        return empty;
    }
}
