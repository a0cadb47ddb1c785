/*
 * Maps a timesheet header onto an ORMDroid Entity through its public fields. The getters and
 * setters are plain accessors over those same fields, with no checks or conversion.
 */
package no.melnebex.model;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * A timesheet header, stored through ORMDroid; its entries are TimesheetItem rows with
 * indexOfTimesheet = id. periodStart, periodEnd, date and sentTimestamp hold epoch milliseconds
 * as text; signature is a file name under CommonUtil.getFilesPath. sent is 1 once sent.
 */
public class Timesheet extends Entity implements Serializable {
    /**
     * Java serialization checks this value, so changing it makes previously serialized copies fail
     * to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Has no setter, so it is assigned only through the public field.
     */
    @Column(primaryKey = true) public int id;
    public String name;
    public String company;
    public String employeeNo;
    public String department;
    /**
     * Held as text, so these values must be parsed to long before comparing or sorting. A string
     * comparison of millisecond values with different digit counts gives the wrong order.
     */
    public String periodStart;
    public String periodEnd;
    public String date;
    public String signature;
    public int sent;
    public String sentTimestamp;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getEmployeeNo() {
        return employeeNo;
    }

    public void setEmployeeNo(String employeeNo) {
        this.employeeNo = employeeNo;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPeriodStart() {
        return periodStart;
    }

    public void setPeriodStart(String periodStart) {
        this.periodStart = periodStart;
    }

    public String getPeriodEnd() {
        return periodEnd;
    }

    public void setPeriodEnd(String periodEnd) {
        this.periodEnd = periodEnd;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getSent() {
        return sent;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    /**
     * sentTimestamp has a setter but no getter, so code reading it uses the public field.
     */
    public void setSentTimestamp(String sentTimestamp) {
        this.sentTimestamp = sentTimestamp;
    }
}
