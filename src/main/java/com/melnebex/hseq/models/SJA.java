package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;
import java.util.List;

/**
 * An SJA or QRA report, stored through ORMDroid; its risks are Risk rows with sja_id = id.
 * upload is -1 for a draft, 0 when saved for a later send and 1 once sent; complete is 1 when
 * the report can be sent as it is. isTotal is 0 unanswered, 1 yes, 2 no.
 */
public class SJA extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(primaryKey = true) public int id;
    public String date;
    public String name;
    public String parti;
    public String projectName;
    public String location;
    public String mainTask;
    public String conclusion;
    public int isTotal;
    public String signature1;
    public String signature2;
    public int upload = -1;
    public int complete;
    public int qra;
    public String site;
    public String building;

    public boolean isQRA() {
        return qra == 1;
    }

    public void setQRA() {
        qra = 1;
    }

    /**
     * Passes the checks the send button makes: the header fields (a QRA has neither main task nor
     * location), the total answer, the first signature and at least one risk, all finished.
     */
    public boolean isCompleted() {
        if (!filled(date) || !filled(name) || !filled(conclusion) || !filled(projectName)) {
            return false;
        }
        if (!isQRA() && (!filled(mainTask) || !filled(location))) {
            return false;
        }
        if (isTotal <= 0 || !filled(signature1)) {
            return false;
        }
        List<Risk> risks = Entity.query(Risk.class).executeOrderBySort(id);
        if (risks == null || risks.isEmpty()) {
            return false;
        }
        for (Risk risk : risks) {
            if (!risk.isFinished()) {
                return false;
            }
        }
        return true;
    }

    private static boolean filled(String s) {
        return s != null && s.trim().length() > 0;
    }

    public int getId() {
        return id;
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

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMainTask() {
        return mainTask;
    }

    public void setMainTask(String mainTask) {
        this.mainTask = mainTask;
    }

    public String getConclusion() {
        return conclusion;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public int getIsTotal() {
        return isTotal;
    }

    public void setIsTotal(int isTotal) {
        this.isTotal = isTotal;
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

    public void setUpload(int upload) {
        this.upload = upload;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public String getSite() {
        return site;
    }

    public String getBuilding() {
        return building;
    }
}
