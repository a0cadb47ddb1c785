/*
 * A stored report shared by the quick-report and IA v2 editors, told apart by module. ORMDroid
 * stores each public field as a column, with id as the primary key. Progress is tracked by two
 * separate flags. sent is switched between 0 and 1 by setSent and setInProgress. upload has a
 * meaning that depends on module, and canEdit reads only upload. The remaining fields go through
 * plain accessors or direct field access.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * A report of the dynamic editors (module "qr" for quick reports, "ia" for IA v2), stored
 * through ORMDroid. json holds the ReportItem answers. For quick reports upload is 1 once sent
 * and 2 while queued offline; for IA reports 0 is a draft, 1 sent and 2 queued offline.
 */
public class Report extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(primaryKey = true) public int id;
    public int indexOfReport;
    public String module;
    public String type;
    public String type_id;
    public String type_incident;
    /**
     * Stored apart from type_incident; the setters do not keep the number and the string
     * consistent.
     */
    public int typeOfIncident;
    public String date;
    public int location;
    public String locationStr;
    public String department;
    public String desc;
    public String doIt;
    public String projectName;
    /**
     * Holds the answers as one JSON string; this class never parses it.
     */
    public String json;
    public String imagePath1;
    public String imagePath2;
    public String imagePath3;
    public String dbid;
    public String attr1;
    public String attr2;
    /**
     * Defaults to 0, so a new report of either module starts out editable according to canEdit.
     */
    public int upload;
    /**
     * Independent of upload: isSent reads only this flag, and nothing here keeps the two flags in
     * step.
     */
    public int sent;
    public int as_anonym;
    public String receiverMail;
    /**
     * receiverMail and receiverMailIndex have setters but no getters in this class; only the
     * address and setting id can be read back through accessors.
     */
    public int receiverMailIndex;
    public String receiverMailAddress;
    public String receiverMailSettingId;
    /**
     * lat, lon and address have no accessors and are read and written only as public fields.
     */
    public String lat;
    public String lon;
    public String address;

    public boolean isSent() {
        // Only exactly 1 counts as sent; 0 or any other stored value reads as not sent.
        return sent == 1;
    }

    public void setSent() {
        // Changes only sent and leaves upload as it is; setInProgress below undoes it.
        sent = 1;
    }

    public void setInProgress() {
        sent = 0;
    }

    /**
     * Only an IA report that is neither sent nor queued is edited.
     */
    public boolean canEdit() {
        // Only 0 passes. For an IA report that means a draft, and 1 (sent) and 2 (queued) give
        // false. The method does not look at module, so a quick report at 0 is also editable.
        return upload == 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIndexOfReport() {
        return indexOfReport;
    }

    public void setIndexOfReport(int indexOfReport) {
        this.indexOfReport = indexOfReport;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * type_id has a getter but no setter, so it changes only through the public field.
     */
    public String getType_id() {
        return type_id;
    }

    public String getType_incident() {
        return type_incident;
    }

    public void setType_incident(String type_incident) {
        this.type_incident = type_incident;
    }

    public int getTypeOfIncident() {
        return typeOfIncident;
    }

    public void setTypeOfIncident(int typeOfIncident) {
        this.typeOfIncident = typeOfIncident;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        // The int location and the string locationStr are stored separately; setting one does not
        // update the other.
        this.location = location;
    }

    public String getLocationStr() {
        return locationStr;
    }

    public void setLocationStr(String locationStr) {
        this.locationStr = locationStr;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDoIt() {
        return doIt;
    }

    public void setDoIt(String doIt) {
        this.doIt = doIt;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getImagePath1() {
        return imagePath1;
    }

    public void setImagePath1(String imagePath1) {
        this.imagePath1 = imagePath1;
    }

    public String getImagePath2() {
        return imagePath2;
    }

    public void setImagePath2(String imagePath2) {
        this.imagePath2 = imagePath2;
    }

    public String getImagePath3() {
        return imagePath3;
    }

    public void setImagePath3(String imagePath3) {
        this.imagePath3 = imagePath3;
    }

    public String getDbid() {
        return dbid;
    }

    public void setDbid(String dbid) {
        this.dbid = dbid;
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

    public int getUpload() {
        return upload;
    }

    public void setUpload(int upload) {
        this.upload = upload;
    }

    public int getAs_anonym() {
        return as_anonym;
    }

    public void setAs_anonym(int as_anonym) {
        this.as_anonym = as_anonym;
    }

    public void setReceiverMail(String receiverMail) {
        this.receiverMail = receiverMail;
    }

    public void setReceiverMailIndex(int receiverMailIndex) {
        this.receiverMailIndex = receiverMailIndex;
    }

    public String getReceiverMailAddress() {
        return receiverMailAddress;
    }

    public void setReceiverMailAddress(String receiverMailAddress) {
        this.receiverMailAddress = receiverMailAddress;
    }

    public String getReceiverMailSettingId() {
        return receiverMailSettingId;
    }

    public void setReceiverMailSettingId(String receiverMailSettingId) {
        this.receiverMailSettingId = receiverMailSettingId;
    }
}
