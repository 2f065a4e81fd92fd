/*
 * Builds a search-filter panel inside this LinearLayout: a sex radio group, an age range bar from
 * 14 to 60, a relationship status spinner, a country spinner filled from
 * ServiceManager.getVkCountry, and a city picker dialog that re-queries cities as the user types.
 * Most choices go straight into AppPreferences.FilterPreferences as they change, while the search
 * button also saves the text and ages, calls SearchCache.downloadNewUsers and notifies the
 * FilterListener. Each constructor runs initComponent, which inflates the layout and then calls
 * initUI to wire the views. loadValues must come after that to push the saved preferences back
 * into the views, and the saved country is selected only once the country list has arrived.
 */
package ru.drarira.vksecrets.view.custom;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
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
import ru.drarira.vksecrets.view.adapters.SpinnerAdapter;
import ru.drarira.vksecrets.view.adapters.SpinnerAdapter2;

public class FiltersLayout extends LinearLayout {


    /**
     * Kept as an Activity rather than a plain Context because the code needs its getApplication,
     * getLayoutInflater and system services, and passes it to every preference call.
     */
    private final Activity act;
    private ScrollView scrollView;
    private TextView minAgeValue;
    private TextView maxAgeValue;
    private RadioGroup sexRG;
    private RadioButton maleRB;
    private RadioButton femaleRB;
    private EditText searchET;
    private ImageView arrowIV;
    private UILApplication aplication;
    private Spinner statusSP;
    private RangeSeekBar<Integer> seekBar;
    private HashMap<String, String> parametersQuery = new HashMap<>();
    private FilterListener filterListener;
    private SexListener sexListener;
    public static final String SEX = "c[sex]";
    public static final String STATUS = "c[status]";
    public static final String AGE_FROM = "c[age_from]";
    public static final String AGE_TO = "c[age_to]";
    public static final String COUNTRY = "c[country]";
    public static final String CITY = "c[city]";
    public static final String SEARCH_TEXT = "c[q]";
    /**
     * Stays null until the getVkCountry success callback creates it, and the country thread in
     * setUIFieldValue reads it from another thread, which is why it is volatile.
     */
    private volatile SpinnerAdapter spinnerCountryAdapter;
    /**
     * Set only in the getVkCountry failure callback and never reset.
     */
    private volatile boolean isCountryFailed;
    private Spinner countrySP;
    private TextView cityBTN;
    private TextView cityTV;
    /**
     * Created on the first click of cityBTN and then reused by every later dialog, so a new dialog
     * starts with the previous search results until the first query returns.
     */
    private SpinnerAdapter2 spinnerCityAdapter;
    private String searchQuery;
    private SearchCache searchCache;
    private Menu menu;

    public FiltersLayout(Activity context) {
        super(context);
        act = context;
        initComponent();
    }

    public FiltersLayout(Activity context, AttributeSet attrs) {
        super(context, attrs);
        act = context;
        initComponent();
    }

    public void setOnChangeSexListener(SexListener sexListener){
        this.sexListener = sexListener;
    }


    public FiltersLayout(Activity context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        act = context;
        initComponent();
    }


    /**
     * Inflation must come first, because it attaches R.layout.activity_filter's children to this
     * layout, and every findViewById here and in initUI searches those children.
     */
    protected void initComponent() {
        aplication = (UILApplication) act.getApplication();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_filter, this);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        sexRG = (RadioGroup) findViewById(R.id.sexRG);

        maleRB = (RadioButton) findViewById(R.id.maleRB);
        femaleRB = (RadioButton) findViewById(R.id.femaleRB);

