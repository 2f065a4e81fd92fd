/*
 * Groups a user's friends into labelled buckets by one profile attribute at a time: city, sex,
 * age, university, faculty, birth month, zodiac sign, relationship status, several "personal"
 * answers and religion. Each public static method asks ServiceManager.getFriendsCustomFields for
 * the friends of the given id with one extra field. On success it starts a new background thread
 * that walks the returned list of maps and builds a HashMap from a label to the ids of the friends
 * under that label. The finished map is posted to the main looper and delivered through
 * OnAnalysisListener.onSuccess, while a failed request goes straight to onError. No static state
 * is kept, so calls are independent and may be made in any order or overlap.
 */
package ru.drarira.vksecrets.restutils.analysis_friends;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.DateHandler;
import ru.drarira.vksecrets.utils.ZodiacUtils;

/**
 * Has only static methods and the nested listener type; nothing is cached, so each call builds its
 * own map on its own thread.
 */
public class AnalysisManager {

    // абстракция типа коллбэка, !важно описать на каких методах вернется результат, при успешном запросе и ошибке
    public interface OnAnalysisListener {
        /**
         * Receives label → list of friend ids as strings. In the university and faculty groupings
         * a friend can appear under several labels. Runs on the main thread, because each success
         * path posts it through a main-looper Handler.
         */
        void onSuccess(Map<String, List<String>> sortedFriends);

        /**
         * Called directly from failureQuery rather than through the main-looper Handler, so it
         * runs on whichever thread ServiceManager uses for failure callbacks. No error detail
         * reaches the listener.
         */
        void onError();
    }

    // по городу
    public static void getSortedByCity(final OnAnalysisListener onServerResult, final String id) {

        // Sent as the fields argument of the request; the loop below reads the matching "city" key
        // from each friend map.
        final String fields = "city";

        // Returns as soon as the callback is handed over; results arrive only through failureQuery
        // or successQuery, never as a return value.
        ServiceManager.getFriendsCustomFields(new ServiceManager.IOnGetFriends() {
            @Override
            public void failureQuery(RetrofitError error) {
                // The error itself is only logged; the listener learns of the failure without
                // details.
                L.d("RetrofitError = " + error);
                onServerResult.onError();
            }

            // count and response are ignored; only the friends list feeds the grouping.
            @Override
            public void successQuery(final List<Map<String, Object>> friends, Integer count, Response response) {
                // Created on the callback's thread before the worker starts and bound to the main
                // looper, so the later post runs onSuccess on the UI thread whatever thread
                // delivered this callback.
                final Handler handler = new Handler(Looper.getMainLooper());

                // The grouping runs on a fresh, unpooled thread per successful response so that
                // walking a long friend list does not hold up the thread that delivered it.
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Local to the worker, so no other thread sees it until it is posted. Keys
                        // come out in HashMap order, not in friend or alphabetical order.
                        Map<String, List<String>> sortedFriends = new HashMap<>();

                        for (Map<String, Object> friend : friends) {

                            // Raw cast of the nested city object. A friend map without a "city"
                            // entry, or with a null one, goes to the placeholder branch below.
                            Map<String, Object> city = (Map) friend.get("city");
                            String cityTitle;
                            if (city != null) {
                                // The city title itself becomes the key, so two different cities
                                // with the same title share one group.
                                cityTitle = city.get("title").toString();
                                List<String> itemList = sortedFriends.get(cityTitle);
                                // Get-or-create: an absent key yields a new list, which the put
                                // below stores. For an existing key the put re-stores the same
                                // list and leaves the map unchanged. Example: friends 5 and 9 in
                                // one city end up as that title → ["5", "9"].
                                if (itemList == null) itemList = new ArrayList<>();
                                // The id goes through ConverterUtil.getIntFromStringDouble and is
                                // joined to "" so the list holds strings. A null result from the
                                // converter would be stored as the text "null".
                                itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));
                                sortedFriends.put(cityTitle, itemList);
                            } else {
                                // Friends without a city object share this "city not given" label,
                                // so in this grouping each friend lands in exactly one group.
                                cityTitle = "Город не указан";
                                List<String> itemList = sortedFriends.get(cityTitle);
                                if (itemList == null) itemList = new ArrayList<>();
                                itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));
                                sortedFriends.put(cityTitle, itemList);
                            }
                        }

