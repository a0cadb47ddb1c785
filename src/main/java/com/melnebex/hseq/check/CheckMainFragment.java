/*
 * Loads the stored check list JSON into checkLists and hands that same list to the adapter. A
 * RESULT_OK from CheckActivity with "Check" and "CheckItems" is rebuilt into one CheckList. It
 * replaces the entry with the same check id or is put first, then the whole list is saved and
 * redrawn.
 */
package com.melnebex.hseq.check;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.CheckItem;
import com.melnebex.hseq.models.CheckList;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

/**
 * The user's checks, kept on the phone in pref SETTING_CHECKLIST (a JSON array of CheckList).
 * A row or the add button opens CheckActivity; what it hands back replaces the stored check.
 */
public class CheckMainFragment extends HSEQFragment {

    /**
     * Request code that tells CheckActivity's result apart in onActivityResult.
     */
    private static final int OPEN_CHECK = 1;

    private final Gson gson = new Gson();
    private List<CheckList> checkLists = new ArrayList<CheckList>();
    private CheckAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.check_main_fragment, container, false);
        super.setTopColor(view);

        view.findViewById(R.id.buttonMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MasterActivity) getActivity()).toggle();
            }
        });
        view.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(null);
            }
        });

        // A missing or empty pref keeps the empty list.
        String json = sph.getValue(SharedPreferencesHelper.SETTING_CHECKLIST);
        if (!StringUtils.isEmpty(json)) {
            checkLists = gson.fromJson(json, new TypeToken<List<CheckList>>() {}.getType());
        }
        adapter = new CheckAdapter(this);
        // The adapter keeps this very list, so later changes to checkLists show once notified.
        adapter.setData(checkLists, false);
        ((ListView) view.findViewById(R.id.listView)).setAdapter(adapter);
        return view;
    }

    /** Opens the check, or a new one when checkList is null. */
    public void open(CheckList checkList) {
        Intent intent = new Intent(getActivity(), CheckActivity.class);
        if (checkList != null) {
            intent.putExtra("CheckList", checkList);
        }
        startActivityForResult(intent, OPEN_CHECK);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or foreign results leave the stored list untouched.
        if (requestCode != OPEN_CHECK || resultCode != Activity.RESULT_OK || data == null || !data.hasExtra("Check")) {
            return;
        }
        Check check = (Check) data.getSerializableExtra("Check");
        // Blank rows are dropped; the status is that of the server: "in" while an entry is open.
        List<CheckItem> inouts = new ArrayList<CheckItem>();
        // Example: entries in 08:00/out 12:00, in 13:00/out blank, and a blank one give two kept
        // entries and status "in".
        String status = "out";
        for (CheckItem item : (List<CheckItem>) data.getSerializableExtra("CheckItems")) {
            if (StringUtils.isEmpty(item.getCheck_in())) {
                continue;
            }
            // Cleared so stored rows come back without delete buttons.
            item.setEdit(false);
            inouts.add(item);
            if (StringUtils.isEmpty(item.getCheck_out())) {
                status = "in";
            }
        }
        JsonObject json = new JsonObject();
        json.add("check", gson.toJsonTree(check));
        // Replaces any status serialized from the Check with the derived one.
        json.getAsJsonObject("check").addProperty("status", status);
        json.add("inouts", gson.toJsonTree(inouts));
        // Built through a JSON tree so it has the same shape as the stored JSON.
        CheckList checkList = gson.fromJson(json, CheckList.class);

        int i = 0;
        // Matches by check id; the returned check must carry an id here.
        while (i < checkLists.size() && !check.getId().equals(checkLists.get(i).getCheck().getId())) {
            i++;
        }
        if (i < checkLists.size()) {
            checkLists.set(i, checkList);
        } else {
            // A check not yet stored goes to the top.
            checkLists.add(0, checkList);
        }
        // The whole list is rewritten to the pref on every result.
        sph.putValue(SharedPreferencesHelper.SETTING_CHECKLIST, gson.toJson(checkLists));
        adapter.setData(checkLists, true);
    }
}
