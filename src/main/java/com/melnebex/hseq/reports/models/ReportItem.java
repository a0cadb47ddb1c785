/*
 * Holds the definition and answer of one report form field as plain accessors over the stored
 * fields. The connected-spinner helpers turn the stored 1-based indexes into labels.
 * getSecondOption walks the HSEQField option tree by index and then index_second. getSecondValue
 * and getThirdValue read that option's label, or its child's, in the device language through
 * HSEQEditorUtils. They return "" whenever an index falls outside the tree.
 */
package com.melnebex.hseq.reports.models;

import android.content.Context;

import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;

import java.util.List;

/**
 * One field of a report form and its answer. Stored as JSON with Gson, so the field names are the
 * stored format. Spinner indexes count the blank entry at 0; index_second and index_third are the
 * positions in the lower levels of a connected spinner, also behind a blank entry.
 */
public class ReportItem {

    public enum FieldTypeEnum {
        textfield, largetext, spinner, connected_spinner, radiobutton, radiobutton_largetext, checkbox, sign, gps, label
    }

    public enum TextFieldTypeEnum {
        normal, date, datetime, number, phone
    }

    public enum SpinnerTypeEnum {
        receiver
    }

    private String title;
    private String xmlTitle;
    private String dbId;
    private FieldTypeEnum fieldType;
    /**
     * The no-argument constructor leaves this default in place, so an item stored without a text
     * type still reads as normal.
     */
    private TextFieldTypeEnum textfieldType = TextFieldTypeEnum.normal;
    private SpinnerTypeEnum spinnerType;
    private boolean mandatory;
    /**
     * showInForm and showInPdf start true, so an item appears in both places unless a setter hides
     * it.
     */
    private boolean showInForm = true;
    private boolean showInPdf = true;
    /**
     * Stays 0 unless the six-argument constructor sets it.
     */
    private int arrayResId;
    private String value;
    /**
     * Values below 1 or above the option count are treated as no choice by getSecondOption.
     */
    private int index;
    private int index_second;
    private int index_third;
    private String hint;
    private int largeEditFieldId;
    private String checkboxStrings;
    private ReportItem radiobutton_largetext;

    public ReportItem() {
    }

    /**
     * Shortcut for a plain text item: it delegates with TextFieldTypeEnum.normal and leaves
     * arrayResId at 0.
     */
    public ReportItem(String title, FieldTypeEnum fieldType, String dbId, boolean mandatory) {
        this(title, fieldType, TextFieldTypeEnum.normal, dbId, mandatory);
    }

    public ReportItem(String title, FieldTypeEnum fieldType, TextFieldTypeEnum textfieldType, String dbId, boolean mandatory) {
        this.title = title;
        this.fieldType = fieldType;
        this.textfieldType = textfieldType;
        this.dbId = dbId;
        this.mandatory = mandatory;
    }

    /**
     * arrayResId is set only after the chained constructor has filled the common fields.
     */
    public ReportItem(String title, FieldTypeEnum fieldType, TextFieldTypeEnum textfieldType, String dbId, boolean mandatory, int arrayResId) {
        this(title, fieldType, textfieldType, dbId, mandatory);
        this.arrayResId = arrayResId;
    }

    public String getTitle() {
        return title;
    }

    public String getXmlTitle() {
        return xmlTitle;
    }

    public String getDbId() {
        return dbId;
    }

    public FieldTypeEnum getFieldType() {
        return fieldType;
    }

    public TextFieldTypeEnum getTextfieldType() {
        return textfieldType;
    }

    public SpinnerTypeEnum getSpinnerType() {
        return spinnerType;
    }

    public void setSpinnerType(SpinnerTypeEnum spinnerType) {
        this.spinnerType = spinnerType;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isShowInForm() {
        return showInForm;
    }

    public void setShowInForm(boolean showInForm) {
        this.showInForm = showInForm;
    }

    public boolean isShowInPdf() {
        return showInPdf;
    }

    public void setShowInPdf(boolean showInPdf) {
        this.showInPdf = showInPdf;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex_second() {
        return index_second;
    }

    public void setIndex_second(int index_second) {
        this.index_second = index_second;
    }

    public int getIndex_third() {
        return index_third;
    }

    public void setIndex_third(int index_third) {
        this.index_third = index_third;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public int getLargeEditFieldId() {
        return largeEditFieldId;
    }

    public void setLargeEditFieldId(int largeEditFieldId) {
        this.largeEditFieldId = largeEditFieldId;
    }

    public String getCheckboxStrings() {
        return checkboxStrings;
    }

    public void setCheckboxStrings(String checkboxStrings) {
        this.checkboxStrings = checkboxStrings;
    }

    public ReportItem getRadiobutton_largetext() {
        return radiobutton_largetext;
    }

    /** The label of the chosen second-level option of a connected spinner, or "" when none is chosen. */
    public String getSecondValue(HSEQField field, Context context) {
        HSEQOption option = getSecondOption(field);
        return option == null ? "" : HSEQEditorUtils.getLanguageLabelByLabels(context, option.getLabels()).getValue();
    }

    /** The label of the chosen third-level option of a connected spinner, or "" when none is chosen. */
    public String getThirdValue(HSEQField field, Context context) {
        // Resolves the second level first, then picks its child by index_third shifted by one for
        // the blank entry. For example, index 2, index_second 1 and index_third 3 read the third
        // child of the first child of the second option.
        HSEQOption option = getSecondOption(field);
        // An index_third of 0 (blank) or past the end of the child list yields "" rather than an
        // exception.
        if (option == null || option.getChildren() == null || index_third < 1 || index_third > option.getChildren().size()) {
            return "";
        }
        return HSEQEditorUtils.getLanguageLabelByLabels(context, option.getChildren().get(index_third - 1).getLabels()).getValue();
    }

    /**
     * Returns null when the field has no options, when index is blank or out of range, when that
     * option has no children, or when index_second is blank or out of range.
     */
    private HSEQOption getSecondOption(HSEQField field) {
        List<HSEQOption> options = field.getOptions();
        if (options == null || index < 1 || index > options.size()) {
            return null;
        }
        // Subtracting one skips the blank entry, so index 1 selects options.get(0).
        List<HSEQOption> children = options.get(index - 1).getChildren();
        if (children == null || index_second < 1 || index_second > children.size()) {
            return null;
        }
        return children.get(index_second - 1);
    }
}
