package ru.drarira.vksecrets.restutils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

import ru.drarira.vksecrets.controller.SearchCache;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.utils.ConverterUtil;

/**
 * VK API calls made through Retrofit (the rest of the app uses VKRequest). Each call is an HTTPS
 * POST to https://api.vk.com/method/&lt;method&gt; with the signed-in user's token, as the VK SDK
 * sends it. The answer's "response" is unwrapped, and so is "response.items" where VK pages a
 * list. Callbacks come on the main thread. Lists handed to them are new ArrayLists the caller may
 * change.
 * <p>
 * Numbers: Gson parses every JSON number as Double. In each row the row's own whole-number values
 * (id, online, sex, friend_status...) are turned into Integer (Long if too big), so ids print as
 * "123" and not as "1.23456789E8", and the profile menu's (Integer) casts hold. Values inside
 * nested objects (personal, city, last_seen...) stay Double as Gson gives them; Alarm casts
 * personal.political to double.
 * <p>
 * A VK error answer ({"error": {...}}) goes to failureQuery, after up to three retries one second
 * apart when VK says "too many requests per second" (error 6).
 */
public class ServiceManager {

    /**
     * Application context, set by the Application at start. Used for the saved search filter.
     */
    public static Context context;

    private static final String API_URL = "https://api.vk.com/method";
    private static final String DEFAULT_API_VERSION = "5.21";

    /**
     * Fields of a user profile: everything the profile pages, the favorites tracker (Alarm) and
     * the user lists read.
     */
    private static final String USER_FIELDS = "sex,bdate,city,country,photo_50,photo_100,photo_200,photo_max,"
            + "photo_id,online,domain,screen_name,has_mobile,contacts,connections,site,education,universities,"
            + "status,last_seen,followers_count,common_count,relation,relatives,personal,nickname,verified,"
            + "wall_comments,activities,interests,music,movies,tv,books,games,about,quotes,can_post,"
            + "can_write_private_message,friend_status";

    /**
     * Fields of a row in a user list (search results, friend lists).
     */
    private static final String LIST_FIELDS = "sex,bdate,city,photo_50,photo_100,online,domain,last_seen,friend_status";

    private static final String FRIENDS_FIELDS = "domain,photo_50";

    private static final int SEARCH_COUNT = 100;
    private static final int RETRY_COUNT = 3;
    private static final long RETRY_DELAY = 1000;
    private static final int ERROR_TOO_MANY_REQUESTS = 6;

    private static VkApi api;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface IOnQueryList {
        void successQuery(List<Map<String, Object>> list, Response response);

        void failureQuery(RetrofitError error);
    }

    public interface IOnGetFriends {
        void successQuery(List<Map<String, Object>> friends, Integer count, Response response);

        void failureQuery(RetrofitError error);
    }

    interface VkApi {
        @FormUrlEncoded
        @POST("/{method}")
        void call(@Path("method") String method, @FieldMap Map<String, String> params, Callback<Map<String, Object>> callback);
    }