        // On API 15 and lower both radio buttons get a fixed left padding of 50 pixels; newer
        // versions keep the layout's padding.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            maleRB.setPadding(50, 0, 0, 0);
            femaleRB.setPadding(50, 0, 0, 0);
        }


        initUI();
    }

    /**
     * Must be called only after construction, since it writes into views created by initUI.
     */
    public void loadValues() {
        setUIFieldValue();
    }

    /**
     * Reads the saved filters and applies them to the views. Each value is read only for this
     * purpose, and the country is applied last and asynchronously.
     */
    private void setUIFieldValue() {
        final String searchText = AppPreferences.FilterPreferences.getSearchText(act);
        final int status = AppPreferences.FilterPreferences.getStatus(act);
        final int ageFrom = AppPreferences.FilterPreferences.getAgeFrom(act);
        final int ageTo = AppPreferences.FilterPreferences.getAgeTo(act);
        final String country = AppPreferences.FilterPreferences.getCountry(act);
        final String city = AppPreferences.FilterPreferences.getCity(act);
        final String query = AppPreferences.FilterPreferences.getSearchText(act);

        final int ageFromFinal = AppPreferences.FilterPreferences.getAgeFrom(act);
        final int ageToFinal = AppPreferences.FilterPreferences.getAgeTo(act);

        final int statusFinal = AppPreferences.FilterPreferences.getStatus(act);
        final String countryFinal = AppPreferences.FilterPreferences.getCountry(act);
        final String cityFinal = AppPreferences.FilterPreferences.getCity(act);

         statusSP.setSelection(statusFinal);
        // The listener is removed before a button is checked from preferences, so restoring the
        // saved value neither writes it back nor fires sexListener; it is attached again below.
        sexRG.setOnCheckedChangeListener(null);
        // A stored -1 means no saved age, and that thumb and its label keep their defaults. For
        // example ageFrom 18 and ageTo -1 moves only the minimum thumb to 18 and shows "18".
        if (ageFromFinal != -1) {
            seekBar.setSelectedMinValue(ageFromFinal);
            minAgeValue.setText(ageFromFinal + "");
        }
        if (ageToFinal != -1) {
            seekBar.setSelectedMaxValue(ageToFinal);
            maxAgeValue.setText(ageToFinal + "");
        }
        // A stored sex type of 1 checks femaleRB, and any other value, including one that was
        // never saved, checks maleRB.
        if (AppPreferences.getSexType(act) == 1) {
            femaleRB.setChecked(true);
        } else {
            maleRB.setChecked(true);
        }

        sexRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Female stores 1 and male stores 2. sexListener is then called for every checked
                // change, even an id not handled by the switch.
                switch (checkedId) {
                    case R.id.femaleRB:
                        AppPreferences.setSexType(act, 1);
                        break;
                    case R.id.maleRB:
                        AppPreferences.setSexType(act, 2);

                        break;
                }
                if (sexListener != null) {
                    sexListener.onChangeSex();
                }
            }
        });
        // The country selection can only be restored after getVkCountry has delivered its list and
        // set spinnerCountryAdapter, so this thread polls for the adapter off the main thread and
        // then posts setSelection through the main looper, because views may only be touched
        // there. With no saved country, or once the list has failed to load, it ends at once.
        final Thread countryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String countryFinal = country;
                L.d("country = " + countryFinal);
                // wait until the country list has been loaded
                while (countryFinal != null && spinnerCountryAdapter == null && !isCountryFailed) {
                }
                L.d("country = " + countryFinal);
                // If the adapter is still null here, the loop ended through isCountryFailed and no
                // selection is made.
                if (countryFinal != null && spinnerCountryAdapter != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // getPositionFromVkId turns the saved country id back into a list
                            // position; position 0 is the "any country" entry with id "0" added in
                            // the getVkCountry callback.
                            countrySP.setSelection(spinnerCountryAdapter.getPositionFromVkId(countryFinal));
                        }
                    });
                }
            }
        });

        updateCityView();
        countryThread.start();

         // When the country list had already loaded before this call, the selection is also set
         // here on the calling thread.
         if (countryFinal != null && spinnerCountryAdapter != null) {
            countrySP.setSelection(spinnerCountryAdapter.getPositionFromVkId(countryFinal));
        }

    }

    public void setSearchDoneListener(FilterListener filterListener){
        this.filterListener = filterListener;
    }

    public interface FilterListener{
        public void onSearchDone();
        public void onSearchCancel();

    }
    public interface SexListener{
        public void onChangeSex();
    }
    /**
     * Wires every control on the panel and starts the country request, so the spinner stays empty
     * until that request returns.
     */
    private void initUI() {
        ViewGroup layout = (ViewGroup) findViewById(R.id.seekBarInLL);

            minAgeValue = (TextView) findViewById(R.id.minAgeValue);
            maxAgeValue = (TextView) findViewById(R.id.maxAgeValue);

            searchET = (EditText) findViewById(R.id.searchET);
            searchET.setText(AppPreferences.FilterPreferences.getSearchText(act));

        Button searchBTN = (Button) findViewById(R.id.searchBTN);
        searchBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that starts with a digit is saved with an "id" prefix, so "12345" becomes
                // "id12345" while "anna" is saved unchanged. Empty text is saved as empty and
                // skips the digit check.
                if ((searchET.getText().toString().length() > 0) && (Character.isDigit(searchET.getText().toString().charAt(0)))     ){
                    AppPreferences.FilterPreferences.setSearchText(act,"id" + searchET.getText().toString());
                } else {
                    AppPreferences.FilterPreferences.setSearchText(act,searchET.getText().toString());
                }

                // The ages come from the bar's current thumbs at click time, unlike status,
                // country and city, which are saved as soon as they change.
                AppPreferences.FilterPreferences.setAgeFrom(act, seekBar.getSelectedMinValue());
                AppPreferences.FilterPreferences.setAgeTo(act, seekBar.getSelectedMaxValue());

                aplication.sendEvent("search", "chose", "find", null);
               SearchCache.downloadNewUsers();
                // filterListener must have been set through setSearchDoneListener before the
                // button is pressed, because it is called here without a check.
                filterListener.onSearchDone();

            }
        });


        // The bar is built in code with a fixed range of 14 to 60 and added to seekBarInLL below,
        // so it does not come from the inflated layout.
        seekBar = new RangeSeekBar<Integer>(14, 60, act);
                seekBar.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        minAgeValue.setText(seekBar.getSelectedMinValue() + "");
                        maxAgeValue.setText(seekBar.getSelectedMaxValue() + "");

                        return false;
                    }
                });

        // вешаем слушатель, чтоб отслеживать перемещение ползунков
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                    @Override
                    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                        // Every change sends two analytics events carrying the bar's selected
                        // minimum and maximum, and only then updates the two labels.
                        aplication.sendEvent("search", "chose", "old_min", new Long(seekBar.getSelectedMinValue()));
                        aplication.sendEvent("search", "chose", "old_max", new Long(seekBar.getSelectedMaxValue()));

                        minAgeValue.setText(minValue.toString());
                        maxAgeValue.setText(maxValue.toString());
                    }
                });

        layout.addView(seekBar);

        statusSP = (Spinner) findViewById(R.id.statusSP);
        // The saved status is the position in Define.relations, not its text, so
        // setSelection(status) in setUIFieldValue restores it only while that array keeps its
        // order.
        final ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_spiner, Define.relations);

        statusSP.setAdapter(spinnerArrayAdapter);

        statusSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                aplication.sendEvent("search", "chose", "family_status", new Long(statusSP.getSelectedItemPosition()));
                AppPreferences.FilterPreferences.setStatus(act, statusSP.getSelectedItemPosition());

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        countrySP = (Spinner) findViewById(R.id.countrySP);

        cityBTN = (TextView) findViewById(R.id.cityBTN);
        // cityBTN doubles as the city label: it shows the placeholder here and is replaced with
        // the saved city's title by updateCityView.
        cityBTN.setText("Любой город");
        cityTV = (TextView) findViewById(R.id.cityTV);

        cityBTN.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinnerCityAdapter == null){
                    spinnerCityAdapter = new SpinnerAdapter2(act,new ArrayList<Map<String, Object>>());
                }
               final LayoutInflater inflater = act.getLayoutInflater();
                View content = inflater.inflate(R.layout.layout_search_city, null);

               final ListView cityLV = (ListView) content.findViewById(R.id.cityLV);
               final EditText searchET = (EditText) content.findViewById(R.id.searchET);

                // With autoDismiss off, the dialog's button does not close it by itself; the
                // negative callback and the item click listener each call dismiss.
                final MaterialDialog mMaterialDialog =  new MaterialDialog.Builder(getContext())
                        .customView(content,false)
                        .negativeText("ОТМЕНА")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .autoDismiss(false)

                        .show();


                // Each call to tsb.run passes a query on to searchUpdate, which asks
                // searchVkCities for cities of the currently selected country that match it.
                TimerSearchBreaker tsb = new TimerSearchBreaker(act, new TimerSearchBreaker.ISearchTask() {
                    @Override
                    public void searchUpdate(String query) {

                        try {
                            ServiceManager.searchVkCities(new ServiceManager.IOnQueryList() {
                                @Override
                                public void successQuery(List<Map<String, Object>> body, Response response) {
                                    Map<String, Object> anyCity = new HashMap<String, Object>();
                                    anyCity.put("id", "");
                                    anyCity.put("title", "Любой город");
                                    // A first entry with an empty id is added to the results, so
                                    // picking it clears the saved city; onItemClick recognises it
                                    // by that empty id.
                                    body.add(0, anyCity);


                                    spinnerCityAdapter.setItems(body);
                                }

                                @Override
                                public void failureQuery(RetrofitError error) {
                                    // On failure the list is emptied rather than left with the
                                    // previous results.
                                    spinnerCityAdapter.setItems(new ArrayList<Map<String, Object>>());
                                }
                            }, spinnerCountryAdapter.getVkId(countrySP.getSelectedItemPosition()), query);

                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                });
                // An empty query is sent once so the list is filled before the user types
                // anything.
                tsb.run("");
                cityLV.setAdapter(spinnerCityAdapter);
                cityLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The placeholder entry is reported to analytics as -1, and any other
                        // entry as its id converted to a Long.
                        if (spinnerCityAdapter.getVkId(position).equals("")){
                            aplication.sendEvent("search", "chose", "city", new Long(-1));

                        } else {
                            aplication.sendEvent("search", "chose", "city", new Long(spinnerCityAdapter.getVkId(position)));

                        }

                        // The chosen id, empty for the placeholder, is saved first so that
                        // updateCityView reads the new value when it refreshes cityBTN.
                        AppPreferences.FilterPreferences.setCity(act, spinnerCityAdapter.getVkId(position));
                        updateCityView();

                        mMaterialDialog.dismiss();
                    }
                });
                // This searchET is the dialog's own field and hides the panel's field of the same
                // name inside this listener.
                searchET.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every edit, including deleting all text, sends the full current text as
                        // a new query.
                        tsb.run(s.toString());

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });


            }
        });

        ServiceManager.getVkCountry(new ServiceManager.IOnQueryList() {
            @Override
            public void successQuery(List<Map<String, Object>> body, Response response) {
                // The "any country" entry uses id "0", while the "any city" entry uses an empty
                // id, and each is checked with its own value elsewhere.
                Map<String, Object> anyCountry = new HashMap<String, Object>();
                anyCountry.put("id", "0");
                anyCountry.put("title", "Любая страна");
                body.add(0, anyCountry);

                // Setting this field is also what ends the polling in setUIFieldValue's country
                // thread (a failure ends it through isCountryFailed).
                spinnerCountryAdapter = new SpinnerAdapter(act, body);
                countrySP.setAdapter(spinnerCountryAdapter);
            }

            @Override
            public void failureQuery(RetrofitError error) {
                // No list will come, so the country thread in setUIFieldValue stops waiting.
                isCountryFailed = true;
            }
        });

        countrySP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0, the added "any country" entry, hides the city button and label, and
                // every other position shows them.
                aplication.sendEvent("search", "chose", "country", new Long(spinnerCountryAdapter.getVkId(countrySP.getSelectedItemPosition())));
                if (position == 0) {
                    cityBTN.setVisibility(GONE);
                    cityTV.setVisibility(GONE);
                } else {
                    cityBTN.setVisibility(VISIBLE);
                    cityTV.setVisibility(VISIBLE);
                }
                String result = spinnerCountryAdapter.getVkId(position);
                // The saved value is the id of the selected entry, so choosing "any country"
                // stores "0".
                AppPreferences.FilterPreferences.setCountry(act, spinnerCountryAdapter.getVkId(countrySP.getSelectedItemPosition()));

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * With a saved city id, the title is fetched by id and shown once the request returns; a
     * failed request leaves the current text. With an empty id the placeholder is shown at once.
     */
    private void updateCityView() {
        if (!AppPreferences.FilterPreferences.getCity(act).equals("")){
            ServiceManager.getVkCitiesById(new ServiceManager.IOnQueryList() {
                @Override
                public void successQuery(List<Map<String, Object>> body, Response response) {
                    if (body.get(0) != null){
                        cityBTN.setText(body.get(0).get("title").toString());
                    }

                }

                @Override
                public void failureQuery(RetrofitError error) {

                }


            },AppPreferences.FilterPreferences.getCity(act));
        } else {

            cityBTN.setText("Любой город");

        }

    }

    /**
     * Scrolls the panel's ScrollView to its bottom.
     */
    public void setScrollDown(){
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) (act.getSystemService(this.act.INPUT_METHOD_SERVICE));
        // The token of the panel's own search field is used, so the keyboard hides for the window
        // that holds this panel.
        imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
    }
}
