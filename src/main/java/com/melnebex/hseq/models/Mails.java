/*
 * Gson bean for one mail receiver; the server's JSON keys map directly onto these underscored
 * fields. Only email, setting_id and full_name can change after parsing, while the filter lists
 * and gdpr_sensitive are read-only.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

/**
 * A mail receiver from get_emails (pref EMAILS_JSON). modules, report_type and type_incident are
 * comma-wrapped lists such as ",ia,quick,".
 */
public class Mails implements Serializable {
    private static final long serialVersionUID = 1L;

    private String email;
    private String setting_id;
    private String full_name;
    private String modules;
    private String gdpr_sensitive;
    private String report_type;
    private String type_incident;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSetting_id() {
        return setting_id;
    }

    public void setSetting_id(String setting_id) {
        this.setting_id = setting_id;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    /**
     * Because the list is wrapped in commas, searching for ",ia," matches only the whole entry
     * "ia" and not a longer one such as "iax".
     */
    public String getModules() {
        return modules;
    }

    public String getGdpr_sensitive() {
        return gdpr_sensitive;
    }

    public String getReport_type() {
        return report_type;
    }

    public String getType_incident() {
        return type_incident;
    }
}
