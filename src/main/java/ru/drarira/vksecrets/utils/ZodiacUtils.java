/*
 * Maps a birth date written as day.month, ignoring anything after the month, to the Russian name
 * of its zodiac sign. The month picks a case, and a fixed last day in that month decides between
 * the sign ending then and the one that follows.
 */
package ru.drarira.vksecrets.utils;

public class ZodiacUtils {

    /**
     * One-based month numbers used as switch labels, matching the month field of the parsed date.
     */
    public static final int January = 1;
    public static final int February = 2;
    public static final int March = 3;
    public static final int April = 4;
    public static final int May = 5;
    public static final int June = 6;
    public static final int July = 7;
    public static final int August = 8;
    public static final int September = 9;
    public static final int October = 10;
    public static final int November = 11;
    public static final int December = 12;

    /**
     * The dot must be escaped because split takes a regex. A string with no dot throws
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException. The day
     * is not range-checked.
     */
    public static String getZodiac(String dateOfBirth){
        String[] date = dateOfBirth.split("\\.");

        int dateInt = Integer.parseInt(date[0]);
        int monthInt = Integer.parseInt(date[1]);
        String zodiac;

        // A day up to the cutoff keeps the earlier sign. For example, "20.03" gives Рыбы and
        // "21.03" gives Овен; "25.12.1990" gives Козерог because 25 is over December's 21.
        switch (monthInt){
            case January:
                if(dateInt<=19){
                    zodiac = "Козерог";
                } else {
                    zodiac = "Водолей";
                }
                break;
            case February:
                if(dateInt<=18){
                    zodiac = "Водолей";
                } else {
                    zodiac = "Рыбы";
                }
                break;
            case March:
                if(dateInt<=20){
                    zodiac = "Рыбы";
                } else {
                    zodiac = "Овен";
                }
                break;
            case April:
                if(dateInt<=19){
                    zodiac = "Овен";
                } else {
                    zodiac = "Телец";
                }
                break;
            case May:
                if(dateInt<=20){
                    zodiac = "Телец";
                } else {
                    zodiac = "Близнецы";
                }
                break;
            case June:
                if(dateInt<=20){
                    zodiac = "Близнецы";
                } else {
                    zodiac = "Рак";
                }
                break;
            case July:
                if(dateInt<=22){
                    zodiac = "Рак";
                } else {
                    zodiac = "Лев";
                }
                break;
            case August:
                if(dateInt<=22){
                    zodiac = "Лев";
                } else {
                    zodiac = "Дева";
                }
                break;
            case September:
                if(dateInt<=22){
                    zodiac = "Дева";
                } else {
                    zodiac = "Весы";
                }
                break;
            case October:
                if(dateInt<=22){
                    zodiac = "Весы";
                } else {
                    zodiac = "Скорпион";
                }
                break;
            case November:
                if(dateInt<=21){
                    zodiac = "Скорпион";
                } else {
                    zodiac = "Стрелец";
                }
                break;
            case December:
                if(dateInt<=21){
                    zodiac = "Стрелец";
                } else {
                    zodiac = "Козерог";
                }
                break;
            // A month outside 1 to 12 gets the undetermined-sign text.
            default:
                zodiac = "Зодиак не определить";
        }
        return zodiac;
    }
}
