/*
 * Gson bean that holds two member settings from the login reply. Both are strings, both are
 * read-only after parsing, and each is null when its key is absent.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

/**
 * The "memberAttributes" object of the login reply.
 */
public class MemberAttributes implements Serializable {
    private static final long serialVersionUID = 1L;

    private String app_main_color;
    private String report_as_anonymous;

    public String getApp_main_color() {
        return app_main_color;
    }

    public String getReport_as_anonymous() {
        return report_as_anonymous;
    }
}
