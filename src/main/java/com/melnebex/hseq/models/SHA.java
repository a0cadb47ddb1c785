/*
 * Read-only Gson bean for one SHA list entry. Every field is private with a getter and no setter,
 * so values come only from parsing server JSON whose keys match these names.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

/**
 * A SHA list entry loaded from the server (Gson bean).
 */
public class SHA implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String project_reference;
    private String design_planning;
    private String execution;
    private String sha_date;
    /**
     * A primitive, so a missing key leaves it false.
     */
    private boolean star;

    public String getId() {
        return id;
    }

    public String getProject_reference() {
        return project_reference;
    }

    public String getDesign_planning() {
        return design_planning;
    }

    public String getExecution() {
        return execution;
    }

    public String getSha_date() {
        return sha_date;
    }

    public boolean isStar() {
        return star;
    }
}
