package com.melnebex.hseq.ia;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.IA;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.fairwind.R;

/**
 * One checkpoint of a v1 IA report, opened from IAActivity with the extras "checkpoints"
 * (list and index), "ai" (the IA) and "title". The answer is 1 yes, 4 yes/no, 2 no (with a cause)
 * or 3 n/a. Previous and Next move over the non-header checkpoints. Leaving returns the list as
 * "checkpoints" with RESULT_OK; an editable report's checkpoint is saved when it is left.
 */
public class CheckpointActivity extends BaseHSEQActivity implements View.OnClickListener {

    private List<Checkpoint> checkpointList;
    private int index;
    private Checkpoint current;
    private IA ia;
    private String title;

    private TextView titleTV;
    private TextView checkpointTitleTV;
    private View linearLayoutCause;
    private EditText editTextCause;
    private EditText editTextComments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkpoint_activity);
        setTopColor();

        Checkpoints checkpoints = (Checkpoints) getIntent().getExtras().get("checkpoints");
        checkpointList = checkpoints.getCheckpoints();
        index = checkpoints.getIndex();
        ia = (IA) getIntent().getExtras().get("ai");
        title = getIntent().getStringExtra("title");

        titleTV = (TextView) findViewById(R.id.TextViewTitle);
        checkpointTitleTV = (TextView) findViewById(R.id.tvCheckpointTitle);
        linearLayoutCause = findViewById(R.id.LinearLayoutCause);
        editTextCause = (EditText) findViewById(R.id.editTextCause);
        editTextComments = (EditText) findViewById(R.id.editTextComments);

        int[] ids = { R.id.buttonBack, R.id.checkpointYes, R.id.checkpointYesNo, R.id.checkpointNo, R.id.checkpointNa,
                R.id.ImageButtonPre, R.id.ImageButtonNext };
        for (int id : ids) {
            View v = findViewById(id);
            v.setOnClickListener(this);
            // A sent or saved-offline report is read-only: only navigation stays active.
            if (!ia.canEdit() && id != R.id.buttonBack && id != R.id.ImageButtonPre && id != R.id.ImageButtonNext) {
                v.setEnabled(false);
            }
        }
        editTextCause.setEnabled(ia.canEdit());
        editTextComments.setEnabled(ia.canEdit());

        initUI();
    }

    private void initUI() {
        current = checkpointList.get(index);
        titleTV.setText((title == null ? "" : title) + " (" + (index + 1) + "/" + checkpointList.size() + ")");
        checkpointTitleTV.setText(current.getTitle());
        editTextCause.setText(current.getDesc());
        editTextComments.setText(current.getComment());
        linearLayoutCause.setVisibility(current.getCheckpoint() == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.ImageButtonPre).setEnabled(next(-1) >= 0);
        findViewById(R.id.ImageButtonNext).setEnabled(next(1) >= 0);
    }

    /** The index of the nearest non-header checkpoint in the direction step, or -1. */
    private int next(int step) {
        for (int i = index + step; i >= 0 && i < checkpointList.size(); i += step) {
            if (!checkpointList.get(i).isHeader()) {
                return i;
            }
        }
        return -1;
    }

    /** Copies the cause and comment into the checkpoint being left and saves it when editable. */
    private void leave() {
        if (!ia.canEdit()) {
            return;
        }
        current.setDesc(current.getCheckpoint() == 2 ? editTextCause.getText().toString() : null);
        current.setComment(editTextComments.getText().toString());
        if (current.getId() > 0) {
            current.setTransient(false);
        }
        current.save();
    }

    private void back() {
        leave();
        Intent intent = new Intent();
        intent.putExtra("checkpoints", new Checkpoints(checkpointList, index));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonBack) {
            back();
        } else if (id == R.id.ImageButtonPre || id == R.id.ImageButtonNext) {
            int i = next(id == R.id.ImageButtonPre ? -1 : 1);
            if (i >= 0) {
                leave();
                index = i;
                initUI();
            }
        } else {
            current.setCheckpoint(id == R.id.checkpointYes ? 1 : id == R.id.checkpointYesNo ? 4 : id == R.id.checkpointNo ? 2 : 3);
            linearLayoutCause.setVisibility(current.getCheckpoint() == 2 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
