/*
 * Hosts the app's main screen: a toolbar, a navigation drawer built by SlidingMenu, and one
 * content fragment in contentFL chosen from the screen state saved in PrefStateScreen. onCreate
 * restores the last saved screen. Each drawer screen callback swaps the fragment, rebuilds the
 * toolbar menu for that screen and saves the new state, so the next launch reopens it. The search
 * menus pass typed text to the matching fragment through currentFragment. The history screen is
 * gated by isBuyApp, and three dialogs run bulk clears of likes, posts and outgoing friend
 * requests with a progress bar.
 */
package ru.drarira.vksecrets.view.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.UILApplication;
import ru.drarira.vksecrets.controller.SearchCache;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.preferences.PrefBlockKey;
import ru.drarira.vksecrets.preferences.PrefStateScreen;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;
import ru.drarira.vksecrets.restutils.clear.ClearLikesManager;
import ru.drarira.vksecrets.restutils.clear.ClearOutRequestsManager;
import ru.drarira.vksecrets.restutils.clear.ClearPostsManager;
import ru.drarira.vksecrets.services.CheckChangeStatusService;
import ru.drarira.vksecrets.utils.CheckToGooglePlay;
import ru.drarira.vksecrets.utils.ExternalStorageManager;
import ru.drarira.vksecrets.utils.PurchaseManager;
import ru.drarira.vksecrets.utils.view.SlidingMenu;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.adapters.UsersAdapter;
import ru.drarira.vksecrets.view.custom.FiltersLayout;
import ru.drarira.vksecrets.view.fragments.mainscreen.FriendsFragment;
import ru.drarira.vksecrets.view.fragments.mainscreen.HistoryFragment;
import ru.drarira.vksecrets.view.fragments.mainscreen.MessageFragment;
import ru.drarira.vksecrets.view.fragments.mainscreen.MyGroupsListFragment;
import ru.drarira.vksecrets.view.fragments.mainscreen.NewsFragment;
import ru.drarira.vksecrets.view.fragments.mainscreen.SearchFragment;

/**
 * getActivity and convertDpToPixel are not declared here and come from the BaseActivity hierarchy.
 */
public class MainActivity extends BaseActivity {
	
	/**
	 * Created once in initDrawer from onCreate. onResume, onPause, onPostCreate,
	 * onConfigurationChanged and the push receiver all dereference it, so initDrawer must run
	 * before any of them.
	 */
	private SlidingMenu slidingMenu;
	
	private ListView usersLV;
	private UsersAdapter usersAdapter;
	
	
	private HashMap<String, String> parametersQuery = new HashMap<String, String>();
	private RelativeLayout progressBarRL;
	private boolean isAddDownloadUsers = true;
	
	/**
	 * The toolbar menu handed to onCreateOptionsMenu. Drawer callbacks clear and refill it, so
	 * they rely on onCreateOptionsMenu having run first.
	 */
	private Menu menu;
	private MenuItem searchMI;
	
