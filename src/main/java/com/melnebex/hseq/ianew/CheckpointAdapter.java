package com.melnebex.hseq.ianew;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.melnebex.hseq.BaseAdapter;
import com.melnebex.hseq.editor.model.IACheckpointType;
import com.melnebex.hseq.models.Checkpoint;

import no.melnebex.utils.AppConfiguration;

/**
 * The answer tiles of a "number" or "yesno" checkpoint: one tile per entry of value2; the tile of
 * the current answer is drawn in the main colour.
 */
public class CheckpointAdapter extends BaseAdapter<String> {
    private final Context context;
    private final IACheckpointType checkpointType;
    private Checkpoint checkpoint;

    public CheckpointAdapter(Context context, IACheckpointType checkpointType, Checkpoint checkpoint) {
        this.context = context;
        this.checkpointType = checkpointType;
        this.checkpoint = checkpoint;
    }

    public void setCheckpoint(Checkpoint checkpoint) {
        this.checkpoint = checkpoint;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tile = new TextView(context);
        tile.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        tile.setGravity(Gravity.CENTER);
        tile.setText(getData(position));
        boolean selected = isSelected(position);
        tile.setBackgroundColor(selected ? Color.parseColor(AppConfiguration.getMainColor(context)) : Color.LTGRAY);
        tile.setTextColor(selected ? Color.WHITE : Color.BLACK);
        return tile;
    }

    /** "number": the answer is the tile's value; "yesno": tiles 0, 1, 2 are the answers 1, 2, 3. */
    private boolean isSelected(int position) {
        if (checkpointType.getValue().equals("number")) {
            return getData(position).trim().equals(String.valueOf(checkpoint.getCheckpoint()));
        }
        return checkpoint.getCheckpoint() == Math.min(position, 2) + 1;
    }
}
