/*
 * Builds the About screen: it inflates the layout, fills the name label and the version label, and
 * wires the menu button to the host activity's toggle.
 */
package com.melnebex.hseq.info;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnebex.hseq.MasterActivity;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.Utils;

/**
 * About: the app's name and version.
 */
public class InfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.info_fragment, container, false);
        ((TextView) v.findViewById(R.id.tv_app_name)).setText(R.string.app_name);
        ((TextView) v.findViewById(R.id.tvVersion)).setText("v " + Utils.getAppVersionString(getActivity()));
        // The cast requires the fragment to sit in a MasterActivity; in any other host the click
        // throws ClassCastException.
        v.findViewById(R.id.buttonMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MasterActivity) getActivity()).toggle();
            }
        });
        return v;
    }
}
