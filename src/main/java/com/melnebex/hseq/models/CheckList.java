package com.melnebex.hseq.models;

import java.io.Serializable;
import java.util.List;

/**
 * A check with its in/out entries, as listed by the server (pref SETTING_CHECKLIST).
 */
public class CheckList implements Serializable {
    private static final long serialVersionUID = 1L;

    private Check check;
    private List<CheckItem> inouts;

    public Check getCheck() {
        return check;
    }

    public List<CheckItem> getInouts() {
        return inouts;
    }
}
