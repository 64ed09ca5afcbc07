/*
 * Shows a full-screen, searchable list of countries and reports a tapped row to the subclass
 * through onCountrySelected. The constructor builds the list and its adapter. onCreate runs when
 * the dialog is first shown and does the wiring: it connects the search field to the adapter's
 * filter and the list's touch listener to the selection callback. Typing narrows the rows, and a
 * tap passes back the row position together with the adapter's current country list.
 */
package com.ixrera.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixrera.R;
import com.ixrera.eber.adapter.CountryCodeAdapter;
import com.ixrera.eber.interfaces.OnItemClickListener;
import com.ixrera.eber.interfaces.RecyclerItemClickListener;
import com.ixrera.eber.models.Country;

import java.util.ArrayList;

public abstract class CountryCodeDialog extends Dialog {

    private ArrayList<Country> countries;
    private CountryCodeAdapter adapter;
    private RecyclerView countryList;
    private MyFontEdittextView searchField;
    private Context context;

    public CountryCodeDialog(Context context, ArrayList<Country> countries) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_country_code);
        this.countries = countries;
        countryList = (RecyclerView) findViewById(R.id.rcvCountryCode);
        searchField = (MyFontEdittextView) findViewById(R.id.etCountrySearch);
        countryList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new CountryCodeAdapter(countries);
        countryList.setAdapter(adapter);
        // Kept for the touch listener that onCreate builds; onCreate runs only after the
        // constructor has finished, so the field is set by then.
        this.context = context;
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(p);
    }

    public abstract void onCountrySelected(int position, ArrayList<Country> countries);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onTextChanged receives the field's full text, so each change refilters from the complete
        // query; typing "in" filters by "in", not by the last letter alone.
        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                } else {
                    Log.d("filter", "no filter availible");
                }
            }
        });

        countryList.addOnItemTouchListener(new RecyclerItemClickListener(context, countryList, new OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The position is a row of the list as currently displayed. It is sent with
                // adapter.getCountries(), not with the list given to the constructor, so the
                // receiver looks the row up in the list the adapter supplies.
                onCountrySelected(position, adapter.getCountries());
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

}
