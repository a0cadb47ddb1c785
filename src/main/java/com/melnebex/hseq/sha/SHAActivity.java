/*
 * Displays one SHA passed as a Serializable extra under "sha" in four text views, after setting
 * the layout and the top colour. The design/planning and execution texts go through format strings
 * that take the value as their argument.
 */
package com.melnebex.hseq.sha;

import android.os.Bundle;
import android.widget.TextView;

import com.melnebex.hseq.models.SHA;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.fairwind.R;

/**
 * Shows one SHA (extra "sha"): project reference, design and planning, execution and date.
 */
public class SHAActivity extends BaseHSEQActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sha_activity);
        setTopColor();
        // The cast expects the starting Intent to carry an SHA under exactly this key.
        SHA sha = (SHA) getIntent().getSerializableExtra("sha");
        ((TextView) findViewById(R.id.tv_title)).setText(sha.getProject_reference());
        ((TextView) findViewById(R.id.tv_design_planning)).setText(getString(R.string.sha_design_planning, sha.getDesign_planning()));
        ((TextView) findViewById(R.id.tv_execution)).setText(getString(R.string.sha_execution, sha.getExecution()));
        ((TextView) findViewById(R.id.tv_subtitle)).setText(sha.getSha_date());
    }
}
