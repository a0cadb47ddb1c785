/*
 * Holds one editor form field as fastjson fills it from the stored editor JSON: column key, type,
 * mandatory flag, titles per language and options. The JSONField annotations map the JSON keys
 * "label", "label2", "label3" and "label_help" to the list setters. HSEQEditorUtils.putFields then
 * copies each option's "text" into its labels. getSelectedDBValue turns a title picked on screen
 * back into the option id by comparing it with each option's label in the current language.
 */
package com.melnebex.hseq.editor.model;

import android.content.Context;

import com.alibaba.fastjson.annotation.JSONField;
import com.melnebex.hseq.editor.HSEQEditorUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One field of an editor form, keyed by its database column ("t4"). A connected dropdown
 * ("dropdown2", "dropdown3") names the columns of its lower levels in column2 and column3 and
 * their titles in label2 and label3.
 */
public class HSEQField implements Serializable {
    private static final long serialVersionUID = 1L;

    private String column;
    /**
     * The lower levels of a connected dropdown are parsed as nested field objects of this same
     * class.
     */
    private HSEQField column2;
    private HSEQField column3;
    private String field_mark;
    private String type;
    private String is_mandatory;
    private List<HSEQLabel> labels;
    private List<HSEQLabel> label2s;
    private List<HSEQLabel> label3s;
    private List<HSEQLabel> labelHelps;
    private ArrayList<HSEQOption> options;

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public HSEQField getColumn2() {
        return column2;
    }

    public void setColumn2(HSEQField column2) {
        this.column2 = column2;
    }

    public HSEQField getColumn3() {
        return column3;
    }

    public void setColumn3(HSEQField column3) {
        this.column3 = column3;
    }

    public String getField_mark() {
        return field_mark;
    }

    public void setField_mark(String field_mark) {
        this.field_mark = field_mark;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIs_mandatory() {
        return is_mandatory;
    }

    public void setIs_mandatory(String is_mandatory) {
        this.is_mandatory = is_mandatory;
    }

    public List<HSEQLabel> getLabels() {
        return labels;
    }

    @JSONField(name = "label")
    public void setLabels(List<HSEQLabel> labels) {
        this.labels = labels;
    }

    public List<HSEQLabel> getLabel2s() {
        return label2s;
    }

    @JSONField(name = "label2")
    public void setLabel2s(List<HSEQLabel> label2s) {
        this.label2s = label2s;
    }

    public List<HSEQLabel> getLabel3s() {
        return label3s;
    }

    @JSONField(name = "label3")
    public void setLabel3s(List<HSEQLabel> label3s) {
        this.label3s = label3s;
    }

    public List<HSEQLabel> getLabelHelps() {
        return labelHelps;
    }

    @JSONField(name = "label_help")
    public void setLabelHelps(List<HSEQLabel> labelHelps) {
        this.labelHelps = labelHelps;
    }

    public ArrayList<HSEQOption> getOptions() {
        return options;
    }

    // Takes any option subtype, so no.melnebex.editor.HSEQField can set its own options.
    @SuppressWarnings("unchecked")
    public void setOptions(ArrayList<? extends HSEQOption> options) {
        // The unchecked cast stores the caller's list itself, so later changes to that list show
        // up in this field.
        this.options = (ArrayList<HSEQOption>) options;
    }

    /**
     * The id of the option whose label in the current language is selectedLabel, or "" when none
     * is.
     */
    public String getSelectedDBValue(Context context, String selectedLabel) {
        // A null option list or a null selection returns "" without any lookup.
        if (options != null && selectedLabel != null) {
            for (HSEQOption option : options) {
                // Each option's labels go through getLanguageLabelByLabels, which falls back to
                // the first label. For example, selectedLabel "Fall" matches an option labelled
                // {"en_US","Fall"} when en_US is the app language, or when it is that option's
                // first label. An option with no labels yields a null value and never matches.
                if (selectedLabel.equals(HSEQEditorUtils.getLanguageLabelByLabels(context, option.getLabels()).getValue())) {
                    // The first match wins, so among options with the same title the earlier one's
                    // id is returned.
                    return option.getId();
                }
            }
        }
        return "";
    }
}
