/*
 * Shows a list of languages and passes the tapped row's name and code to the subclass through
 * onLanguageSelected. The names and codes come from two resource arrays read by the same row
 * position. Views, adapter and full width are set up in the constructor, and the tap listener is
 * attached in onCreate, so taps work once the dialog has been shown.
 */
package com.ixrera.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixrera.R;
import com.ixrera.eber.adapter.LanguageAdapter;
import com.ixrera.eber.interfaces.OnItemClickListener;
import com.ixrera.eber.interfaces.RecyclerItemClickListener;

/**
 * Dialog that allows
 * user to choose a language
 */

public abstract class LanguageDialog extends Dialog {
    private RecyclerView recyclerView;
    private LanguageAdapter languageAdapter;

    private Context context;
    private MyFontTextView titleView;
    /**
     * Indexed by row position alongside languageNames, so both arrays must list languages in the
     * order the adapter shows its rows.
     */
    private TypedArray languageCodes;
    private TypedArray languageNames;

    public LanguageDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_language);
        languageCodes = context.getResources().obtainTypedArray(R.array.language_code);
        languageNames = context.getResources().obtainTypedArray(R.array.language_name);
        recyclerView = (RecyclerView) findViewById(R.id.rcvCountryCode);
        titleView = (MyFontTextView) findViewById(R.id.tvCountryDialogTitle);
        titleView.setText(context.getResources().getString(R.string.text_change_language));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        languageAdapter = new LanguageAdapter(context);
        recyclerView.setAdapter(languageAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        this.context = context;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Only the width is widened, so the height follows the content.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(layoutParams);
    }

    /**
     * Gets the name and code at the same index; closing the dialog is left to the implementation.
     */
    public abstract void onLanguageSelected(String language, String languageCode);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A position past the end of either array has no value at that index, so each row
                // needs an entry in both.
                onLanguageSelected(languageNames.getString(position), languageCodes.getString(position));
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

    }
}
