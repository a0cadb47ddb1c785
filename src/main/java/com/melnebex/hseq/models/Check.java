/*
 * Plain data holder for one attendance record. Gson fills it from server JSON, and the field names
 * match the JSON keys, which is why they keep underscores. name, birthdate and cardnumber have
 * setters but no getters in this class.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

/**
 * A site attendance record (Gson bean). status is "in", "out", "out_auto" or null.
 */
public class Check implements Serializable {
    /**
     * Fixed so that a serialized instance still reads back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String project_reference;
    private String construction_site;
    private String builder;
    private String name;
    private String birthdate;
    private String cardnumber;
    private String employer;
    private String organization_number;
    /**
     * Has a getter but no setter, so only deserialization sets it; callers must handle the null
     * case that the class comment lists.
     */
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProject_reference() {
        return project_reference;
    }

    public void setProject_reference(String project_reference) {
        this.project_reference = project_reference;
    }

    public String getConstruction_site() {
        return construction_site;
    }

    public void setConstruction_site(String construction_site) {
        this.construction_site = construction_site;
    }

    public String getBuilder() {
        return builder;
    }

    public void setBuilder(String builder) {
        this.builder = builder;
    }

    /**
     * name, birthdate and cardnumber can be written through these setters, but nothing in this
     * class reads them back; they travel only in serialized form.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public void setCardnumber(String cardnumber) {
        this.cardnumber = cardnumber;
    }

    public String getEmployer() {
        return employer;
    }

    public void setEmployer(String employer) {
        this.employer = employer;
    }

    public String getOrganization_number() {
        return organization_number;
    }

    public void setOrganization_number(String organization_number) {
        this.organization_number = organization_number;
    }

    public String getStatus() {
        return status;
    }
}
