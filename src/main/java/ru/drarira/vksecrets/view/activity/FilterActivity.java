/*
 * Lets the user set people-search filters (search text, age range, relationship status, sex,
 * country and city). Most filters are saved to the filter preferences as each control changes. The
 * text and ages are saved when the search button is pressed, which then asks SearchCache for new
 * users and closes the screen. onCreate builds the controls and starts the country request;
 * onResume restores every control from preferences, which also fires their listeners and writes
 * the values back. The country list arrives asynchronously, so a background thread waits for its
 * adapter before selecting the saved country, and the city is chosen in a dialog that searches
 * within the selected country.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.UILApplication;
import ru.drarira.vksecrets.controller.SearchCache;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.utils.TimerSearchBreaker;
import ru.drarira.vksecrets.utils.view.RangeSeekBar;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.adapters.SpinnerAdapter;

public class FilterActivity extends BaseActivity {
	
	private Menu menu;
    private RadioGroup sexRG;
    private String searchQuery;
    private SearchCache searchCache;
    /**
     * The initial empty map is replaced on every resume by SearchCache's current map.
     */
    private HashMap<String, String> parametersQuery = new HashMap<>();

    private TextView minAgeValue;
    private TextView maxAgeValue;

    private RangeSeekBar<Integer> seekBar;
    private Spinner statusSP;
    private Spinner countrySP;
    private EditText searchET;
    private TextView cityBTN;
    private ImageView arrowIV;
    private TextView cityTV;
    private RadioButton maleRB;
    private RadioButton femaleRB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        getSupportActionBar().setTitle("Поиск по параметрам");

        sexRG = (RadioGroup) findViewById(R.id.sexRG);
        maleRB = (RadioButton) findViewById(R.id.maleRB);
        femaleRB = (RadioButton) findViewById(R.id.femaleRB);
        // On API 15 and lower both radio buttons get a fixed 50-pixel left padding; newer versions
        // keep the layout's padding.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
        	maleRB.setPadding(50, 0, 0, 0);
        	femaleRB.setPadding(50, 0, 0, 0);
        }
        sexRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Male is stored as sex type 2 and female as 1; setUIFieldValue reads 1 as female
                // and any other value as male.
                switch (checkedId) {
                case R.id.maleRB:
                    ((UILApplication) getActivity().getApplication())
                            .sendEvent("search", "chose", "male", null);
                            AppPreferences.setSexType(getApplicationContext(), 2);
                    break;
            case R.id.femaleRB:
                ((UILApplication) getActivity().getApplication())
                            .sendEvent("search", "chose", "female", null);
                            AppPreferences.setSexType(getApplicationContext(), 1);
                    break;
                }
                setColorFromSexType();
            }
        });
        // initUI must run before setColorFromSexType, because the seek bar that
        // setColorFromSexType recolors is created in initUI and would still be null otherwise.
        initUI();
        setColorFromSexType();

    }
    /**
     * Resets the drawables of both radio buttons and asks the seek bar to update its color; it
     * runs once at creation and again after each sex change.
     */
    private void setColorFromSexType() {
        maleRB.setButtonDrawable(R.drawable.male_rb);
        femaleRB.setButtonDrawable(R.drawable.male_rb);
        seekBar.updateColor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getIntent();
        // The shared query map is reloaded each time the screen returns, and then the controls are
        // repopulated from preferences.
        parametersQuery = SearchCache.getParametersQuery();
        setUIFieldValue();
    }
    /**
     * Restores every control from the filter preferences. Setting the status spinner and checking
     * a radio button fire their listeners, which send analytics events and write the same values
     * back to preferences. An age of -1 counts as unset and leaves that thumb and its label as
     * they are.
     */
    private void setUIFieldValue() {
        String searchText = AppPreferences.FilterPreferences.getSearchText(getApplicationContext());
        int status = AppPreferences.FilterPreferences.getStatus(getApplicationContext());
        int ageFrom = AppPreferences.FilterPreferences.getAgeFrom(getApplicationContext());
        int ageTo = AppPreferences.FilterPreferences.getAgeTo(getApplicationContext());
        String country = AppPreferences.FilterPreferences.getCountry(getApplicationContext());
        String city = AppPreferences.FilterPreferences.getCity(getApplicationContext());
        searchText = AppPreferences.FilterPreferences.getSearchText(getApplicationContext());
        ageFrom = AppPreferences.FilterPreferences.getAgeFrom(getApplicationContext());
        ageTo = AppPreferences.FilterPreferences.getAgeTo(getApplicationContext());
        status = AppPreferences.FilterPreferences.getStatus(getApplicationContext());
        final String savedCountry =  AppPreferences.FilterPreferences.getCountry(getApplicationContext());
        final String savedCity = AppPreferences.FilterPreferences.getCity(getApplicationContext());
        statusSP.setSelection(status);
        if (ageFrom != -1) {
            seekBar.setSelectedMinValue(ageFrom);
            minAgeValue.setText(ageFrom + "");
        }
        if (ageTo != -1) {
            seekBar.setSelectedMaxValue(ageTo);
            maxAgeValue.setText(ageTo + "");
        }
        if(AppPreferences.getSexType(getApplicationContext()) == 1)
        {
            femaleRB.setChecked(true);
        }else {
            maleRB.setChecked(true);
        }
        // waits until the country list has been loaded, then selects the saved country
        Thread countryThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                L.d("country = " + savedCountry);
              
                // Spins without sleeping until the country adapter is assigned by the country
                // request callback; with no saved country, or once that request has failed, there
                // is nothing to wait for.
                while(savedCountry != null && spinnerCountryAdapter == null && !isCountryFailed)
                {
                    
                }
                L.d("country = " + savedCountry);
                // The selection is posted to the UI thread because the spinner must only be
                // touched there.
                if(savedCountry != null&&spinnerCountryAdapter != null)
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        countrySP.setSelection(spinnerCountryAdapter.getPositionFromVkId(savedCountry));                    }
                });
            }
        });
        // The city label is refreshed before the country thread starts, since it depends only on
        // the saved city id and not on the country list.
        updateCityView();
        countryThread.start();
        // When the adapter already exists, as on a later resume, the saved country is selected at
        // once on the UI thread as well as by the thread.
        if (savedCountry != null&&spinnerCountryAdapter != null) {
            countrySP.setSelection(spinnerCountryAdapter.getPositionFromVkId(savedCountry));
        }

    }
    /**
     * Shows the saved city's name on the city button. A non-empty city id is looked up and the
     * title of the first result is shown, with the label left unchanged if the request fails; an
     * empty id shows the default any-city label.
     */
    private void updateCityView() {

        if (!(AppPreferences.FilterPreferences.getCity(getApplicationContext()).equals(""))) {
            ServiceManager.getVkCitiesById(new ServiceManager.IOnQueryList() {

                @Override
                public void failureQuery(RetrofitError error) {

                }

                @Override
                public void successQuery(List<Map<String, Object>> response, Response rawResponse) {
                    if (response.get(0) != null) {
                        String cityName = response.get(0).get("title").toString();
                        cityBTN.setText(cityName);
                    }
                }
            }, AppPreferences.FilterPreferences.getCity(getApplicationContext()));
        } else {
            cityBTN.setText("Любой город");
        }

    }

    private SpinnerAdapter spinnerCityAdapter;
    /**
     * Volatile because the country request callback assigns it while the country thread in
     * setUIFieldValue polls it.
     */
    private volatile SpinnerAdapter spinnerCountryAdapter;
    /**
     * Set once the country request fails, so that the waiting thread can give up.
     */
    private volatile boolean isCountryFailed;

    /**
     * Builds the controls and their listeners, creates the age seek bar in code and adds it to the
     * seekBarInLL container, and starts the country request whose callback fills the country
     * spinner.
     */
    private void initUI() {
        ViewGroup layout = (ViewGroup) findViewById(R.id.seekBarInLL);
        minAgeValue = (TextView) findViewById(R.id.minAgeValue);
        maxAgeValue = (TextView) findViewById(R.id.maxAgeValue);
        searchET = (EditText) findViewById(R.id.searchET);
        searchET.setText(AppPreferences.FilterPreferences.getSearchText(getApplicationContext()));
        Button searchBTN = (Button) findViewById(R.id.searchBTN);
        searchBTN.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Only the search text and the ages are saved here; status, sex, country and city
                // were already written by their own listeners as they changed.
                AppPreferences.FilterPreferences.setSearchText(getApplicationContext(), searchET.getText().toString());
                AppPreferences.FilterPreferences.setAgeFrom(getApplicationContext(), seekBar.getSelectedMinValue());
                AppPreferences.FilterPreferences.setAgeTo(getApplicationContext(), seekBar.getSelectedMaxValue());
                ((UILApplication) getActivity().getApplication()).sendEvent("search", "chose", "find", null);
                SearchCache.downloadNewUsers();
                finish();
            }
        });
        // The age range is fixed at 14 to 60, and minAgeValue and maxAgeValue mirror the selected
        // thumbs.
        seekBar = new RangeSeekBar<Integer>(14, 60, getApplicationContext());
        seekBar.setOnDragListener(new View.OnDragListener() {

            @Override
            public boolean onDrag(View v, DragEvent event) {
                minAgeValue.setText("" + seekBar.getSelectedMinValue());
                maxAgeValue.setText("" + seekBar.getSelectedMaxValue());
                return false;
            }
        });
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                ((UILApplication) getActivity().getApplication()).sendEvent("search", "chose", "old_min", (new Long(seekBar.getSelectedMinValue())));
                ((UILApplication) getActivity().getApplication()).sendEvent("search", "chose", "old_max",  (new Long(seekBar.getSelectedMaxValue())));
                // The labels follow the values passed to the listener, so moving the thumbs to 18
                // and 25 shows 18 and 25; the analytics events read the same values from the bar
                // itself.
                String ageFrom = minValue.toString();
                String ageTo = maxValue.toString();

                minAgeValue.setText(ageFrom);
                maxAgeValue.setText(ageTo);

            }
        });
        layout.addView(seekBar);
        statusSP = (Spinner) findViewById(R.id.statusSP);
        // The status items come from Define.relations, and the selected position itself is stored
        // as the status, so the order of that array defines the saved values.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(FilterActivity.this, R.layout.item_spiner,
                Define.relations);
        statusSP.setAdapter(spinnerArrayAdapter);
        statusSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((UILApplication) getActivity().getApplication()).sendEvent("search", "chose", "family_status", (new Long(statusSP.getSelectedItemPosition())));
                AppPreferences.FilterPreferences.setStatus(getApplicationContext(), statusSP.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        countrySP = (Spinner) findViewById(R.id.countrySP);
        cityBTN = (TextView) findViewById(R.id.cityBTN);
        cityBTN.setText("Любой город");
        cityTV = (TextView) findViewById(R.id.cityTV);
        cityBTN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The city adapter is created once and kept across dialog openings, so a reopened
                // dialog shows the last results until a new search answers.
                if (spinnerCityAdapter == null) {
                    spinnerCityAdapter = new SpinnerAdapter(getApplicationContext(), new ArrayList<Map<String, Object>>());
                }
                View content = getActivity().getLayoutInflater().inflate(R.layout.layout_search_city, null);
                final MaterialDialog mMaterialDialog = new MaterialDialog.Builder(getActivity()).customView(content, false).negativeText("ОТМЕНА").show();
                ListView cityLV = (ListView) content.findViewById(R.id.cityLV);
                EditText searchET = (EditText) content.findViewById(R.id.searchET);

                // Each search is limited to the country id at the country spinner's current
                // position, read again for every query.
                final TimerSearchBreaker tsb = new TimerSearchBreaker(getActivity(), new TimerSearchBreaker.ISearchTask() {

                    @Override
                    public void searchUpdate(String query) {
                        ServiceManager.searchVkCities(new ServiceManager.IOnQueryList() {

                            @Override
                            public void failureQuery(RetrofitError error) {
                                // On failure the list is emptied rather than left showing results
                                // from an earlier query.
                                spinnerCityAdapter.setItems(new ArrayList<Map<String, Object>>());
                            }

                            @Override
                            public void successQuery(List<Map<String, Object>> response, Response rawResponse) {
                                // A placeholder with an empty id is put first, so position 0
                                // always means any city. Choosing it stores an empty city id,
                                // which updateCityView shows as the default label and analytics
                                // reports as -1.
                                Map<String, Object> anyCity = new HashMap<>();
                                anyCity.put("id", "");
                                anyCity.put("title", "Любой город");
                                response.add(0, anyCity);
                                spinnerCityAdapter.setItems(response);
                            }
                        }, spinnerCountryAdapter.getVkId(countrySP.getSelectedItemPosition()), query);

                    }
                });
                // An empty query is handed to the breaker first, just as each later text change
                // hands it the typed text.
                tsb.run("");
                cityLV.setAdapter(spinnerCityAdapter);
                cityLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if(spinnerCityAdapter.getVkId(position).equals(""))
                            ((UILApplication) getActivity().getApplication()).sendEvent("search", "chose", "city", (new Long(-1)));
                        else
                            ((UILApplication) getActivity().getApplication()).sendEvent("search", "chose", "city", (new Long(spinnerCityAdapter.getVkId(position))));
                        // updateCityView then looks up the city name from this stored id before
                        // the dialog is dismissed.
                        AppPreferences.FilterPreferences.setCity(getApplicationContext(), spinnerCityAdapter.getVkId(position));
                        updateCityView();
                        mMaterialDialog.dismiss();
                    }
                });
                searchET.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        tsb.run(s.toString());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

            }
        });
        ServiceManager.getVkCountry(new ServiceManager.IOnQueryList() {
            @Override
            public void failureQuery(RetrofitError error) {
                // No list will come, so the country thread in setUIFieldValue stops waiting.
                isCountryFailed = true;
            }

            @Override
            public void successQuery(List<Map<String, Object>> response, Response rawResponse) {
            	 // The placeholder country has id "0" and sits at position 0, which the country
            	 // listener treats as any country.
            	 Map<String, Object> selectItem = new HashMap<String, Object>();
                 selectItem.put("id", "0");
                 selectItem.put("title", "Любая страна");
                 response.add(0, selectItem);
                // Assigning the adapter field releases the thread waiting in setUIFieldValue, and
                // setting the spinner's adapter leads to its item listener storing the selected
                // country.
                spinnerCountryAdapter = new SpinnerAdapter(getApplicationContext(), response);
                countrySP.setAdapter(spinnerCountryAdapter);
            }
        });
        countrySP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((UILApplication) getActivity().getApplication()).sendEvent("search", "chose", "country", (new Long(spinnerCountryAdapter.getVkId(countrySP.getSelectedItemPosition()))));
                // Position 0 is the any-country placeholder, so the city button and its label are
                // hidden; any real country shows them.
                if (position == 0) {
                    cityBTN.setVisibility(View.GONE);
                    cityTV.setVisibility(View.GONE);
                } else {
                    cityBTN.setVisibility(View.VISIBLE);
                    cityTV.setVisibility(View.VISIBLE);
                }
                spinnerCountryAdapter.getVkId(position);
                // The stored id is read from the spinner's current selection, so it is "0" when
                // the placeholder is chosen.
                AppPreferences.FilterPreferences.setCountry(getApplicationContext(), (spinnerCountryAdapter.getVkId(countrySP.getSelectedItemPosition())));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void hideKeyboard(SearchView searchVieww) {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchVieww.getWindowToken(), 0);

        setSupportProgressBarIndeterminateVisibility(true);
    }

    public final static String SEARCH_TEXT = "q";
    public final static String STATUS = "status";
    public final static String AGE_FROM = "age_from";
    public final static String AGE_TO = "age_to";
    public final static String COUNTRY = "country";
    public final static String CITY = "city";
    public final static String SEX = "sex";

}