                        // Hands the finished map to the main thread. After this the worker only
                        // reads it, for the log line.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onSuccess(sortedFriends);

                            }
                        });
                        // Runs on the worker and may run before or after the posted onSuccess.
                        L.d("sortedFriends = " + sortedFriends);
                    }
                });
                // start rather than run; calling run would do the grouping on the callback's own
                // thread.
                thread.start();
            }
        }, id, fields);
    }

    // пол
    public static void getSortedBySex(final OnAnalysisListener onServerResult, final String id) {

        // Requests "sex", which the loop reads as a numeric code used as an array index.
        final String fields = "sex";

        ServiceManager.getFriendsCustomFields(new ServiceManager.IOnGetFriends() {
            @Override
            public void failureQuery(RetrofitError error) {
                L.d("RetrofitError = " + error);
                onServerResult.onError();
            }

            @Override
            public void successQuery(final List<Map<String, Object>> friends, Integer count, Response response) {
                // Same main-looper hand-off as in the city grouping: onSuccess runs on the UI
                // thread.
                final Handler handler = new Handler(Looper.getMainLooper());

                // One worker thread per successful response, as in every grouping here.
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Filled only by the worker until the post below.
                        Map<String, List<String>> sortedFriends = new HashMap<>();

                        for (Map<String, Object> friend : friends) {

                            // A friend without "sex" (a deleted page) goes under "not given"
                            // (code 0). Friends whose value converts to null are left out of every
                            // group.
                            Integer valueSorted = friend.get("sex") == null ? Integer.valueOf(0) : ConverterUtil.getIntFromStringDouble(friend.get("sex").toString());

                            // Keeps a null Integer from being unboxed as an array index in the
                            // next step.
                            if (valueSorted != null) {

                                String valueTitle;

                                // The code indexes Define.sex directly, so the label text comes
                                // from that array. The missing-field default 0 selects
                                // Define.sex[0], and every code the server sends must be a valid
                                // index into the array.
                                valueTitle = Define.sex[valueSorted];

                                List<String> itemList = sortedFriends.get(valueTitle);

                                // Same get-or-create step as in the city grouping.
                                if (itemList == null) itemList = new ArrayList<>();

                                // Stores the friend id as a string, like every other grouping.
                                itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));

                                sortedFriends.put(valueTitle, itemList);

                            }
                        }
                        // Delivery happens on the main thread; the worker then only logs.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onSuccess(sortedFriends);
                            }
                        });
                        L.d("sortedFriends = " + sortedFriends);
                    }
                });
                thread.start();
            }
        }, id, fields);
    }

    // по дате рождения
    public static void getSortedByAge(final OnAnalysisListener onServerResult, final String id) {

        // "bdate" is also requested by the month and zodiac groupings; each one reads it
        // differently.
        final String fields = "bdate";

        ServiceManager.getFriendsCustomFields(new ServiceManager.IOnGetFriends() {
            @Override
            public void failureQuery(RetrofitError error) {
                L.d("RetrofitError = " + error);
                onServerResult.onError();
            }

            @Override
            public void successQuery(final List<Map<String, Object>> friends, Integer count, Response response) {
                final Handler handler = new Handler(Looper.getMainLooper());

                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, List<String>> sortedFriends = new HashMap<>();

                        for (Map<String, Object> friend : friends) {

                            // The birthday as sent for this friend, or null when the map has no
                            // "bdate" entry.
                            Object objectSorted = friend.get("bdate");
                            String valueTitle;
                            if (objectSorted != null){
                                String valueSorted = objectSorted.toString() ;
                                // matches() requires the whole string to fit: digits, any single
                                // character, digits, any single character, then a four-digit year.
                                // The dots are unescaped, so any character is accepted as a
                                // separator. Example: "7.11.1990" passes, while "7.11" has no
                                // year, fails, and goes to the placeholder because no age can be
                                // computed from it.
                                if (valueSorted.matches("\\d+.\\d+.\\d{4}")) {
                                    L.d("valueSorted = " + valueSorted);
                                    // The age is DateHandler.getDiffYears between the parsed
                                    // birthday and the current date. The label is that number
                                    // followed directly by "лет", so 25 gives "25лет" and each
                                    // distinct age forms its own group.
                                    int age = DateHandler.getDiffYears(DateHandler.convertStringToDateVK(valueSorted), new Date());
                                    valueTitle = age + "лет";
                                }else{
                                    // A birthday without a year shares the "age not given" label
                                    // with a missing birthday.
                                    valueTitle = "Возраст не указан";
                                }
                            }else{
                                // No bdate at all: same placeholder as a birthday without a year.
                                valueTitle = "Возраст не указан";
                            }

                            // Get-or-create, as in the other groupings; each friend is added to
                            // exactly one age label.
                            List<String> itemList = sortedFriends.get(valueTitle);

                            if (itemList == null) itemList = new ArrayList<>();

                            itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));

                            sortedFriends.put(valueTitle, itemList);
                        }
                        // Delivers the map on the main thread through the handler created before
                        // the worker started.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onSuccess(sortedFriends);

                            }
                        });
                        L.d("sortedFriends = " + sortedFriends);
                    }
                });
                thread.start();
            }
        }, id, fields);
    }

    // по университету
    public static void getSortedByUniversity(final OnAnalysisListener onServerResult, final String id) {

        // Requests "universities", which holds a list of entries for each friend.
        final String fields = "universities";

        ServiceManager.getFriendsCustomFields(new ServiceManager.IOnGetFriends() {
            @Override
            public void failureQuery(RetrofitError error) {
                L.d("RetrofitError = " + error);
                onServerResult.onError();
            }

            @Override
            public void successQuery(final List<Map<String, Object>> friends, Integer count, Response response) {
                final Handler handler = new Handler(Looper.getMainLooper());

                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, List<String>> sortedFriends = new HashMap<>();

                        for (Map<String, Object> friend : friends) {

                            // Raw cast to a list of maps; each element is read for its "name"
                            // string below.
                            List<Map<String, Object>> selectValueList = (List) friend.get("universities");
                            String universityTitle;
                            if (selectValueList != null) {
                                // The friend is added once per university entry, so one id can sit
                                // under several universities, or twice under one if it is listed
                                // twice. A present but empty list adds the friend to no group.
                                for (Map<String, Object> selectValue : selectValueList) {

                                    // The university name is used as the key exactly as sent.
                                    universityTitle = selectValue.get("name").toString();

                                    List<String> itemList = sortedFriends.get(universityTitle);

                                    if (itemList == null) itemList = new ArrayList<>();

                                    itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));

                                    sortedFriends.put(universityTitle, itemList);
                                }
                            } else {
                                // Reached only when the universities field is missing, not when
                                // the list is empty.
                                universityTitle = "Университет не указан";
                                List<String> itemList = sortedFriends.get(universityTitle);
                                if (itemList == null) itemList = new ArrayList<>();
                                itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));
                                sortedFriends.put(universityTitle, itemList);
                            }
                        }

                        // Same main-thread delivery as the other groupings.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onSuccess(sortedFriends);

                            }
                        });
                        L.d("sortedFriends = " + sortedFriends);
                    }
                });
                thread.start();
            }
        }, id, fields);
    }

    // по факультету
    public static void getSortedByFaculty(final OnAnalysisListener onServerResult, final String id) {

        // Same field as the university grouping, but the key is the faculty name inside each
        // university entry.
        final String fields = "universities";

        ServiceManager.getFriendsCustomFields(new ServiceManager.IOnGetFriends() {
            @Override
            public void failureQuery(RetrofitError error) {
                L.d("RetrofitError = " + error);
                onServerResult.onError();
            }

            @Override
            public void successQuery(final List<Map<String, Object>> friends, Integer count, Response response) {
                final Handler handler = new Handler(Looper.getMainLooper());

                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, List<String>> sortedFriends = new HashMap<>();

                        for (Map<String, Object> friend : friends) {

                            List<Map<String, Object>> selectValueList = (List) friend.get("universities");

                            String facultyTitle;

                            if (selectValueList != null) {

                                // One add per university entry. A friend with two entries that
                                // both lack a faculty is added twice to the placeholder group.
                                for (Map<String, Object> selectValue : selectValueList) {

                                    // A null faculty_name uses the "faculty not given" label and
                                    // avoids calling toString on null.
                                    if (selectValue.get("faculty_name") != null) {
                                        facultyTitle = selectValue.get("faculty_name").toString();
                                    } else {
                                        facultyTitle = "Факультет не указан";
                                    }

                                    // An empty faculty name maps to the same label, so blank and
                                    // missing faculties form one group.
                                    if (facultyTitle.isEmpty())
                                        facultyTitle = "Факультет не указан";

                                    List<String> itemList = sortedFriends.get(facultyTitle);

                                    if (itemList == null) itemList = new ArrayList<>();

                                    itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));

                                    sortedFriends.put(facultyTitle, itemList);
                                }
                            } else {
                                // No universities field: the friend is counted once under the
                                // placeholder.
                                facultyTitle = "Факультет не указан";
                                List<String> itemList = sortedFriends.get(facultyTitle);
                                if (itemList == null) itemList = new ArrayList<>();
                                itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));
                                sortedFriends.put(facultyTitle, itemList);
                            }
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onSuccess(sortedFriends);

                            }
                        });
                        L.d("sortedFriends = " + sortedFriends);
                    }
                });
                thread.start();
            }
        }, id, fields);
    }

    // по месяцу рождения
    public static void getSortedByMonth(final OnAnalysisListener onServerResult, final String id) {

        // Reads the same bdate as the age grouping but only uses its month part.
        final String fields = "bdate";

        ServiceManager.getFriendsCustomFields(new ServiceManager.IOnGetFriends() {
            @Override
            public void failureQuery(RetrofitError error) {
                L.d("RetrofitError = " + error);
                onServerResult.onError();
            }

            @Override
            public void successQuery(final List<Map<String, Object>> friends, Integer count, Response response) {
                final Handler handler = new Handler(Looper.getMainLooper());

                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, List<String>> sortedFriends = new HashMap<>();

                        for (Map<String, Object> friend : friends) {

                            Object objectSorted = friend.get("bdate");
                            String valueTitle;
                            if (objectSorted != null){
                                String valueSorted = objectSorted.toString() ;
                                // split takes a regex, so the dot is escaped here. "12.5.1990"
                                // yields ["12", "5", "1990"] and "12.5" yields ["12", "5"], so the
                                // year is optional for this grouping.
                                String[] parts = valueSorted.split("\\.");
                                // The second part is parsed as an int and used directly as an
                                // index into Define.monthList, so "12.5" selects monthList[5]. The
                                // value needs at least two dot-separated parts, with the second
                                // one numeric.
                                valueTitle = Define.monthList[Integer.parseInt(parts[1])];
                            }else{
                                // Friends without a birthday share the "month not given" label.
                                valueTitle = "Месяц не указан";
                            }

                            // Each friend goes into exactly one month group or the placeholder.
                            List<String> itemList = sortedFriends.get(valueTitle);

                            if (itemList == null) itemList = new ArrayList<>();

                            itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));

                            sortedFriends.put(valueTitle, itemList);
                        }
                        // Main-thread delivery, as elsewhere.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onSuccess(sortedFriends);

                            }
                        });
                        L.d("sortedFriends = " + sortedFriends);
                    }
                });
                thread.start();
            }
        }, id, fields);
    }

    // по знаку зодиака
    public static void getSortedByZodiak(final OnAnalysisListener onServerResult, final String id) {

        // The whole bdate is passed on to the zodiac lookup.
        final String fields = "bdate";

        ServiceManager.getFriendsCustomFields(new ServiceManager.IOnGetFriends() {
            @Override
            public void failureQuery(RetrofitError error) {
                L.d("RetrofitError = " + error);
                onServerResult.onError();
            }

            @Override
            public void successQuery(final List<Map<String, Object>> friends, Integer count, Response response) {
                final Handler handler = new Handler(Looper.getMainLooper());

                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, List<String>> sortedFriends = new HashMap<>();

                        for (Map<String, Object> friend : friends) {

                            Object objectSorted = friend.get("bdate");
                            String valueTitle;
                            if (objectSorted != null){
                                String valueSorted = objectSorted.toString() ;
                                // The full bdate string, with or without a year, goes to
                                // ZodiacUtils.getZodiac, and the string it returns is the key
                                // unchanged.
                                valueTitle = ZodiacUtils.getZodiac(valueSorted);
                            }else{
                                // No birthday: "zodiac not given" label.
                                valueTitle = "Зодиак не указан";
                            }

                            // Get-or-create on the returned sign name.
                            List<String> itemList = sortedFriends.get(valueTitle);

                            if (itemList == null) itemList = new ArrayList<>();

                            itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));

                            sortedFriends.put(valueTitle, itemList);
                        }
                        // Main-thread delivery.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onSuccess(sortedFriends);

                            }
                        });
                        L.d("sortedFriends = " + sortedFriends);
                    }
                });
                thread.start();
            }
        }, id, fields);
    }

    // семейное положение
    public static void getSortedByRelation(final OnAnalysisListener onServerResult, final String id) {

        // Requests "relation", read as a numeric code that indexes Define.relations.
        final String fields = "relation";

        ServiceManager.getFriendsCustomFields(new ServiceManager.IOnGetFriends() {
            @Override
            public void failureQuery(RetrofitError error) {
                L.d("RetrofitError = " + error);
                onServerResult.onError();
            }

            @Override
            public void successQuery(final List<Map<String, Object>> friends, Integer count, Response response) {
                final Handler handler = new Handler(Looper.getMainLooper());

                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, List<String>> sortedFriends = new HashMap<>();

                        for (Map<String, Object> friend : friends) {

                            Object objectSorted = friend.get("relation");
                            String valueTitle;
                            if (objectSorted != null){
                                // The converter's result is unboxed to a primitive int here and
                                // then indexes Define.relations, so the code must lie within that
                                // array's bounds.
                                int valueSorted = ConverterUtil.getIntFromStringDouble(objectSorted.toString());
                                valueTitle = Define.relations[valueSorted];
                            }else{
                                valueTitle = "Статус не указан";
                            }

                            // The "any status" entry is folded into "status not given", so it
                            // never forms a group of its own. Example: a code whose
                            // Define.relations entry is "Любой статус" is counted under "Статус не
                            // указан", together with friends who have no relation field.
                            if(valueTitle.equals("Любой статус")){
                                valueTitle = "Статус не указан";
                            }

                            // Each friend lands in exactly one relation group.
                            List<String> itemList = sortedFriends.get(valueTitle);

                            if (itemList == null) itemList = new ArrayList<>();

                            itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));

                            sortedFriends.put(valueTitle, itemList);
                        }
                        // Main-thread delivery.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onSuccess(sortedFriends);

                            }
                        });
                        L.d("sortedFriends = " + sortedFriends);
                    }
                });
                thread.start();
            }
        }, id, fields);
    }

    // главное в жизни
    public static void getSortedByMainLife(final OnAnalysisListener onServerResult, final String id) {

        // "personal" is one nested object with several sub-keys. Six methods request it, and each
        // reads a different key from it.
        final String fields = "personal";

        ServiceManager.getFriendsCustomFields(new ServiceManager.IOnGetFriends() {
            @Override
            public void failureQuery(RetrofitError error) {
                L.d("RetrofitError = " + error);
                onServerResult.onError();
            }

            @Override
            public void successQuery(final List<Map<String, Object>> friends, Integer count, Response response) {
                final Handler handler = new Handler(Looper.getMainLooper());

                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, List<String>> sortedFriends = new HashMap<>();

                        for (Map<String, Object> friend : friends) {

                            // Starts as null, so a missing personal object and a failed cast both
                            // lead to the placeholder below.
                            Map<String, Object> personal = null;
                            try{
                                // Only the Map type is checked at runtime, because the generic
                                // parameters are erased. A value of another type throws
                                // ClassCastException, which the empty catch swallows, leaving
                                // personal null.
                                personal = (Map<String, Object>) friend.get("personal");
                            }catch (Exception e){

                            }
                            String valueTitle;
                            if (personal != null) {
                                // life_main is a numeric code indexing Define.lifeMain.
                                Object life_main = personal.get("life_main");
                                if (life_main != null){
                                    // Unboxed to int, so the converter must return a non-null
                                    // value for this key.
                                    int valueSorted = ConverterUtil.getIntFromStringDouble(life_main.toString());
                                    valueTitle = Define.lifeMain[valueSorted];
                                }else{
                                    valueTitle = "Статус не указан";
                                }
                            }else{
                                valueTitle = "Статус не указан";
                            }

                            // "Not selected" is merged into "status not given", so friends who
                            // left the answer unset and friends with no personal data form one
                            // group.
                            if(valueTitle.equals("Не выбрано")){
                                valueTitle = "Статус не указан";
                            }

                            List<String> itemList = sortedFriends.get(valueTitle);

                            if (itemList == null) itemList = new ArrayList<>();

                            // Same id-to-string step as every grouping.
                            itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));

                            sortedFriends.put(valueTitle, itemList);
                        }
                        // Main-thread delivery.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onSuccess(sortedFriends);

                            }
                        });
                        L.d("sortedFriends = " + sortedFriends);
                    }
                });
                thread.start();
            }
        }, id, fields);
    }

    // главное в людях
    public static void getSortedByMainPeople(final OnAnalysisListener onServerResult, final String id) {

        // Same "personal" request as the previous method; only the sub-key read differs.
        final String fields = "personal";

        ServiceManager.getFriendsCustomFields(new ServiceManager.IOnGetFriends() {
            @Override
            public void failureQuery(RetrofitError error) {
                L.d("RetrofitError = " + error);
                onServerResult.onError();
            }

            @Override
            public void successQuery(final List<Map<String, Object>> friends, Integer count, Response response) {
                final Handler handler = new Handler(Looper.getMainLooper());

                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, List<String>> sortedFriends = new HashMap<>();

                        for (Map<String, Object> friend : friends) {

                            Map<String, Object> personal = null;
                            try{
                                // Same swallowed ClassCastException handling: a non-Map value
                                // leaves personal null.
                                personal = (Map<String, Object>) friend.get("personal");
                            }catch (Exception e){

                            }

                            String valueTitle;
                            if (personal != null) {
                                // people_main is a numeric code indexing Define.peopleMain.
                                Object people_main = personal.get("people_main");
                                if (people_main != null){
                                    int valueSorted = ConverterUtil.getIntFromStringDouble(people_main.toString());
                                    valueTitle = Define.peopleMain[valueSorted];
                                }else{
                                    valueTitle = "Статус не указан";
                                }
                            }else{
                                valueTitle = "Статус не указан";
                            }

                            // Unset answers join the missing-data group, as in the life_main
                            // grouping.
                            if(valueTitle.equals("Не выбрано")){
                                valueTitle = "Статус не указан";
                            }

                            List<String> itemList = sortedFriends.get(valueTitle);

                            if (itemList == null) itemList = new ArrayList<>();

                            // Adds the id under the chosen label.
                            itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));

                            sortedFriends.put(valueTitle, itemList);
                        }
                        // Main-thread delivery.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onSuccess(sortedFriends);

                            }
                        });
                        L.d("sortedFriends = " + sortedFriends);
                    }
                });
                thread.start();
            }
        }, id, fields);
    }


    // курит
    public static void getSortedBySmocking(final OnAnalysisListener onServerResult, final String id) {

        // Same "personal" request; this grouping reads "smoking".
        final String fields = "personal";

        ServiceManager.getFriendsCustomFields(new ServiceManager.IOnGetFriends() {
            @Override
            public void failureQuery(RetrofitError error) {
                L.d("RetrofitError = " + error);
                onServerResult.onError();
            }

            @Override
            public void successQuery(final List<Map<String, Object>> friends, Integer count, Response response) {
                final Handler handler = new Handler(Looper.getMainLooper());

                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, List<String>> sortedFriends = new HashMap<>();

                        for (Map<String, Object> friend : friends) {

                            Map<String, Object> personal = null;
                            try{
                                // A non-Map personal value is treated as absent.
                                personal = (Map<String, Object>) friend.get("personal");
                            }catch (Exception e){

                            }

                            String valueTitle;

                            if (personal != null) {

                                // Null when the friend has personal data but no smoking answer.
                                Object smoking = personal.get("smoking");
                                if (smoking != null){
                                    int valueSorted = ConverterUtil.getIntFromStringDouble(smoking.toString());
                                    // Smoking and alcohol share the Define.smokingOrAlcohol
                                    // labels, so these two groupings produce keys from the same
                                    // set.
                                    valueTitle = Define.smokingOrAlcohol[valueSorted];
                                }else{
                                    valueTitle = "Статус не указан";
                                }
                            }else{
                                valueTitle = "Статус не указан";
                            }

                            // Merges the "not selected" label into the placeholder.
                            if(valueTitle.equals("Не выбрано")){
                                valueTitle = "Статус не указан";
                            }

                            List<String> itemList = sortedFriends.get(valueTitle);

                            if (itemList == null) itemList = new ArrayList<>();

                            // One entry per friend.
                            itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));

                            sortedFriends.put(valueTitle, itemList);
                        }
                        // Main-thread delivery.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onSuccess(sortedFriends);

                            }
                        });
                        L.d("sortedFriends = " + sortedFriends);
                    }
                });
                thread.start();
            }
        }, id, fields);
    }

    // алкоголь
    public static void getSortedByAlco(final OnAnalysisListener onServerResult, final String id) {

        // Same "personal" request; this grouping reads "alcohol".
        final String fields = "personal";

        ServiceManager.getFriendsCustomFields(new ServiceManager.IOnGetFriends() {
            @Override
            public void failureQuery(RetrofitError error) {
                L.d("RetrofitError = " + error);
                onServerResult.onError();
            }

            @Override
            public void successQuery(final List<Map<String, Object>> friends, Integer count, Response response) {
                final Handler handler = new Handler(Looper.getMainLooper());

                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, List<String>> sortedFriends = new HashMap<>();

                        for (Map<String, Object> friend : friends) {

                            Map<String, Object> personal = null;
                            try{
                                // Same cast-and-swallow pattern: anything that is not a Map counts
                                // as no personal data.
                                personal = (Map<String, Object>) friend.get("personal");
                            }catch (Exception e){

                            }

                            String valueTitle;

                            if (personal != null) {

                                // Null when this answer is missing from the personal object.
                                Object alcohol = personal.get("alcohol");
                                if (alcohol != null){
                                    int valueSorted = ConverterUtil.getIntFromStringDouble(alcohol.toString());
                                    // Uses the same label array as the smoking grouping.
                                    valueTitle = Define.smokingOrAlcohol[valueSorted];
                                }else{
                                    valueTitle = "Статус не указан";
                                }
                            }else{
                                valueTitle = "Статус не указан";
                            }

                            // Unset answers join the placeholder group.
                            if(valueTitle.equals("Не выбрано")){
                                valueTitle = "Статус не указан";
                            }

                            List<String> itemList = sortedFriends.get(valueTitle);

                            if (itemList == null) itemList = new ArrayList<>();

                            // Adds the id under the chosen label.
                            itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));

                            sortedFriends.put(valueTitle, itemList);
                        }
                        // Main-thread delivery.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onSuccess(sortedFriends);

                            }
                        });
                        L.d("sortedFriends = " + sortedFriends);
                    }
                });
                thread.start();
            }
        }, id, fields);
    }


    // по политике
    public static void getSortedByPolitic(final OnAnalysisListener onServerResult, final String id) {

        // Same "personal" request; this grouping reads "political".
        final String fields = "personal";

        ServiceManager.getFriendsCustomFields(new ServiceManager.IOnGetFriends() {
            @Override
            public void failureQuery(RetrofitError error) {
                L.d("RetrofitError = " + error);
                onServerResult.onError();
            }

            @Override
            public void successQuery(final List<Map<String, Object>> friends, Integer count, Response response) {
                final Handler handler = new Handler(Looper.getMainLooper());

                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, List<String>> sortedFriends = new HashMap<>();

                        for (Map<String, Object> friend : friends) {

                            Map<String, Object> personal = null;
                            try{
                                // A non-Map value leaves personal null and leads to the
                                // placeholder.
                                personal = (Map<String, Object>) friend.get("personal");
                            }catch (Exception e){

                            }

                            String valueTitle;

                            if (personal != null) {

                                // Numeric code for political views, or null when not given.
                                Object political = personal.get("political");
                                if (political != null){
                                    int valueSorted = ConverterUtil.getIntFromStringDouble(political.toString());
                                    // Indexes Define.politic, so the code must be within that
                                    // array's bounds.
                                    valueTitle = Define.politic[valueSorted];
                                }else{
                                    valueTitle = "Статус не указан";
                                }
                            }else{
                                valueTitle = "Статус не указан";
                            }

                            // Merges "not selected" into the placeholder.
                            if(valueTitle.equals("Не выбрано")){
                                valueTitle = "Статус не указан";
                            }

                            List<String> itemList = sortedFriends.get(valueTitle);

                            if (itemList == null) itemList = new ArrayList<>();

                            // Adds the id under the chosen label.
                            itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));

                            sortedFriends.put(valueTitle, itemList);
                        }
                        // Main-thread delivery.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onSuccess(sortedFriends);

                            }
                        });
                        L.d("sortedFriends = " + sortedFriends);
                    }
                });
                thread.start();
            }
        }, id, fields);
    }

    // по религии
    public static void getSortedByReligion(final OnAnalysisListener onServerResult, final String id) {

        // Same "personal" request; this grouping reads "religion".
        final String fields = "personal";

        ServiceManager.getFriendsCustomFields(new ServiceManager.IOnGetFriends() {
            @Override
            public void failureQuery(RetrofitError error) {
                L.d("RetrofitError = " + error);
                onServerResult.onError();
            }

            @Override
            public void successQuery(final List<Map<String, Object>> friends, Integer count, Response response) {
                final Handler handler = new Handler(Looper.getMainLooper());

                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, List<String>> sortedFriends = new HashMap<>();

                        for (Map<String, Object> friend : friends) {

                            Map<String, Object> personal = null;
                            try{
                                // Same swallowed-cast handling as the other personal groupings.
                                personal = (Map<String, Object>) friend.get("personal");
                            }catch (Exception e){

                            }

                            String valueTitle;

                            if (personal != null) {

                                // Null when religion is not given.
                                Object religion = personal.get("religion");
                                if (religion != null){
                                    // Unlike the other personal fields, religion is used as text
                                    // rather than as an index, so each distinct string forms its
                                    // own group and no label array limits the keys.
                                    valueTitle = religion.toString();
                                }else{
                                    valueTitle = "Статус не указан";
                                }
                            }else{
                                valueTitle = "Статус не указан";
                            }

                            // Only an exact match with "Не выбрано" is merged here; any other
                            // free-text value stays as its own group.
                            if(valueTitle.equals("Не выбрано")){
                                valueTitle = "Статус не указан";
                            }

                            List<String> itemList = sortedFriends.get(valueTitle);

                            if (itemList == null) itemList = new ArrayList<>();

                            // Adds the id under the religion text or the placeholder.
                            itemList.add("" + ConverterUtil.getIntFromStringDouble(friend.get("id").toString()));

                            sortedFriends.put(valueTitle, itemList);
                        }
                        // Main-thread delivery of the finished map.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onSuccess(sortedFriends);

                            }
                        });
                        // Logged on the worker after the post, so it may run after the listener
                        // has already received the map.
                        L.d("sortedFriends = " + sortedFriends);
                    }
                });
                // Starts the worker; this callback returns right away.
                thread.start();
            }
        }, id, fields);
    }




}
