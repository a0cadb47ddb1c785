package com.melnebex.hseq.models;

import java.io.Serializable;

/**
 * Gson target of the server replies (login, report add): ret "ok" and code "0" mean success.
 */
public class ReturnModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ret;
    private String code;
    private String id;
    private String uid;
    private String subuid;
    private Member member;

    public String getRet() {
        return ret;
    }

    public String getCode() {
        return code;
    }

    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getSubuid() {
        return subuid;
    }

    public Member getMember() {
        return member;
    }
}
