/*
 * Shows the given country names as a tappable list in a standard AlertDialog. The caller sets a
 * listener, then calls show, and the tapped row's position is passed on.
 */
package com.melnebex.hseq.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A list of countries; a tap reports the chosen position to the listener.
 */
public class CountryDialog {

    public interface CountryListener {
        void onCountrySelected(int position);
    }

    private Context context;
    private String[] countries;
    private CountryListener listener;

    public CountryDialog(Context context, String[] countries) {
        this.context = context;
        this.countries = countries;
    }

    public void setListener(CountryListener listener) {
        this.listener = listener;
    }

    /**
     * A new dialog is built on each call, so a listener set before a later show takes effect. With
     * no listener, a tap only closes the list.
     */
    public void show() {
        new AlertDialog.Builder(context)
                .setItems(countries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onCountrySelected(which);
                    }
                })
                .show();
    }
}
