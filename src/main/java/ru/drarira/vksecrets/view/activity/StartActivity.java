/*
 * Shows a three-page start pager and sends the user on to MainActivity in two cases: when
 * AppPreferences.isLaunch is true at creation, or when a stored VK id other than "-1" is present
 * at resume. onCreate first clears the pattern-key access flag. It then attaches
 * SectionsPagerAdapter to the ViewPager and a circle indicator. Each page is a
 * DummySectionFragment that picks its layout from a 1-based section number, and page three carries
 * the login button.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;
import com.vk.sdk.VKSdk;

import java.util.Locale;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.UILApplication;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.preferences.PrefBlockKey;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;

public class StartActivity extends BaseActivity {
	
    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;
    private CirclePageIndicator titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // each start of the app asks for the pattern key again
        PrefBlockKey.setAccess(getApplicationContext(), false);
        
        // finish() only marks the activity for closing, so the rest of onCreate still runs and the
        // pager is built even on this path.
        if(AppPreferences.isLaunch(getApplicationContext())){
    		finish();
    		startActivity(new Intent(getApplicationContext(), MainActivity.class));
    	}
        setContentView(R.layout.activity_start_activity);
        // FragmentPagerAdapter keeps its fragments in the support FragmentManager, so getItem is
        // only asked for a page that has no fragment there yet.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        
		// the indicator follows mViewPager; snap moves the filled circle at the page change
		// instead of sliding with the swipe, 0xFF6F9ACD is a fully opaque ARGB page colour, and a
		// transparent stroke leaves the circles without outlines.
		titles = (CirclePageIndicator)findViewById(R.id.titles);
		titles.setViewPager(mViewPager);
		titles.setSnap(true);
		titles.setPageColor(0xFF6F9ACD);
		titles.setStrokeColor(Color.TRANSPARENT);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	L.d("VKSdk.isLoggedIn() = "+VKSdk.isLoggedIn());
    	if(VKSdk.isLoggedIn()){
    		
    	}
    	// "-1" is the value meaning no VK id is stored; any other id closes this screen and opens
    	// MainActivity.
    	if(!AppPreferences.getVkId(getApplicationContext()).equals("-1")){
			finish();
			Intent intent = new Intent(getActivity(), MainActivity.class);
			getActivity().startActivity(intent);
			} 
    }

    /**
     * builds one DummySectionFragment per page, passing the page's 1-based number as the only
     * argument.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new DummySectionFragment();
            Bundle args = new Bundle();
            // position 0..2 becomes section 1..3, e.g. the third page (position 2) gets 3 and so
            // the login layout.
            args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // every case returns an empty string and any other position returns null, so the pages
            // carry no titles.
            Locale locale = Locale.getDefault();
            switch (position) {
                case 0:
                    return "".toUpperCase(locale);
                case 1:
                    return "".toUpperCase(locale);
                case 2:
                    return "".toUpperCase(locale);
                case 3:
                    return "".toUpperCase(locale);
            }
            return null;
        }
    }

    /**
     * static, with an empty public constructor, so the framework can re-create it from saved
     * state; its layout depends only on ARG_SECTION_NUMBER.
     */
    public static class DummySectionFragment extends Fragment {
    	
        public final static String ARG_SECTION_NUMBER = "section_number";
        public DummySectionFragment() {
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	
        	// 1 gives the favorites layout, 2 the history layout, 3 activity_start with a login
        	// listener, and any other value activity_start with no listener.
        	int position = getArguments().getInt(ARG_SECTION_NUMBER);
        	View rootView;
        	if(position == 1){
	        	rootView = inflater.inflate(R.layout.activity_start_favorites, container, false);
        	} else if(position == 2){
	        	rootView = inflater.inflate(R.layout.activity_start_history, container, false);
		    } else if(position == 3){
		    	rootView = inflater.inflate(R.layout.activity_start, container, false);
		    	
		        Button loginBTN = (Button) rootView.findViewById(R.id.loginBTN);
		        
		        loginBTN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// login starts only without an existing session: it requests Define.SCOPE,
						// logs an analytics event and shows a long toast (in Russian) advising
						// removal of the official VK app if authorization fails; a logged-in user
						// only gets an "already authorized" toast.
						if(!VKSdk.isLoggedIn()){
							VKSdk.login(getActivity(), Define.SCOPE);
							((UILApplication) getActivity().getApplication()).sendEvent("authorization", "chose", "first_launch", null);
							
				            Toast.makeText(getActivity(), "Если авторизация не проходит, то удалите официальное приложение ВКонтакте. " +
				            		"После этого повторите попытку.", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), "Вы уже авторизованы!", Toast.LENGTH_LONG).show();
						}
					}
				});
		        
		        
		    } else {
		    	rootView = inflater.inflate(R.layout.activity_start, container, false);
		    }
            return rootView;
        }
    }
}
