/*
 * Shows VK user profiles as swipeable pages, one UserFragment per map in userList, with a toolbar
 * menu of account actions for the user on the current page. onCreate reads the starting position
 * from the intent. The first onResume builds the pager through initUI and, when idList is set,
 * requests those profiles through ServiceManager and appends them to userList; in main-list mode
 * SearchCache supplies further users, and the adapter is refreshed when a search completes. The
 * page listener keeps userSelectPosition and selectUserId in step with the visible page, and the
 * menu, the title and every VK request read these two fields. The adapter keeps weak references to
 * fragments around the current page so that scrolling can shade the neighbouring pages.
 */
package ru.drarira.vksecrets.view.activity.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.controller.SearchCache;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.ormutils.managers.FavoriteManager;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.utils.CheckToGooglePlay;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.view.fragments.UserFragment;

public class BaseUserActivity extends BaseTransparentABActivity {
	
	/**
	 * Intent extra holding the index of the page to open first; a missing extra gives 0.
	 */
	public static final String USER_SELECT_POSITION = "userSelectPosition";
	
	/**
	 * Upper bound of the shade passed to UserFragment.setAlpha: a freshly loaded fragment gets the
	 * full 100, and during a swipe the value is scaled by the scroll offset.
	 */
	public static final int DARKENING_ALPHA = 100;

	private ViewPager pager;
	private MyFragmentPagerAdapter pagerAdapter;
	/**
	 * Index in userList of the page shown; the menu requests and their flag updates all read and
	 * write the map at this index.
	 */
	private int userSelectPosition = 0;
	/**
	 * VK id, as a string, of the user at userSelectPosition, sent as user_id, user_ids or owner_id
	 * in every menu request; it stays null until a user is available at that position.
	 */
	private String selectUserId;

	/**
	 * One map of profile fields per page, keyed by Define.VkUser names, plus the is_subscribed,
	 * blacklisted_by_me, is_favorite, is_hidden_from_feed and friend_status flags that the menu
	 * caches; the adapter's page count is its size.
	 */
	protected List<Map<String, Object>> userList = new ArrayList<Map<String,Object>>();
	private Map<String, Object> currentUser;
	private Integer devide;
	/**
	 * Ids to load on first resume; when set, userList is replaced by the profiles fetched for
	 * them, and a length of 1 builds every fragment in single mode.
	 */
	protected String[] idList;

	/**
	 * When true, the adapter asks SearchCache for more users as the pager nears the end, and a
	 * completed search refreshes the adapter.
	 */
	protected boolean isMainList = true;
	
