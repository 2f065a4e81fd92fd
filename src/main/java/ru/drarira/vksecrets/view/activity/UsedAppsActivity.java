/*
 * Lists which of the user's VK friends use apps from a fixed set of app ids. onCreate fills the
 * static groupApps map with four categories, each mapping app id to display name. It then sends
 * one apps.get request for all ids in IDS_ALL_APPS, asking for friends along with their photo and
 * online fields. The response is inverted into a map from friend id to app ids, which goes with
 * the returned profiles into UsedAppsAdapter on the ListView. A code 6 error retries the same
 * request after one second, and any other error just calls contentLoaded.
 */
package ru.drarira.vksecrets.view.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.adapters.HideFriendsAdapter;
import ru.drarira.vksecrets.view.adapters.UsedAppsAdapter;

public class UsedAppsActivity extends BaseActivity{
	
	private TextView statePercentTV;
	private LinearLayout progressBar;
	
	private ListView usedAppsLV;
	private HideFriendsAdapter usersAdapter;
	private String userId;
	private String userName;
	private Map<String, String> hideFriends = new HashMap<>();
	
	final public static String USER_ID = "USER_ID";
	final public static String USER_NAME = "USER_NAME";
	/**
	 * public and static, so one map is shared by all instances; each onCreate puts the same four
	 * category keys again, which replaces the earlier entries rather than adding to them.
	 */
	public  static Map<String, Object> groupApps = new HashMap<>();
	
