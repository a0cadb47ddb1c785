/*
 * A stored v1 IA report. ORMDroid maps each public field to a column, with id as the primary key.
 * Apart from plain accessors, it answers two questions before a caller acts: whether the report
 * may still be edited, which depends only on upload, and whether the header fields that sending
 * needs hold text. Because upload starts at -1, a newly built report counts as an editable draft.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * An IA report of the v1 editor, stored through ORMDroid. upload is -1 for a draft, 0 when saved
 * for a later send and 1 once sent; complete is 1 when the report can be sent as it is.
 * signature1/2 are file names under CommonUtil.getFilesPath, with "$$$" appended once uploaded;
 * attr1 holds the server id and attr2 "success" or "failed".
 */
public class IA extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(primaryKey = true) public int id;
    public String title;
    public String dbId;
    public String comment;
    public String date;
    public String name;
    public String parti;
    public String company;
    public String conclusion;
    public String location;
    public String site;
    public String building;
    public String signature1;
    public String signature2;
    /**
     * Starts at -1, so canEdit returns true for a new report until upload is moved to 0 or 1.
     */
    public int upload = -1;
    /**
     * Defaults to 0, so a new report counts as not ready until something sets complete to 1.
     */
    public int complete;
    public String attr1;
    public String attr2;
    /**
     * The three receiver fields are stored with the report, but isCompleted does not check them.
     */
    public int indexOfReceiver;
    public String settingIdReceiver;
    public String emailAddressReceiver;

    /**
     * Only drafts are edited; sent and saved reports open read-only.
     */
    public boolean canEdit() {
        // The test accepts any negative value, so states 0 and 1 both give false. Example: upload
        // -1 gives true, and upload 0 gives false.
        return upload < 0;
    }

    /**
     * The header fields that sending requires are filled. The checkpoints are checked by the
     * caller.
     */
    public boolean isCompleted() {
        // Each of the four fields must hold more than whitespace; title, company, site, building,
        // comment and the signatures are not checked. Example: name "  " trims to empty, so the
        // report is incomplete.
        return filled(date) && filled(name) && filled(conclusion) && filled(location);
    }

    private static boolean filled(String s) {
        // trim removes whitespace at both ends, so null, empty and blank strings all count as
        // unfilled.
        return s != null && s.trim().length() > 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParti() {
        return parti;
    }

    public void setParti(String parti) {
        this.parti = parti;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getConclusion() {
        return conclusion;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSite() {
        return site;
    }

    /**
     * site and building have getters but no setters here, so they change only through direct field
     * writes.
     */
    public String getBuilding() {
        return building;
    }

    public String getSignature1() {
        return signature1;
    }

    public void setSignature1(String signature1) {
        this.signature1 = signature1;
    }

    public String getSignature2() {
        return signature2;
    }

    public void setSignature2(String signature2) {
        this.signature2 = signature2;
    }

    public int getUpload() {
        return upload;
    }

    /**
     * Setting 0 or 1 makes canEdit return false; nothing here checks that the value is one of the
     * three documented states.
     */
    public void setUpload(int upload) {
        this.upload = upload;
    }

    /**
     * Does not call isCompleted; complete agrees with that check only if the caller stores the
     * result.
     */
    public void setComplete(int complete) {
        this.complete = complete;
    }

    public String getAttr1() {
        return attr1;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }

    public String getAttr2() {
        return attr2;
    }

    public void setAttr2(String attr2) {
        this.attr2 = attr2;
    }

    public int getIndexOfReceiver() {
        return indexOfReceiver;
    }

    public void setIndexOfReceiver(int indexOfReceiver) {
        this.indexOfReceiver = indexOfReceiver;
    }

    public String getSettingIdReceiver() {
        return settingIdReceiver;
    }

    public void setSettingIdReceiver(String settingIdReceiver) {
        this.settingIdReceiver = settingIdReceiver;
    }

    public String getEmailAddressReceiver() {
        return emailAddressReceiver;
    }

    public void setEmailAddressReceiver(String emailAddressReceiver) {
        this.emailAddressReceiver = emailAddressReceiver;
    }
}
