package com.melnebex.hseq.broadcasting;

import java.io.Serializable;

/**
 * A broadcasting message from the server (Gson bean); has_read is "yes" once read.
 */
public class Broadcasting implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String content;
    private String has_read;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getHas_read() {
        return has_read;
    }
}