	private SearchCache searchCache;
	private MenuItem filterIcon;
	private LinearLayout contentLL;
	private EditText searchET;
	private RelativeLayout header;
	private FiltersLayout filtersLayout;
	/**
	 * Rebound by each createOptionsMenu method to the action view of the freshly inflated search
	 * item; setSearchIcons reads this field rather than taking a parameter.
	 */
	private android.support.v7.widget.SearchView searchView;
	private int filterHeight;
	private boolean isFiltersExpand = false;
	private boolean canShowAd = true;
	/**
	 * Built in onCreate and shared with isBuyApp, which gives it the purchase dialog's layout and
	 * stops its countdown when that dialog is cancelled.
	 */
	private PurchaseManager purchaseManager;
	/**
	 * The fragment now in contentFL. The search listeners check its type with instanceof before
	 * filtering, so text typed while another screen is shown is ignored.
	 */
	private Fragment currentFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_new);
		purchaseManager = new PurchaseManager(getActivity());
		
		// setContentView must come before this and before initDrawer, since both look up views
		// from activity_main_new.
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		
		// The status-checking service is started only when history parsing is enabled in settings;
		// nothing in this class stops it.
		if(AppPreferences.Settings.isHistoryParseEnable(getApplicationContext()))
			getActivity().startService(new Intent(getActivity(), CheckChangeStatusService.class));

		new CheckToGooglePlay(getActivity());
		
		checkSubscribeGroup();
		
		// Writes the first-launch date to external storage only when no app files exist yet, so it
		// is not rewritten on every start.
		if(!ExternalStorageManager.existVkSecretsFiles())
			ExternalStorageManager.writeDateFirtsLaunch();
		
		AppPreferences.setLaunch(getApplicationContext());
		
		initDrawer();
		
		// Registered here and unregistered in onDestroy, so the receiver lives for the activity's
		// whole life, not only while it is visible.
		LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(Define.RECEIVE_PUSH));
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		// The saved state picks the fragment, and the tag given to replace matches its class name.
		// For the history state, isBuyApp runs as part of the condition. On an unpaid app it shows
		// the purchase dialog, and the chain falls through to the later checks, ending at
		// SearchFragment unless one of them matches. Any unknown state also lands on
		// SearchFragment.
		if(PrefStateScreen.getScreenState(getActivity()).equals(PrefStateScreen.STATE_FRIENDS)) {
			currentFragment = new FriendsFragment();
			ft.replace(R.id.contentFL, currentFragment, "FriendsFragment");
		}
		else if(PrefStateScreen.getScreenState(getActivity()).equals(PrefStateScreen.STATE_HISTORY) && isBuyApp()) {
			currentFragment = new HistoryFragment();
			ft.replace(R.id.contentFL, currentFragment, "HistoryFragment");
		}
		else if(PrefStateScreen.getScreenState(getActivity()).equals(PrefStateScreen.STATE_MESSAGES)) {
			currentFragment = new MessageFragment();
			ft.replace(R.id.contentFL, currentFragment, "MessageFragment");
		}
		else if(PrefStateScreen.getScreenState(getActivity()).equals(PrefStateScreen.STATE_NEWS)) {
			currentFragment = new NewsFragment();
			ft.replace(R.id.contentFL, currentFragment, "NewsFragment");
		}
		else if(PrefStateScreen.getScreenState(getActivity()).equals(PrefStateScreen.STATE_GROUPS)) {
			currentFragment = new MyGroupsListFragment();
			ft.replace(R.id.contentFL, currentFragment, "MyGroupsListFragment");
		}
		else {
			currentFragment = new SearchFragment();
			ft.replace(R.id.contentFL, currentFragment, "SearchFragment");
		}
			
		// commit schedules the transaction on the main thread, so currentFragment is assigned
		// before the fragment is actually attached.
		ft.commit();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// While a pattern key is set, the screen asks for it each time it shows until it is drawn.
		if(!PrefBlockKey.getKey(getActivity()).equals("-1") && !PrefBlockKey.isAccess(getActivity()))
			startActivity(new Intent(getActivity(), SampleConfirmPatternActivity.class));
		if(!AppPreferences.PurchasePreferences.getWithoutLimit(getApplicationContext())) {

		}

		// Refreshes the drawer's profile header each time the screen returns; the push receiver
		// does the same on each push.
		slidingMenu.updateProfile();
	}

	/**
	 * Each screen callback creates its fragment, replaces contentFL, clears the menu, adds that
	 * screen's search menu if it has one, closes the drawer and saves the screen state, with
	 * initPubNativeBanner called along the way. Callbacks that open another activity leave the
	 * current fragment and saved state unchanged.
	 */
	private void initDrawer() {
		ListView leftDrawer = (ListView) findViewById(R.id.leftDrawer);
		DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		slidingMenu = new SlidingMenu(this, new SlidingMenu.ISlidingMenu() {
			
			@Override
			public void onSearchClick() {
				// Search has no search menu of its own, so the toolbar menu stays empty after the
				// clear below.
				currentFragment = new SearchFragment();

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.contentFL, currentFragment, "HistoryFragment");
				ft.commit();
				menu.clear();
				slidingMenu.closeMenu();
				initPubNativeBanner();
				
				PrefStateScreen.setScreenState(getActivity(), PrefStateScreen.STATE_SEARCH);

			}
			
			@Override
			public void onFavoritesClick() {}
			
			@Override
			public void onNewsFeedClick() {
				currentFragment = new NewsFragment();

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.contentFL, currentFragment, "NewsFragment");
				ft.commit();
				
				menu.clear();
				slidingMenu.closeMenu();
				initPubNativeBanner();
				
				createOptionsMenuNews();
				PrefStateScreen.setScreenState(getActivity(), PrefStateScreen.STATE_NEWS);
				
				// News, history and messages also call showDialog on a new CheckToGooglePlay each
				// time they are opened.
				new CheckToGooglePlay(getActivity()).showDialog();
			}
			
			@Override
			public void onHistoryClick() {
				// isBuyApp shows the purchase dialog itself when it refuses, so the callback just
				// returns and the screen, menu and saved state stay as they were.
				if(!isBuyApp())
					return;
				
				currentFragment = new HistoryFragment();

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.contentFL, currentFragment, "HistoryFragment");
				ft.commit();
				
				menu.clear();
				slidingMenu.closeMenu();
				initPubNativeBanner();

				PrefStateScreen.setScreenState(getActivity(), PrefStateScreen.STATE_HISTORY);
				
				new CheckToGooglePlay(getActivity()).showDialog();
			}
			
			@Override
			public void onFriendsClick() {
				currentFragment = new FriendsFragment();

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.contentFL, currentFragment, "FriendsFragment");
				ft.commit();
				
				menu.clear();
				createOptionsMenuFriends();
				slidingMenu.closeMenu();
				initPubNativeBanner();
				// Saving the state here makes onCreate and onCreateOptionsMenu rebuild the friends
				// screen on the next launch.
				PrefStateScreen.setScreenState(getActivity(), PrefStateScreen.STATE_FRIENDS);
			}
			
			@Override
			public void onGroupsClick() {
				currentFragment = new MyGroupsListFragment();

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.contentFL, currentFragment, "MyGroupsListFragment");
				ft.commit();
				
				menu.clear();
				slidingMenu.closeMenu();
				initPubNativeBanner();

				PrefStateScreen.setScreenState(getActivity(), PrefStateScreen.STATE_GROUPS);
				
				initPubNativeBanner();
			}
			
			@Override
			public void onDopFunctClick() {
				// Opens the same activity as onBlockListClick.
				Intent intent = new Intent(getActivity(), BlockMeUsersActivity.class);
				getActivity().startActivity(intent);
				initPubNativeBanner();
			}
			
			@Override
			public void onSettingsClick() {
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				getActivity().startActivity(intent);
				initPubNativeBanner();
			}
			
			@Override
			public void onPurchaseClick() {
				Intent intent = new Intent(getActivity(), PurchaseActivity.class);
				getActivity().startActivity(intent);
				initPubNativeBanner();
			}
			
			@Override
			public void onMessagesClick() {
				currentFragment = new MessageFragment();

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.contentFL, currentFragment, "MessageFragment");
				ft.commit();
				
				menu.clear();
				createOptionsMenuMessages();
				slidingMenu.closeMenu();
				initPubNativeBanner();
				PrefStateScreen.setScreenState(getActivity(), PrefStateScreen.STATE_MESSAGES);
				new CheckToGooglePlay(getActivity()).showDialog();
			}
			
			@Override
			public void onSupportClick() {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/group"));
				getActivity().startActivity(intent);
				initPubNativeBanner();
			}
			
			@Override
			public void onBlockListClick() {
				Intent intent = new Intent(getActivity(), BlockMeUsersActivity.class);
				getActivity().startActivity(intent);
				initPubNativeBanner();
			}
			
			@Override
			public void onProfileClick(List<Map<String, Object>> users) {
				// The users list argument is not read. The profile opened is always the signed-in
				// user's, sent as a one-element USERS array with selected position 0.
				Intent intent = new Intent(getActivity(), UserExtraActivity.class);
				intent.putExtra("userSelectPosition", 0);
				String[] stringArray= {AppPreferences.getVkId(getApplicationContext())};
				intent.putExtra("USERS", stringArray);
				startActivity(intent);
				slidingMenu.closeMenu();
				initPubNativeBanner();
				
			}

			@Override
			public void onDrawerToggle(boolean isOpen) {
		        // Only an opening drawer reaches L.d; a close does nothing.
		        if (isOpen) {
		        	L.d("dkfnkd close");
		        }
			}

			@Override
			public void onClearLikesClick() {
				// Each dialog helper resets its run flag when shown and makes a new clear manager,
				// so every click starts from a fresh state.
				showDialogClearLikes();
				initPubNativeBanner();
			}

			@Override
			public void onClearPostsClick() {
				showDialogClearPosts();
				initPubNativeBanner();
			}

			@Override
			public void onClearOutRequestsClick() {
				showDialogClearOutRequests();
				initPubNativeBanner();
			}
		}, leftDrawer, mDrawerLayout);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle sees every item first, so the home button opens or closes the drawer
		// before the switch is reached.
		if (slidingMenu.getDrawerToggle().onOptionsItemSelected(item)) {
			return true;
		}
		
		switch (item.getItemId()) {
			// Only the filter item is handled here; it opens AnalysisFriendsActivity for the
			// signed-in user's own VK id. Any other id goes to the superclass.
			case R.id.filter:
				Intent intent = new Intent(getActivity(), AnalysisFriendsActivity.class);
				intent.putExtra(AnalysisFriendsActivity.USER_ID, AppPreferences.getVkId(getApplicationContext()));
				startActivity(intent);				
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so the drawer callbacks can clear and refill this menu later.
		this.menu = menu;
		
		// Picks the search menu from the same saved state as onCreate. Search, groups and history
		// add no items, but true is still returned so the menu is shown.
		if(PrefStateScreen.getScreenState(getActivity()).equals(PrefStateScreen.STATE_FRIENDS))
			createOptionsMenuFriends();
		else if(PrefStateScreen.getScreenState(getActivity()).equals(PrefStateScreen.STATE_HISTORY)) {
		}
		else if(PrefStateScreen.getScreenState(getActivity()).equals(PrefStateScreen.STATE_MESSAGES))
			createOptionsMenuMessages();
		else if(PrefStateScreen.getScreenState(getActivity()).equals(PrefStateScreen.STATE_NEWS))
			createOptionsMenuNews();
		
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Collapsing the search view on pause leaves it closed when the screen returns; the field
		// is null-checked before use.
		if(searchMI != null)
			searchMI.collapseActionView();
		slidingMenu.closeMenu();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toolbar's drawer icon with the drawer's restored open or closed state once the
		// activity's own restore is done.
		slidingMenu.getDrawerToggle().syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded so the drawer toggle can adjust to the new configuration.
		slidingMenu.getDrawerToggle().onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
		super.onDestroy();
	}
	
	/**
	 * Created with the activity instance, so it already exists when onCreate registers it. Every
	 * push simply refreshes the drawer profile.
	 */
	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	intent.getStringExtra("message");
	        	slidingMenu.updateProfile();
	        }  
	    }; 
	    
	    /**
	     * Returns true when any one of three holds: the without-limit purchase flag, the isAddPost
	     * flag, or ExternalStorageManager's demo week check. Otherwise it sends a history
	     * analytics event, shows the purchase dialog and returns false, so callers treat false as
	     * already handled.
	     */
	    private boolean isBuyApp() {
		if(!AppPreferences.PurchasePreferences.getWithoutLimit(getActivity())
				&& !AppPreferences.PurchasePreferences.isAddPost(getActivity())
				&& !ExternalStorageManager.isDemoVersionCheckWeek()) {
			
			((UILApplication) getActivity().getApplication()).sendEvent("history", "visibleAlertPurchase", null, null);
			
			// Inflated with no parent because the dialog, not the activity, hosts this view.
			View content = getActivity().getLayoutInflater().inflate(R.layout.layout_alert_purchase, null);
			LinearLayout rootLL = (LinearLayout) content.findViewById(R.id.rootLL);
			purchaseManager.setPurchaseLayout(rootLL);
			new MaterialDialog.Builder(getActivity())
			        .customView(content, false)
			        .negativeText("ОТМЕНА")
			        .onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							// Only the cancel button stops the countdown kept by purchaseManager;
							// closing the dialog any other way does not reach this call.
							purchaseManager.stopCountDown();
						}
					})
			        .show();
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Tracks whether OK has already started the clear in the open clear-likes dialog;
	 * showDialogClearLikes resets it.
	 */
	private boolean isRunClearLikes = false;
	private void showDialogClearLikes() {
		// Each new dialog may start its own clear.
		isRunClearLikes = false;
		// The three clear dialogs share layout_alert_clear. This one keeps the layout's own
		// description, while the posts and requests dialogs overwrite it.
		View content = getActivity().getLayoutInflater().inflate(R.layout.layout_alert_clear, null);
		final LinearLayout progressBar = (LinearLayout) content.findViewById(R.id.progressBar);
		final TextView statePercentTV = (TextView) content.findViewById(R.id.statePercentTV);
		// A new manager for each dialog, so cancel stops only the clear started from this dialog.
		final ClearLikesManager clearLikesManager = new ClearLikesManager();
		final TextView descriptionTV = (TextView) content.findViewById(R.id.descriptionTV);

		// The bar and percent label stay hidden until the first onProgress call.
		progressBar.setVisibility(View.GONE);
		statePercentTV.setVisibility(View.GONE);
		// autoDismiss(false) keeps the dialog open after OK so the progress stays visible, so each
		// button dismisses by hand where needed.
		new MaterialDialog.Builder(getActivity())
		        .customView(content, false)
		        .negativeText("ОТМЕНА").positiveText("ОК")
		        .onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog mMaterialDialog, @NonNull DialogAction which) {
						mMaterialDialog.dismiss();
						// Cancel both closes the dialog and asks the manager to stop, whether or
						// not a clear was started.
						clearLikesManager.setStop(true);
					}
				})
		        .onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog mMaterialDialog, @NonNull DialogAction which) {
						
						// The first OK press starts clearing. Any later OK press only closes the
						// dialog, so the dialog's manager is never run twice. The flag is reset
						// when the dialog is opened again.
						if(isRunClearLikes) {
							mMaterialDialog.dismiss();
							
							return;
						} else
							isRunClearLikes = true;
						
						
						// The description's width at the moment OK is pressed becomes the bar's
						// full length at 100 percent.
						final Integer widthDisplay = descriptionTV.getWidth();
						// Only onProgress and onSuccess update the dialog. onStep and onError do
						// nothing, so after an error the bar keeps its last percentage and the
						// description is unchanged.
						clearLikesManager.run(new OnAnalyticListener() {
							
							@Override
							public void onSuccess() {
								progressBar.setVisibility(View.GONE);
								statePercentTV.setVisibility(View.GONE);								
								descriptionTV.setText("Все исходящие лайки очищены!");
							}
							
							@Override
							public void onStep(String user) {}
							
							@Override
							public void onStep(Map<String, Object> photo, Integer id) {}
							
							@Override
							public void onStep(Map<String, Object> photo) {}
							
							@Override
							public void onProgress(Integer indexUser, Integer lengthUser) {
								progressBar.setVisibility(View.VISIBLE);
								statePercentTV.setVisibility(View.VISIBLE);
								// Example: indexUser 3 of lengthUser 8 gives 0.375, times 100 is
								// 37.5, rounded to 38 and shown as "38%".
								int percent = (int) Math.round(((double)indexUser / (double)lengthUser) * 100d);
								statePercentTV.setText(percent + "%");
								// With widthDisplay 400 px and percent 38, the width is round(400
								// * 38 / 100f) = 152 px. The height is 4 dp passed through
								// convertDpToPixel.
								progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round(widthDisplay * percent / 100f), Math.round(convertDpToPixel(4, getApplicationContext()))));
							}

							@Override
							public void onError() {
								
							}
						}, "");
					}
				})
		        .autoDismiss(false)
		        .show();
	}
	
	private boolean isRunClearPosts = false;
	private void showDialogClearPosts() {
		// Reset on each open so the new dialog can start its own posts clear.
		isRunClearPosts = false;
		View content = getActivity().getLayoutInflater().inflate(R.layout.layout_alert_clear, null);
		final LinearLayout progressBar = (LinearLayout) content.findViewById(R.id.progressBar);
		final TextView statePercentTV = (TextView) content.findViewById(R.id.statePercentTV);
		final ClearPostsManager clearPostsManager = new ClearPostsManager();
		final TextView descriptionTV = (TextView) content.findViewById(R.id.descriptionTV);
		// Replaces the layout's default description with the posts question before the dialog
		// shows.
		descriptionTV.setText("Вы действительно хотите очистить все записи на своей странице?");
		progressBar.setVisibility(View.GONE);
		statePercentTV.setVisibility(View.GONE);
		new MaterialDialog.Builder(getActivity())
		        .customView(content, false)
		        .negativeText("ОТМЕНА").positiveText("ОК")
		        .onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog mMaterialDialog, @NonNull DialogAction which) {
						mMaterialDialog.dismiss();
						// Cancel closes the dialog and asks this dialog's posts manager to stop.
						clearPostsManager.setStop(true);
					}
				})
		        .onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog mMaterialDialog, @NonNull DialogAction which) {
						
						// The first OK press starts clearing posts. Later presses only dismiss the
						// dialog, until the dialog is opened again.
						if(isRunClearPosts) {
							mMaterialDialog.dismiss();
							
							return;
						} else
							isRunClearPosts = true;
						
						// As in the likes dialog, the description's width at OK time is the bar's
						// full length.
						final Integer widthDisplay = descriptionTV.getWidth();
						clearPostsManager.run(new OnAnalyticListener() {
							
							@Override
							public void onSuccess() {
								progressBar.setVisibility(View.GONE);
								statePercentTV.setVisibility(View.GONE);								
								descriptionTV.setText("Все записи успешно очищены!");
							}
							
							@Override
							public void onStep(String user) {}
							
							@Override
							public void onStep(Map<String, Object> photo, Integer id) {}
							
							@Override
							public void onStep(Map<String, Object> photo) {}
							
							@Override
							public void onProgress(Integer indexUser, Integer lengthUser) {
								progressBar.setVisibility(View.VISIBLE);
								statePercentTV.setVisibility(View.VISIBLE);
								// Same rounding as the likes dialog: indexUser 1 of lengthUser 3
								// gives 33.3, shown as "33%".
								int percent = (int) Math.round(((double)indexUser / (double)lengthUser) * 100d);
								statePercentTV.setText(percent + "%");
								progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round(widthDisplay * percent / 100f), Math.round(convertDpToPixel(4, getApplicationContext()))));
							}

							@Override
							public void onError() {
								
							}
						}, "");
					}
				})
		        .autoDismiss(false)
		        .show();
	}
	
	
	private boolean isRunClearOutRequests = false;
	private void showDialogClearOutRequests() {
		// Reset on each open so the new dialog can start its own requests clear.
		isRunClearOutRequests = false;
		View content = getActivity().getLayoutInflater().inflate(R.layout.layout_alert_clear, null);
		final LinearLayout progressBar = (LinearLayout) content.findViewById(R.id.progressBar);
		final TextView statePercentTV = (TextView) content.findViewById(R.id.statePercentTV);
		final ClearOutRequestsManager clearOutRequestsManager = new ClearOutRequestsManager();
		final TextView descriptionTV = (TextView) content.findViewById(R.id.descriptionTV);
		// Overwrites the layout's default description with the outgoing-requests question.
		descriptionTV.setText("Вы действительно хотите очистить все исходящие заявки в друзья?");
		progressBar.setVisibility(View.GONE);
		statePercentTV.setVisibility(View.GONE);
		new MaterialDialog.Builder(getActivity())
		        .customView(content, false)
		        .negativeText("ОТМЕНА").positiveText("ОК")
		        .onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog mMaterialDialog, @NonNull DialogAction which) {
						mMaterialDialog.dismiss();
						// Cancel closes the dialog and asks this dialog's requests manager to
						// stop.
						clearOutRequestsManager.setStop(true);
					}
				})
		        .onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog mMaterialDialog, @NonNull DialogAction which) {
						
						// The first OK press starts clearing outgoing friend requests. Later
						// presses only dismiss the dialog, until the dialog is opened again.
						if(isRunClearOutRequests) {
							mMaterialDialog.dismiss();
							
							return;
						} else
							isRunClearOutRequests = true;
						
						
						// The bar's full length is fixed from the description's width when OK is
						// pressed.
						final Integer widthDisplay = descriptionTV.getWidth();
						clearOutRequestsManager.run(new OnAnalyticListener() {
							
							@Override
							public void onSuccess() {
								progressBar.setVisibility(View.GONE);
								statePercentTV.setVisibility(View.GONE);								
								descriptionTV.setText("Все исходящие заявки успешно очищены!");
							}
							
							@Override
							public void onStep(String user) {}
							
							@Override
							public void onStep(Map<String, Object> photo, Integer id) {}
							
							@Override
							public void onStep(Map<String, Object> photo) {}
							
							@Override
							public void onProgress(Integer indexUser, Integer lengthUser) {
								progressBar.setVisibility(View.VISIBLE);
								statePercentTV.setVisibility(View.VISIBLE);
								// Same percentage rounding as the other two clear dialogs; 5 of 10
								// gives "50%".
								int percent = (int) Math.round(((double)indexUser / (double)lengthUser) * 100d);
								statePercentTV.setText(percent + "%");
								progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round(widthDisplay * percent / 100f), Math.round(convertDpToPixel(4, getApplicationContext()))));
							}

							@Override
							public void onError() {
								
							}
						}, "");
					}
				})
		        .autoDismiss(false)
		        .show();
	}
	
	/**
	 * Inflates friends_search_menu into the stored menu and wires its search view, so each text
	 * change filters FriendsFragment by name. Must be called after onCreateOptionsMenu has set
	 * menu.
	 */
	public void createOptionsMenuFriends() {
		MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.friends_search_menu, menu);
	    
	    // Get the MenuItem for the action item
	    MenuItem searchItem = menu.findItem(R.id.action_search);
	    final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
	    
	    // Get the SearchView and set the searchable configuration
	    searchView = null;
	    if (searchItem != null) {
	        searchView = (SearchView) searchItem.getActionView();
	    }
	    if (searchView != null) {
	        // Ties the view to this activity's searchable configuration. Because onQueryTextSubmit
	        // returns false, a submitted query takes the SearchView's default action.
	        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
	    }
	    
	    // The hint is set outside the null checks, so the menu resource must hold an action_search
	    // item whose action view is a SearchView.
	    searchView.setQueryHint("Поиск по имени");
	    changeSearchViewTextColor(searchView);
	    // Must follow the assignment above, since setSearchIcons reads the searchView field.
	    setSearchIcons();
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				getSupportFragmentManager().beginTransaction();
				// Filtering happens only while currentFragment is a FriendsFragment; otherwise the
				// text is ignored.
				if(currentFragment instanceof FriendsFragment) {
					((FriendsFragment)currentFragment).filterByName(newText);
				}
				
				// Returning false lets the SearchView also run its default handling for the
				// change.
				return false;
			}		
		});
	}
	
