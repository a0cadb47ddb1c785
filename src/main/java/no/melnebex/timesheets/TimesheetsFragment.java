/*
 * Shows the stored timesheets newest first (ordered by id descending) and reloads them in
 * onResume, so changes made elsewhere appear on return. A tap opens the timesheet at that list
 * position, and the new button saves a Timesheet filled from four settings values and opens it at
 * once. The timesheets field is shared by onResume and the click listener, and positions line up
 * because the adapter's titles are built from that list in the same order.
 */
package no.melnebex.timesheets;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.mellorautils.R;
import no.melnebex.model.Timesheet;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

/**
 * The TIMESHEETS module of the side menu: the stored timesheets, newest first, and a button for a
 * new one (name, company, employee number and department from the settings). Each opens
 * TimesheetActivity with its id as the long extra "timesheetId".
 */
public class TimesheetsFragment extends BaseHSEQFragment {

    private ListView list;
    /**
     * Same order as the adapter's rows, so a list position is also an index here.
     */
    private List<Timesheet> timesheets;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.timesheets_fragment, container, false);
        setTopColor(view);
        list = (ListView) view.findViewById(R.id.timesheetList);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The list is filled in onResume, which runs before the user can tap a row.
                open(timesheets.get(position).getId());
            }
        });
        view.findViewById(R.id.buttonNewTimesheet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timesheet timesheet = new Timesheet();
                // The SETTING1 and SETTING2 values are joined by a space and trimmed, so an empty
                // one leaves no leading or trailing space.
                timesheet.setName((sph.getValue(SharedPreferencesHelper.SETTING1) + " "
                        + sph.getValue(SharedPreferencesHelper.SETTING2)).trim());
                timesheet.setCompany(sph.getValue(SharedPreferencesHelper.SETTING3));
                timesheet.setEmployeeNo(sph.getValue(SharedPreferencesHelper.SETTING8));
                timesheet.setDepartment(sph.getValue(SharedPreferencesHelper.SETTING9));
                // The value save() returns is used as the new timesheet's id.
                open(timesheet.save());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queried again on each resume so timesheets created or changed in TimesheetActivity show
        // up when the user comes back.
        timesheets = Timesheet.query(Timesheet.class).orderBy("id DESC").executeMulti();
        List<String> titles = new ArrayList<String>();
        for (Timesheet t : timesheets) {
            // Each title is the name, then the period start date when set (stored as epoch
            // milliseconds), then a check mark when sent is 1.
            titles.add(t.getName()
                    + (t.getPeriodStart() != null ? " " + Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE),
                            new Date(Long.parseLong(t.getPeriodStart()))) : "")
                    + (t.getSent() == 1 ? " \u2713" : ""));
        }
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    private void open(long timesheetId) {
        Intent in = new Intent(getActivity(), TimesheetActivity.class);
        // Sent as a long extra, so the receiving activity has to read it as a long.
        in.putExtra("timesheetId", timesheetId);
        startActivity(in);
    }
}
