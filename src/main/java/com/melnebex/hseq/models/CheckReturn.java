package com.melnebex.hseq.models;

import java.io.Serializable;

/**
 * Gson target of the check and IA upload replies: ret "ok" (or success true) means accepted.
 */
public class CheckReturn implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ret;
    private boolean success;
    private String id;
    private String inout_id;
    private String check_in;
    private String check_out;

    public String getRet() {
        return ret;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getId() {
        return id;
    }

    public String getInout_id() {
        return inout_id;
    }

    public String getCheck_in() {
        return check_in;
    }

    public String getCheck_out() {
        return check_out;
    }
}