    /**
     * users.get for a comma-separated id list ("1,2," with the trailing comma is fine). An empty
     * list answers an empty list at once: VK would answer the signed-in user instead.
     */
    public static void getUserVkProfile(final IOnQueryList onQueryList, String commaIds) {
        String ids = trimIds(commaIds);
        if (ids.isEmpty()) {
            deliverEmpty(onQueryList, "users.get");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("user_ids", ids);
        params.put("fields", USER_FIELDS);
        queryList(onQueryList, "users.get", params);
    }

    /**
     * friends.get of the user with domain and photo_50 (the favorites' friend tracking).
     */
    public static void getFriends(IOnGetFriends onGetFriends, String userId) {
        getFriendsCustomFields(onGetFriends, userId, FRIENDS_FIELDS);
    }

    /**
     * friends.get with the fewest fields that still give rows as objects; callers read only "id".
     */
    public static void getFriendsShort(IOnGetFriends onGetFriends, String userId) {
        getFriendsCustomFields(onGetFriends, userId, "domain");
    }

    public static void getFriendsCustomFields(final IOnGetFriends onGetFriends, String userId, String fields) {
        Map<String, String> params = new HashMap<>();
        if (userId != null && !userId.isEmpty()) params.put("user_id", userId);
        if (fields != null && !fields.isEmpty()) params.put("fields", fields);
        call("friends.get", params, new VkCallback() {
            @Override
            void onResponse(Object response, Response rawResponse) {
                List<Map<String, Object>> friends = toRows(response);
                Integer count = null;
                if (response instanceof Map) {
                    Object countObject = ((Map) response).get("count");
                    if (countObject != null) count = ConverterUtil.getIntFromStringDouble(countObject.toString());
                }
                if (count == null) count = friends.size();
                onGetFriends.successQuery(friends, count, rawResponse);
            }

            @Override
            void onFailure(RetrofitError error) {
                onGetFriends.failureQuery(error);
            }
        });
    }

    /**
     * database.getCountries, all of them (id, title).
     */
    public static void getVkCountry(IOnQueryList onQueryList) {
        Map<String, String> params = new HashMap<>();
        params.put("need_all", "1");
        params.put("count", "1000");
        queryList(onQueryList, "database.getCountries", params);
    }

    /**
     * database.getCitiesById for a comma-separated id list (id, title).
     */
    public static void getVkCitiesById(IOnQueryList onQueryList, String cityIds) {
        String ids = trimIds(cityIds);
        if (ids.isEmpty()) {
            deliverEmpty(onQueryList, "database.getCitiesById");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("city_ids", ids);
        queryList(onQueryList, "database.getCitiesById", params);
    }

    /**
     * database.getCities of a country whose title starts with query; an empty query gives the main
     * cities (id, title).
     */
    public static void searchVkCities(IOnQueryList onQueryList, String countryId, String query) {
        Map<String, String> params = new HashMap<>();
        params.put("country_id", countryId == null ? "" : countryId);
        if (query != null && !query.trim().isEmpty()) params.put("q", query.trim());
        params.put("count", "100");
        queryList(onQueryList, "database.getCities", params);
    }

    /**
     * The first search page from the saved filter. When the search text names a user ("id123",
     * as the filter saves a text starting with a digit, or a vk.com/... link), that user is looked
     * up with users.get and put at the top of the results.
     */
    public static void getUsersFromVkWithFoundedId(final IOnQueryList onQueryList, final int offset) {
        String userRef = getUserReference(getSearchText());
        if (userRef == null) {
            getUsersFromVk(onQueryList, offset, null);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("user_ids", userRef);
        params.put("fields", LIST_FIELDS);
        call("users.get", params, new VkCallback() {
            @Override
            void onResponse(Object response, Response rawResponse) {
                List<Map<String, Object>> users = toRows(response);
                Map<String, Object> founded = null;
                if (!users.isEmpty() && users.get(0).get("deactivated") == null) founded = users.get(0);
                L.d("founded user = " + founded);
                getUsersFromVk(onQueryList, offset, founded);
            }

            @Override
            void onFailure(RetrofitError error) {
                // Not a user id after all: search by the text only.
                getUsersFromVk(onQueryList, offset, null);
            }
        });
    }

    /**
     * users.search page at offset with the saved filter: text, sex (AppPreferences.getSexType: 1
     * female, 2 male), relation status, age range, country ("" and "0" mean any) and city (only
     * with a country chosen, since the city choice is hidden without one). foundedUser, when not
     * null, is put first on the first page, without a second copy.
     */
    public static void getUsersFromVk(final IOnQueryList onQueryList, final int offset, final Map<String, Object> foundedUser) {
        Map<String, String> params = getSearchParameters();
        params.put("offset", "" + offset);
        params.put("count", "" + SEARCH_COUNT);
        params.put("fields", LIST_FIELDS);
        L.d("users.search params = " + params);

        call("users.search", params, new VkCallback() {
            @Override
            void onResponse(Object response, Response rawResponse) {
                List<Map<String, Object>> users = toRows(response);
                if (foundedUser != null && offset == 0) {
                    String foundedId = "" + foundedUser.get("id");
                    for (int i = users.size() - 1; i >= 0; i--) {
                        if (foundedId.equals("" + users.get(i).get("id"))) users.remove(i);
                    }
                    users.add(0, foundedUser);
                }
                onQueryList.successQuery(users, rawResponse);
            }

            @Override
            void onFailure(RetrofitError error) {
                onQueryList.failureQuery(error);
            }
        });
    }

    private static Map<String, String> getSearchParameters() {
        Map<String, String> params = new HashMap<>();
        String text = getSearchText();
        if (!text.isEmpty()) params.put("q", text);

        if (context != null) {
            int sex = AppPreferences.getSexType(context);
            if (sex == 1 || sex == 2) params.put("sex", "" + sex);

            int status = AppPreferences.FilterPreferences.getStatus(context);
            if (status > 0) params.put("status", "" + status);

            int ageFrom = AppPreferences.FilterPreferences.getAgeFrom(context);
            if (ageFrom > 0) params.put("age_from", "" + ageFrom);
            int ageTo = AppPreferences.FilterPreferences.getAgeTo(context);
            if (ageTo > 0) params.put("age_to", "" + ageTo);

            String country = AppPreferences.FilterPreferences.getCountry(context);
            if (country != null && !country.isEmpty() && !country.equals("0")) {
                params.put("country", country);
                String city = AppPreferences.FilterPreferences.getCity(context);
                if (city != null && !city.isEmpty()) params.put("city", city);
            }
        }

        // Values set through SearchCache.setParametersQuery ("c[name]" keys) override the saved
        // ones.
        HashMap<String, String> override = SearchCache.getParametersQuery();
        if (override != null) {
            for (Map.Entry<String, String> entry : override.entrySet()) {
                String key = entry.getKey();
                if (key == null || entry.getValue() == null) continue;
                if (key.startsWith("c[") && key.endsWith("]")) key = key.substring(2, key.length() - 1);
                if (entry.getValue().isEmpty()) params.remove(key);
                else params.put(key, entry.getValue());
            }
        }
        return params;
    }

    private static String getSearchText() {
        if (context == null) return "";
        String text = AppPreferences.FilterPreferences.getSearchText(context);
        return text == null ? "" : text.trim();
    }

    /**
     * "id123" gives "123"; "vk.com/durov" or "https://vk.com/id1" gives "durov" or "1"; anything
     * else null.
     */
    private static String getUserReference(String text) {
        if (text == null) return null;
        String value = text.trim();
        if (value.matches("id\\d+")) return value.substring(2);
        if (value.matches("(?i)(https?://)?(m\\.)?vk\\.com/[A-Za-z0-9_.]+/?")) {
            String name = value.replaceAll("/$", "");
            name = name.substring(name.lastIndexOf('/') + 1);
            if (name.matches("id\\d+")) return name.substring(2);
            return name;
        }
        return null;
    }

    private static void queryList(final IOnQueryList onQueryList, String method, Map<String, String> params) {
        call(method, params, new VkCallback() {
            @Override
            void onResponse(Object response, Response rawResponse) {
                onQueryList.successQuery(toRows(response), rawResponse);
            }

            @Override
            void onFailure(RetrofitError error) {
                onQueryList.failureQuery(error);
            }
        });
    }

    private static void deliverEmpty(final IOnQueryList onQueryList, final String method) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onQueryList.successQuery(new ArrayList<Map<String, Object>>(),
                        new Response(API_URL + "/" + method, 200, "OK", Collections.<Header>emptyList(), null));
            }
        });
    }

    private static void call(String method, Map<String, String> params, VkCallback callback) {
        Map<String, String> fullParams = new HashMap<>(params);
        VKAccessToken token = null;
        try {
            token = VKSdk.getAccessToken();
        } catch (RuntimeException e) {
            // The SDK reads a saved token through its context, which exists only after
            // VKSdk.initialize: without it the call goes without a token and VK answers error 5.
            L.d("no VK token = " + e);
        }
        if (token != null && token.accessToken != null) fullParams.put("access_token", token.accessToken);
        String version = VKSdk.getApiVersion();
        fullParams.put("v", version != null ? version : DEFAULT_API_VERSION);
        fullParams.put("lang", "ru");
        fullParams.put("https", "1");

        callback.method = method;
        callback.params = fullParams;
        getApi().call(method, fullParams, callback);
    }

    private static synchronized VkApi getApi() {
        if (api == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(API_URL)
                    .setClient(new UrlConnectionClient())
                    .setExecutors(Executors.newCachedThreadPool(), new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            mainHandler.post(command);
                        }
                    })
                    .build();
            api = restAdapter.create(VkApi.class);
        }
        return api;
    }

    private static String trimIds(String ids) {
        if (ids == null) return "";
        String result = ids.trim();
        while (result.startsWith(",")) result = result.substring(1);
        while (result.endsWith(",")) result = result.substring(0, result.length() - 1);
        return result.trim();
    }

    /**
     * The rows of an unwrapped answer: the list itself, or its "items". A bare number (an id list
     * asked without fields) becomes a row with only "id".
     */
    private static List<Map<String, Object>> toRows(Object response) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Object list = response;
        if (response instanceof Map) {
            Map map = (Map) response;
            list = map.containsKey("items") ? map.get("items") : Collections.singletonList(map);
        }
        if (!(list instanceof List)) return rows;

        for (Object item : (List) list) {
            if (item instanceof Map) {
                rows.add(normalizeRow((Map<String, Object>) item));
            } else if (item instanceof Number) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", normalizeNumber((Number) item));
                rows.add(row);
            }
        }
        return rows;
    }

    private static Map<String, Object> normalizeRow(Map<String, Object> item) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : item.entrySet()) {
            Object value = entry.getValue();
            row.put(entry.getKey(), value instanceof Number ? normalizeNumber((Number) value) : value);
        }
        return row;
    }

    private static Object normalizeNumber(Number number) {
        double value = number.doubleValue();
        if (value != Math.rint(value) || Double.isInfinite(value)) return number;
        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) return (int) value;
        if (value >= Long.MIN_VALUE && value <= Long.MAX_VALUE) return (long) value;
        return number;
    }

    /**
     * Unwraps VK's answer and turns a VK error into failure, retrying "too many requests".
     */
    private abstract static class VkCallback implements Callback<Map<String, Object>> {
        String method;
        Map<String, String> params;
        private int retries = 0;

        abstract void onResponse(Object response, Response rawResponse);

        abstract void onFailure(RetrofitError error);

        @Override
        public void success(Map<String, Object> body, Response rawResponse) {
            String url = rawResponse != null ? rawResponse.getUrl() : API_URL + "/" + method;
            if (body == null) {
                onFailure(RetrofitError.unexpectedError(url, new IllegalStateException("VK " + method + ": empty answer")));
                return;
            }
            Object error = body.get("error");
            if (error != null) {
                Integer code = null;
                String message = "";
                if (error instanceof Map) {
                    Object codeObject = ((Map) error).get("error_code");
                    if (codeObject != null) code = ConverterUtil.getIntFromStringDouble(codeObject.toString());
                    Object messageObject = ((Map) error).get("error_msg");
                    if (messageObject != null) message = messageObject.toString();
                }
                L.d("VK " + method + " error " + code + ": " + message);
                if (code != null && code == ERROR_TOO_MANY_REQUESTS && retries < RETRY_COUNT) {
                    retries++;
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getApi().call(method, params, VkCallback.this);
                        }
                    }, RETRY_DELAY);
                    return;
                }
                onFailure(RetrofitError.unexpectedError(url, new IllegalStateException("VK error " + code + ": " + message)));
                return;
            }
            if (!body.containsKey("response")) {
                onFailure(RetrofitError.unexpectedError(url, new IllegalStateException("VK " + method + ": no response")));
                return;
            }
            onResponse(body.get("response"), rawResponse);
        }

        @Override
        public void failure(RetrofitError error) {
            L.d("VK " + method + " failure = " + error);
            onFailure(error);
        }
    }
}