	/**
	 * comma-separated ids sent as app_ids; every id keyed in the category maps below appears in
	 * this list.
	 */
	public final String IDS_ALL_APPS = "2890984,5649059,5870306,5355104,5613403,5320836,5641342,5421035," +
			"5556799,2257829,4552413,5115423,4745247,5040638,4953663,4941482,2396364," +
			"5043215,5050119,5602039,3617635,5814169,5654877,5564362,4818764,3778000,5141331," +
			"4630925,4445970,4445970,2685278,2964648,2997234,5064595," +
			"4906669,5079678,4713505," +
			"4930511,5277394,4456905,4419630,5316500,4352766";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_used_apps);
		
		
		usedAppsLV = (ListView)findViewById(R.id.favoritesLV);
		// each category map goes from app id string to display name, and its key in groupApps is
		// the category title.
		Map<String,String> usedLike = new HashMap<>();
		usedLike.put("2890984", "Like obmen");
		usedLike.put("5649059", "Лайки ВК");
		usedLike.put("5870306", "Раскрутка профиля");
		usedLike.put("5355104", "iLike");
		usedLike.put("5613403", "Хочу лайки 2");
		usedLike.put("5320836", "Рейтинг Вконтакте");
		usedLike.put("5641342", "Хочу лайки");
		usedLike.put("5421035", "Гости и Поклонники");
		usedLike.put("4906669", "VK BOOST (iPhone)");
		usedLike.put("5079678", "Накрутка (iPhone)");
		usedLike.put("4713505", "Накрутка для ВК(iPhone)");
		groupApps.put("Накрутка лайков и подписчиков", usedLike);
		
		
		Map<String,String> usedVstrechi = new HashMap<>();
		usedVstrechi.put("5556799", "Знакомства, кто рядом вк");
		usedVstrechi.put("2257829", "Topface знакомства");
		usedVstrechi.put("4552413", "LovePlanet");
		usedVstrechi.put("5115423", "Фотострана");
		usedVstrechi.put("4745247", "Mamba");
		usedVstrechi.put("5040638", "Mail знакомства");
		usedVstrechi.put("4953663", "Взнакомстве");
		usedVstrechi.put("4941482", "Знакомься ВК");
		usedVstrechi.put("2396364", "Badoo");
		groupApps.put("Знакомства", usedVstrechi);
		
		// 5043215 is also in the next category, so one app id can belong to more than one
		// category.
		Map<String,String> usedSpy = new HashMap<>();
		usedSpy.put("5043215", "Секреты шпиона ВК");
		usedSpy.put("5050119", "Гости вк");
		usedSpy.put("5602039", "Гости вашей страницы");
		usedSpy.put("3617635", "Мои гости вконтакте");
		usedSpy.put("5814169", "Гости ВК - VKCheck");
		usedSpy.put("5654877", "Гости ВК 2");
		usedSpy.put("5564362", "ВК статистика");
		usedSpy.put("4818764", "Кому ставят лайки");
		usedSpy.put("3778000", "VK LikeChecker");
		usedSpy.put("5141331", "Шпион вк");
		
		groupApps.put("Слежка", usedSpy);
		
		Map<String,String> usedInvisibility = new HashMap<>();
		usedInvisibility.put("5043215", "Секреты шпиона ВК");
		usedInvisibility.put("4630925", "Полиглот ВКонтакте");
		usedInvisibility.put("4445970", "Amberfog ВК");
		usedInvisibility.put("2685278", "Kate mobile");
		usedInvisibility.put("2964648", "Чат ВКонтакте");
		usedInvisibility.put("2997234", "VK Lite Chat");
		usedInvisibility.put("5064595", "Swist вк чат");
		usedInvisibility.put("4930511", "App for vk (iPhone)");
		usedInvisibility.put("5277394", "Контакт (iPhone)");
		usedInvisibility.put("4456905", "Swist (iPhone)");
		usedInvisibility.put("4419630", "Vk messenger (iPhone)");
		usedInvisibility.put("5316500", "Vk feed (iphone)");
		usedInvisibility.put("4352766", "Чат для вк (iPhone)");
		
		groupApps.put("Невидимка", usedInvisibility);
		
		// return_friends=1 is why each returned item carries a friends list and the response
		// carries profiles; fields limits those profiles to photo_50 and online.
		final VKRequest request = new VKRequest("apps.get", VKParameters.from("app_ids", 
				IDS_ALL_APPS, 		 
				"return_friends", 1,
				"fields", "photo_50,online"));
		
		// shown before start so the loading state lasts until a callback calls contentLoaded.
		initProgressBar();
        request.setRequestListener(new VKRequest.VKRequestListener() {
        	
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                	JSONObject responseObject = response.json.getJSONObject("response");
                	// the same response object is converted twice, once for items and once for
                	// profiles; each item's friends is read as a list of Integer friend ids.
                	List<Map<String, Object>> items =    (List<Map<String, Object>>) (JsonUtils.jsonToMap(responseObject)).get("items");
                	List<Map<String, Object>> profiles =   (List<Map<String, Object>>) (JsonUtils.jsonToMap(responseObject)).get("profiles");
                	Map<String, List<String>>  finalMap = new HashMap<>();
                	
                	// inverts app to friends into friend to apps, with both kinds of id stored as
                	// strings; e.g. app 111 with friends [7, 8] and app 222 with friends [7] give
                	// {"7": ["111", "222"], "8": ["111"]}.
                	for(Map<String, Object> item : items){
                		List<Integer> friends = (List<Integer>) item.get("friends");
                		for(Integer friend: friends){
                			if(finalMap.get(""+friend) == null){
                				List listApps = new ArrayList();
                				listApps.add(""+item.get("id"));
                				finalMap.put(""+friend, listApps);
                			} else {
                				List listApps = finalMap.get(""+friend);
                				listApps.add(""+item.get("id"));
                				finalMap.put(""+friend, listApps);
                			}
                		}
                	}
                	
                	
                	// called before the adapter is set; if no friends are returned, loading still
                	// ends and the adapter gets an empty map.
                	contentLoaded();
                	
                	UsedAppsAdapter usedAppsAdapter = new UsedAppsAdapter(getApplicationContext(), finalMap, profiles);
                	usedAppsLV.setAdapter(usedAppsAdapter);
                	
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }

            @Override
            public void onError(VKError error) {
                // API error 6: too many requests, retry after a pause
                if (error.apiError != null && error.apiError.errorCode == 6) {
                    // the Handler is bound to the looper of the thread running onError; repeat()
                    // restarts the same request, so another code 6 posts another one-second retry.
                    new android.os.Handler().postDelayed(new Runnable() {
                        public void run() {
                            request.repeat();
                        }
                    }, 1000);
                } else {
                    // errors without an apiError, or with any other code, end loading and leave
                    // the list without an adapter.
                    contentLoaded();
                }
            }
        });
        // the request runs asynchronously and its result arrives only through the listener above.
        request.start();
    
		
		
	}
	
	

}
