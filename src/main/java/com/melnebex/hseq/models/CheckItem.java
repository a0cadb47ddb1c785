package com.melnebex.hseq.models;

import java.io.Serializable;

/**
 * One check-in/check-out pair of a Check. index is the row position in the screen's list; edit
 * says whether the row shows its delete control.
 */
public class CheckItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String check_in;
    private String check_out;
    private int index;
    private boolean edit;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCheck_in() {
        return check_in;
    }

    public void setCheck_in(String check_in) {
        this.check_in = check_in;
    }

    public String getCheck_out() {
        return check_out;
    }

    public void setCheck_out(String check_out) {
        this.check_out = check_out;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