	/**
	 * The position is read here, before the pager exists, so that initUI on the first resume can
	 * open that page.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_user );
		
		Intent intent = getIntent();
		if( intent != null ) {
			userSelectPosition = intent.getIntExtra( USER_SELECT_POSITION, 0 );
		}

		CheckToGooglePlay gPressVersion = new CheckToGooglePlay(getActivity());
		gPressVersion.showDialog();
	}

	/**
	 * Runs on every resume, but the pager, the SearchCache listener and the profile loading are
	 * set up only while pager is null, which is the first resume of this instance.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		showAd();
		
		addTitleTV();
		addRightIcon(new View.OnClickListener() {
			
			// Buttons of the most recently shown menu; they are assigned in showUserMenuDialog, so
			// the updateText methods must only run after that dialog has been inflated.
			public Button pushPostBTN;
			public Button friendBTN;
			public Button blockBTN;
			public Button bookmarkBTN;
			public Button blockPostBTN;

			private void updateTextPushPostBTN(Boolean isSubscribed) {
				if(isSubscribed) {
					pushPostBTN.setText("Не уведомлять о новых записях");
				} else {
					pushPostBTN.setText("Уведомлять о новых записях");
				}
			}

			private void updateTextBlacklistBTN(Boolean blacklisted_by_me) {
				if(blacklisted_by_me)
					blockBTN.setText("Разблокировать");
				else
					blockBTN.setText("Заблокировать");
			}

			private void updateTextBookmarkBTN(Boolean isFavorite) {
				if(isFavorite)
					bookmarkBTN.setText("Убрать из закладок");
				else
					bookmarkBTN.setText("Добавить в закладки");
			}

			private void updateTextBanNewsBTN(Boolean is_hidden_from_feed ) {
				if(is_hidden_from_feed)
					blockPostBTN.setText("Показывать новости");
				else
					blockPostBTN.setText("Скрыть из новостей");
			}

			// Status codes 0 to 3 each get their own label; any other value leaves the text as it
			// was.
			private void updateTextFriendBTN(Integer friend_status) {
				if(friend_status == 0)
					friendBTN.setText("Добавить в друзья");
				else if(friend_status == 1)
					friendBTN.setText("Отписаться");
				else if(friend_status == 2)
					friendBTN.setText("Принять в друзья");
				else if(friend_status == 3)
					friendBTN.setText("Удалить из друзей");
			}

			// Fetches fresh relationship flags for selectUserId before showing the menu, so each
			// toggle starts from the server's state rather than from older cached values.
			@Override
			public void onClick(View v) {

				final VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids", selectUserId, "fields", "is_subscribed, blacklisted_by_me,is_favorite,is_hidden_from_feed,friend_status"));
				request.setRequestListener(new VKRequest.VKRequestListener() {
					@Override
					public void onComplete(VKResponse response) {
						super.onComplete(response);
						// Any failure while reading the response, such as an empty response list
						// or no user at userSelectPosition, is printed and the menu is not shown.
						try {
							Map<String, Object> user = (Map<String, Object>) ((List) JsonUtils.toMap(response.json).get("response")).get(0);
							// is_subscribed is copied as returned, possibly null, and
							// showUserMenuDialog turns null into 0; the other four flags become 0
							// here when absent, because the dialog unboxes them directly.
							userList.get(userSelectPosition).put("is_subscribed", user.get("is_subscribed"));
							userList.get(userSelectPosition).put("blacklisted_by_me", user.get("blacklisted_by_me") == null ? 0 : user.get("blacklisted_by_me"));
							userList.get(userSelectPosition).put("is_favorite", user.get("is_favorite") == null ? 0 : user.get("is_favorite"));
							userList.get(userSelectPosition).put("is_hidden_from_feed", user.get("is_hidden_from_feed") == null ? 0 : user.get("is_hidden_from_feed"));
							userList.get(userSelectPosition).put("friend_status", user.get("friend_status") == null ? 0 : user.get("friend_status"));

							showUserMenuDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onError(VKError error) {
						// An API error with code 6 repeats the same request, with the same
						// listener, after 1000 ms; every error, retried or not, is logged. The
						// menu actions below handle errors the same way.
						if(error.apiError != null && error.apiError.errorCode == 6  ) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									request.repeat();
								}
							}, 1000);
						}
						L.d("error.apiError errorCode = " + error.apiError);
					}
				});
				request.start();

			}

			// Inflates the menu layout, labels each toggle from the cached flags and wires every
			// button. Each toggle picks its VK method from the cached flag and flips that flag
			// only in onComplete, so a failed request leaves both the flag and the label
			// unchanged.
			private void showUserMenuDialog() {
				View content = getActivity().getLayoutInflater().inflate(R.layout.layout_alert_user_menu, null);

				pushPostBTN = (Button) content.findViewById(R.id.pushPostBTN);
				friendBTN = (Button) content.findViewById(R.id.friendBTN);
				Button copyLinkBTN = (Button) content.findViewById(R.id.copyLinkBTN);
				Button browserBTN = (Button) content.findViewById(R.id.browserBTN);
				blockBTN = (Button) content.findViewById(R.id.blockBTN);
				bookmarkBTN = (Button) content.findViewById(R.id.bookmarkBTN);
				blockPostBTN = (Button) content.findViewById(R.id.blockPostBTN);

				L.d("user = " + String.valueOf(userList.get(userSelectPosition)));
				// A missing subscription flag is stored as 0 so that later clicks can unbox it.
				if(userList.get(userSelectPosition).get("is_subscribed") != null)
					updateTextPushPostBTN( (Integer) userList.get(userSelectPosition).get("is_subscribed") == 1);
				else {
					userList.get(userSelectPosition).put("is_subscribed", 0);
					updateTextPushPostBTN(false);
				}
				updateTextPushPostBTN( (Integer) userList.get(userSelectPosition).get("is_subscribed") == 1);
				// The other flags come from the menu's users.get, where a missing one is stored as 0.
				updateTextFriendBTN((Integer) userList.get(userSelectPosition).get("friend_status"));
				updateTextBlacklistBTN((Integer) userList.get(userSelectPosition).get("blacklisted_by_me") == 1);
				updateTextBookmarkBTN((Integer) userList.get(userSelectPosition).get("is_favorite") == 1);
				updateTextBanNewsBTN((Integer) userList.get(userSelectPosition).get("is_hidden_from_feed") == 1);

				pushPostBTN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						final VKRequest request;
						//следим за постами
						if( (Integer) userList.get(userSelectPosition).get("is_subscribed") == 1)
							request = new VKRequest("wall.unsubscribe", VKParameters.from("owner_id", selectUserId));
						else
							request = new VKRequest("wall.subscribe", VKParameters.from("owner_id", selectUserId));
						request.setRequestListener(new VKRequest.VKRequestListener() {
							@Override
							public void onComplete(VKResponse response) {
								super.onComplete(response);
								L.d("VKResponse response = " + response.responseString);
								if((Integer) userList.get(userSelectPosition).get("is_subscribed") == 1) {
									userList.get(userSelectPosition).put("is_subscribed", 0);
								} else {
									userList.get(userSelectPosition).put("is_subscribed", 1);
								}
								updateTextPushPostBTN((Integer) userList.get(userSelectPosition).get("is_subscribed") == 1);
							}

							@Override
							public void onError(VKError error) {
								if(error.apiError != null && error.apiError.errorCode == 6  ) {
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											request.repeat();
										}
									}, 1000);
								}
								L.d("error.apiError errorCode = " + error.apiError);
							}
						});
						request.start();
					}
				});

				friendBTN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						// Codes 1 and 3 lead to friends.delete, and codes 0 and 2 to friends.add.
						final VKRequest request;
						//Если уже подписаны или дружим, то отписываемся
						if((Integer) userList.get(userSelectPosition).get("friend_status") == 1 ||
								(Integer) userList.get(userSelectPosition).get("friend_status") == 3) {
							request = new VKRequest("friends.delete", VKParameters.from("user_id", selectUserId));
						} else { // иначе подписываемся
							request = new VKRequest("friends.add", VKParameters.from("user_id", selectUserId));
						}
						request.setRequestListener(new VKRequest.VKRequestListener() {
							@Override
							public void onComplete(VKResponse response) {
								super.onComplete(response);
								L.d("VKResponse response = " + response.responseString);
								// On success the status moves within pairs: 0 becomes 1 and back,
								// 2 becomes 3 and back. For example, status 2 sends friends.add
								// and afterwards shows the label for status 3.
								if((Integer) userList.get(userSelectPosition).get("friend_status") == 0) {
									userList.get(userSelectPosition).put("friend_status", 1);
								} else if((Integer) userList.get(userSelectPosition).get("friend_status") == 1) {
									userList.get(userSelectPosition).put("friend_status", 0);
								} else if((Integer) userList.get(userSelectPosition).get("friend_status") == 2) {
									userList.get(userSelectPosition).put("friend_status", 3);
								} else if((Integer) userList.get(userSelectPosition).get("friend_status") == 3) {
									userList.get(userSelectPosition).put("friend_status", 2);
								}
								updateTextFriendBTN((Integer) userList.get(userSelectPosition).get("friend_status"));
							}

							@Override
							public void onError(VKError error) {
								if(error.apiError != null && error.apiError.errorCode == 6  ) {
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											request.repeat();
										}
									}, 1000);
								}
								L.d("error.apiError errorCode = " + error.apiError);
							}
						});
						request.start();
					}
				});


				// The toast appears before the copy is made, and the copied text is the profile
				// address built from selectUserId, the same one the browser button opens.
				copyLinkBTN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						Toast.makeText(getApplicationContext(), "Ссылка скопирована в буфер обмена", Toast.LENGTH_LONG).show();
						String sendLink = "https://vk.com/id" + selectUserId;
						copyToClipboard(sendLink);
					}
				});


				browserBTN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						String browserUrl = "https://vk.com/id" + selectUserId;
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(browserUrl));
						startActivity(browserIntent);
					}
				});

				blockBTN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final VKRequest request;
						if((Integer) userList.get(userSelectPosition).get("blacklisted_by_me") == 1) {
							request = new VKRequest("account.unbanUser", VKParameters.from("user_id", selectUserId));
						} else {
							request = new VKRequest("account.banUser", VKParameters.from("user_id", selectUserId));
						}
						request.setRequestListener(new VKRequest.VKRequestListener() {
							@Override
							public void onComplete(VKResponse response) {
								super.onComplete(response);
								L.d("VKResponse response = " + response.responseString);
								if( (Integer) userList.get(userSelectPosition).get("blacklisted_by_me") == 1 ) {
									userList.get(userSelectPosition).put("blacklisted_by_me", 0);
								} else {
									userList.get(userSelectPosition).put("blacklisted_by_me", 1);
								}
								updateTextBlacklistBTN((Integer) userList.get(userSelectPosition).get("blacklisted_by_me") == 1);
							}

							@Override
							public void onError(VKError error) {
								if(error.apiError != null && error.apiError.errorCode == 6  ) {
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											request.repeat();
										}
									}, 1000);
								}
								L.d("error.apiError errorCode = " + error.apiError);
							}
						});
						request.start();
					}
				});

				bookmarkBTN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final VKRequest request;
						if((Integer) userList.get(userSelectPosition).get("is_favorite") == 1) {
							request = new VKRequest("fave.removeUser", VKParameters.from("user_id", selectUserId));
						} else {
							request = new VKRequest("fave.addUser", VKParameters.from("user_id", selectUserId));
						}
						request.setRequestListener(new VKRequest.VKRequestListener() {
							@Override
							public void onComplete(VKResponse response) {
								super.onComplete(response);
								L.d("VKResponse response = " + response.responseString);
								// Removing the bookmark also deletes the local favourite record
								// for selectUserId.
								if( (Integer) userList.get(userSelectPosition).get("is_favorite") == 1 ) {
									userList.get(userSelectPosition).put("is_favorite", 0);
									FavoriteManager.delete(FavoriteManager.getByVkId(selectUserId));
								} else {
									userList.get(userSelectPosition).put("is_favorite", 1);
									// A bookmarked user is also tracked by the history collector.
									Map<String, Object> user = userList.get(userSelectPosition);
									// A record is added only when none exists for this id; the
									// online flag is true when the field's text is "1", so an
									// Integer 1 and a String "1" both count and a missing field
									// gives false.
									if (FavoriteManager.getByVkId(selectUserId) == null)
										FavoriteManager.add(selectUserId, "" + user.get(Define.VkUser.domain), user.get(Define.VkUser.first_name) + " " + user.get(Define.VkUser.last_name), "1".equals("" + user.get("online")), true);
								}
								updateTextBookmarkBTN((Integer) userList.get(userSelectPosition).get("is_favorite") == 1);
							}
							@Override
							public void onError(VKError error) {
								if(error.apiError != null && error.apiError.errorCode == 6  ) {
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											request.repeat();
										}
									}, 1000);
								}
								L.d("error.apiError errorCode = " + error.apiError);
							}
						});
						request.start();
					}
				});

				blockPostBTN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final VKRequest request;
						// Uses the plural user_ids parameter with the single selected id, as the
						// users.get call does.
						if((Integer) userList.get(userSelectPosition).get("is_hidden_from_feed") == 1) {
							request = new VKRequest("newsfeed.deleteBan", VKParameters.from("user_ids", selectUserId));
						} else {
							request = new VKRequest("newsfeed.addBan", VKParameters.from("user_ids", selectUserId));
						}
						request.setRequestListener(new VKRequest.VKRequestListener() {
							@Override
							public void onComplete(VKResponse response) {
								super.onComplete(response);
								L.d("VKResponse response = " + response.responseString);
								if( (Integer) userList.get(userSelectPosition).get("is_hidden_from_feed") == 1 ) {
									userList.get(userSelectPosition).put("is_hidden_from_feed", 0);
								} else {
									userList.get(userSelectPosition).put("is_hidden_from_feed", 1);
								}
								updateTextBanNewsBTN((Integer) userList.get(userSelectPosition).get("is_hidden_from_feed") == 1);
							}
							@Override
							public void onError(VKError error) {
								if(error.apiError != null && error.apiError.errorCode == 6  ) {
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											request.repeat();
										}
									}, 1000);
								}
								L.d("error.apiError errorCode = " + error.apiError);
							}
						});
						request.start();
					}
				});

				// The dialog holds only the inflated view and a cancel button; the toggle buttons
				// do not close it and update their own labels in place.
				new MaterialDialog.Builder(getActivity())
						.customView(content, false)
						.negativeText("ОТМЕНА")
						.show();
			}

			// Below API 11 the older text ClipboardManager is used; from API 11 on, a plain-text
			// ClipData is set as the primary clip.
			@SuppressWarnings("deprecation")
			public void copyToClipboard(String copyText) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				    android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				    clipboard.setText(copyText);
				}
				else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				    android.content.ClipData clip = android.content.ClipData.newPlainText("Your OTP",copyText);
				    clipboard.setPrimaryClip(clip);
				}
			}
		}, R.drawable.ic_more_vert_white_24dp);

		// backIcon comes from the base class and may be null, in which case no back action is
		// wired.
		if(backIcon != null) {
			backIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}

		if (pager == null) {
			L.d("onResume()");
			initUI();
			if(isMainList) {
				// A completed search only calls notifyDataSetChanged, so the adapter re-reads
				// userList's size; start and failure events are ignored.
				SearchCache.setOnSearch(new SearchCache.OnSearch() {
					@Override
					public void onSearchStart() { }

					@Override
					public void onSearchFailure() { }

					@Override
					public void onSearchComplete(List<Map<String, Object>> users) {
						pagerAdapter.notifyDataSetChanged();
					}
				});
			}
			// userList is replaced before the thread starts, and the adapter built in initUI reads
			// the new list through the field.
			if (idList != null) {
				userList = new ArrayList<Map<String, Object>>();
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// The ids are joined with a trailing comma; for example, ids 1, 2 and 3
						// give "1,2,3,".
						String ids = "";
						for (String id : idList) {
							L.d("id = " + id);
							ids += id + ",";
						}
						ServiceManager.getUserVkProfile(new ServiceManager.IOnQueryList() {
							@Override
							public void successQuery(List<Map<String, Object>> response, Response httpResponse) {
								userList.addAll(response);
								try {
									// Setting the title fails when userSelectPosition lies beyond
									// the returned list; the exception is swallowed and the title
									// stays as it was.
									setTitle(userList.get(userSelectPosition).get(Define.VkUser.first_name) + " " +
											userList.get(userSelectPosition).get(Define.VkUser.last_name));
									selectUserId = userList.get(userSelectPosition).get(Define.VkUser.id).toString();
								} catch (Exception e) {
								}
								pagerAdapter.notifyDataSetChanged();
								L.d("userList.size() = " + userList.size() + " idList.length = " + idList.length);
								// The pager jumps to the requested page only once a profile has
								// come back for every id; for example, with 3 ids and position 2,
								// the jump happens when userList holds 3 maps.
								if (userList.size() == idList.length) {
									pager.setCurrentItem(userSelectPosition);
								}
							}

							// A failed request leaves userList empty, so the pager has no pages.
							@Override
							public void failureQuery(RetrofitError error) {
							}
						}, ids);
					}
				});
				thread.start();
			}
		}
	}

	/**
	 * Builds the pager once; it must run before anything touches pager or pagerAdapter, which
	 * onResume, the SearchCache listener and the profile callback all use.
	 */
	private void initUI() {
		pager = (ViewPager) findViewById(R.id.pager);
		// 32 dp converted to pixels for this screen, for example 64 px at density 2.0; the
		// negative margin makes neighbouring pages overlap by that amount.
		int margin = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,32,this.getResources().getDisplayMetrics());
		pager.setPageMargin( -margin );
		pagerAdapter = new MyFragmentPagerAdapter( getSupportFragmentManager() );
		pager.setAdapter(pagerAdapter);

