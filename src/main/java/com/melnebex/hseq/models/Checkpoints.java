package com.melnebex.hseq.models;

import java.io.Serializable;
import java.util.List;

/**
 * The checkpoints of a report passed as an intent extra, with the one to show first.
 */
public class Checkpoints implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Checkpoint> checkpoints;
    private int index;

    public Checkpoints(List<Checkpoint> checkpoints, int index) {
        this.checkpoints = checkpoints;
        this.index = index;
    }

    public List<Checkpoint> getCheckpoints() {
        return checkpoints;
    }

    public int getIndex() {
        return index;
    }
}