/**
 * Same wiring as createOptionsMenuFriends, using messages_search_menu; each text change calls
 * filterByWord when a MessageFragment is shown.
 */
public void createOptionsMenuMessages() {
		MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.messages_search_menu, menu);
	    
	    // Get the MenuItem for the action item
	    MenuItem searchItem = menu.findItem(R.id.action_search);
	    final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
	    
	    // Get the SearchView and set the searchable configuration
	    searchView = null;
	    if (searchItem != null) {
	        searchView = (SearchView) searchItem.getActionView();
	    }
	    if (searchView != null) {
	        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
	    }
	    
	    searchView.setQueryHint("Поиск по слову");
	    changeSearchViewTextColor(searchView);
	    setSearchIcons();
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				getSupportFragmentManager().beginTransaction();
				if(currentFragment instanceof MessageFragment) {
					((MessageFragment)currentFragment).filterByWord(newText);
				}
				
				return false;
			}		
		});
	}

/**
 * Same wiring again, using news_search_menu; each text change calls filterByName when a
 * NewsFragment is shown.
 */
public void createOptionsMenuNews() {
	MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.news_search_menu, menu);
    
    // Get the MenuItem for the action item
    MenuItem searchItem = menu.findItem(R.id.action_search);
    final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
    
    // Get the SearchView and set the searchable configuration
    searchView = null;
    if (searchItem != null) {
        searchView = (SearchView) searchItem.getActionView();
    }
    if (searchView != null) {
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    }
    
    searchView.setQueryHint("Поиск по ленте");
    changeSearchViewTextColor(searchView);
    setSearchIcons();
	
	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String query) {
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			getSupportFragmentManager().beginTransaction();
			if(currentFragment instanceof NewsFragment) {
				((NewsFragment)currentFragment).filterByName(newText);
			}
			
			return false;
		}		
	});
}
	
	/**
	 * Walks the view tree depth first. Each TextView it finds, including the query EditText, gets
	 * white text and hint, and the walk does not look inside it. A null view ends that branch.
	 */
	private void changeSearchViewTextColor(View view) {
	    if (view != null) {
	        if (view instanceof TextView) {
	            ((TextView) view).setTextColor(Color.WHITE);
	            ((TextView) view).setHintTextColor(Color.WHITE);
	            return;
	        } else if (view instanceof ViewGroup) {
	            ViewGroup viewGroup = (ViewGroup) view;
	            for (int i = 0; i < viewGroup.getChildCount(); i++) {
	                changeSearchViewTextColor(viewGroup.getChildAt(i));
	            }
	        }
	    }
	}
	
	/**
	 * Reaches the support SearchView's private mCloseButton by reflection to swap its icon. If the
	 * field is absent or not accessible, the stack trace is printed and the default icon stays.
	 */
	private void setSearchIcons() {
		Field searchField;
		try {
			searchField = SearchView.class.getDeclaredField("mCloseButton");
			searchField.setAccessible(true);
			ImageView mCloseButton = (ImageView) searchField.get(searchView);
			mCloseButton.setImageResource(R.drawable.ic_close_white_24dp);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
}