		pager.setCurrentItem(userSelectPosition);
		// On the first run userList may still be empty while profiles load, so the lookup fails,
		// the exception is swallowed, and the load callback sets the title later.
		try {
			setTitle(userList.get(userSelectPosition).get(Define.VkUser.first_name) + " " +
					userList.get(userSelectPosition).get(Define.VkUser.last_name));
			selectUserId = userList.get(userSelectPosition).get(Define.VkUser.id).toString();
		} catch (Exception e) {

		}

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            int oldPos = pager.getCurrentItem();

			// Keeps the position, title and selected id in step with the page, then drops fragment
			// references that are more than one page away.
			@Override
			public void onPageSelected( int position ) {
				userSelectPosition = position;
				try {
					// Pages are built from userList by position, and a restored page has no
					// fragment reference, so the user is read from userList.
					setTitle(userList.get(position).get(Define.VkUser.first_name) + " " +
							userList.get(position).get(Define.VkUser.last_name));
					selectUserId = userList.get(position).get(Define.VkUser.id).toString();
					pagerAdapter.clearReferences(position );
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// position is the page on the left of the current scroll, and positionOffset runs from
			// 0 to 1 toward the next page. For example, offset 0.25 gives that page 25 and its
			// neighbours 75, while offset 0 gives the left page 0 and its neighbours 100. Pages
			// whose reference is missing or collected are skipped, including index -1 at the first
			// page.
			@Override
			public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
				if( position > oldPos ) {

				} else if( position < oldPos ) {

				}
				L.d("pagerAdapter.getFragment(position) = " + pagerAdapter.getFragment(position));
				if(pagerAdapter.getFragment(position) != null) {
					int value = Math.round(positionOffset * DARKENING_ALPHA);
					((UserFragment)pagerAdapter.getFragment(position)).setAlpha(value);
				}

				L.d("pagerAdapter.getFragment(position+1) = " + pagerAdapter.getFragment(position + 1));
				if(pagerAdapter.getFragment(position + 1) != null) {
					int value = Math.round(DARKENING_ALPHA - positionOffset * DARKENING_ALPHA);
					((UserFragment)pagerAdapter.getFragment(position+1)).setAlpha(value);
				}

				L.d("pagerAdapter.getFragment(position-1) = " + pagerAdapter.getFragment(position - 1));
				if(pagerAdapter.getFragment(position - 1) != null) {
					int value = Math.round(DARKENING_ALPHA - positionOffset * DARKENING_ALPHA);
					((UserFragment)pagerAdapter.getFragment(position-1)).setAlpha(value);
				}
			}

			@Override
			public void onPageScrollStateChanged( int state ) {
				L.d("onPageScrollStateChanged state = " + state);
			}
		});
	}
	
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
	    
	    /**
	     * Weak references keyed by page position, so cached fragments can still be collected; only
	     * pages created through getItem are recorded.
	     */
	    protected Hashtable< Integer, WeakReference<Fragment> > fragmentReferences = new Hashtable< Integer, WeakReference<Fragment> >();

	    public MyFragmentPagerAdapter( FragmentManager fm ) {
	        super(fm);
	    }
	    
	    /**
	     * Also prefetches: in main-list mode, any page within the last five asks SearchCache for
	     * more users; for example, with 20 users, positions 16 to 19 trigger it.
	     */
	    @Override
	    public Fragment getItem( int position ) {

			if( position > userList.size() - 5 && isMainList )
				SearchCache.downloadAddUsers();

	    	Boolean isSingle = false;
			if(idList != null && idList.length == 1) {
				isSingle = true;
			}

			// Each fragment receives the user's id and full name from userList, plus a callback
			// that sets the full shade once it has loaded.
			UserFragment userFragment = UserFragment.newInstance(userList.get(position).get(Define.VkUser.id).toString(),
					userList.get(position).get(Define.VkUser.first_name) + " " +
							userList.get(position).get(Define.VkUser.last_name),
					isSingle,
					new UserFragment.OnFragmentListener() {
						@Override
						public void onLoadFragment(Fragment fragment) {
							((UserFragment)fragment).setAlpha(DARKENING_ALPHA);
						}
					});

	        // Replaces any earlier reference stored for the same position.
	        fragmentReferences.put( position, new WeakReference<Fragment>(userFragment) );
	        L.d("fragmentReferences = " + fragmentReferences);

	        return userFragment;
	    }

	    /**
	     * Returns null when the position was never recorded, was pruned by clearReferences, or its
	     * fragment has been collected.
	     */
	    public Fragment getFragment( int fragmentId ) {
	        WeakReference<Fragment> ref = fragmentReferences.get(fragmentId);
	        return(ref == null ? null : ref.get());
	    }

	    /**
	     * Removes the fragment instead of the default detach, so FragmentPagerAdapter finds no
	     * fragment for the page when it returns and calls getItem again, which records a fresh
	     * reference.
	     */
	    @Override
	    public void destroyItem( ViewGroup container, int position, Object object ) {
	        FragmentManager manager = ( (Fragment) object ).getFragmentManager();
	        FragmentTransaction trans = manager.beginTransaction();
	        trans.remove( (Fragment) object );
	        trans.commit();
	    }

	    /**
	     * Follows userList's current size, so notifyDataSetChanged after userList grows adds
	     * pages.
	     */
	    @Override
	    public int getCount() {
	        return( userList == null ? 0 : userList.size() );
	    }


	    /**
	     * Keeps references only for the given position and its two neighbours; for example,
	     * position 5 keeps 4, 5 and 6 and removes all other keys.
	     */
	    public void clearReferences( int position ) {
	        Enumeration<Integer> enumKey = fragmentReferences.keys();
	        while( enumKey.hasMoreElements() ) {
	            Integer key = enumKey.nextElement();
	            if( position != key && position + 1 != key && position - 1 != key )
	                fragmentReferences.remove(key);
	        }
	    }
	}

}
