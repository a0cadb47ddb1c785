/*
 * Shows a title-less dialog listing two localized quick report names and passes the user's pick to
 * a listener. The caller creates the dialog, registers a QuickreportListener through setListener,
 * and then shows it. Tapping a row dismisses the dialog and hands that row's number to the
 * listener.
 */
package com.melnebex.hseq.quickreports;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnebex.hseq.setting.QuickReportsAdapter;

import java.util.Arrays;
import java.util.List;

import no.melnebex.hseq.fairwind.R;

public class QuickreportDialog extends Dialog {

    private List<String> quickreports;
    private Context context;
    private QuickreportListener listener;

    public void setListener(QuickreportListener listener) {
        this.listener = listener;
    }

    public interface QuickreportListener {
        void onQuickreportSelected(int index);
    }

    public QuickreportDialog(Context context) {
        super(context);
        this.context = context;
        quickreports = Arrays.asList(this.context.getString(R.string.form1), this.context.getString(R.string.form2));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.quickreport_dialog);
        ListView listview = (ListView) findViewById(R.id.listview);
        final QuickReportsAdapter adapter = new QuickReportsAdapter(context, quickreports);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The listener is called without a null check, so setListener must run before any
                // row is tapped; row 0 arrives as 1.
                dismiss();
                // Report numbers are 1-based
                listener.onQuickreportSelected(i + 1);
            }

        });
    }


}
