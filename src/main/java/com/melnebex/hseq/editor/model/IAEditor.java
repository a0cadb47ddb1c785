/*
 * Carries one IA template as fastjson parses it from the "ia_types" arrays of the stored
 * "HSEQIAEditor" JSON, with JSONField mapping "label" and "checkpoint_type" to their setters.
 * categoryLabels has no JSON key mapped here. HSEQEditorUtils.getIACategoryList sets it on each
 * template of a category after parsing, while getIAEditorChecklists does not set it.
 */
package com.melnebex.hseq.editor.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

/**
 * One IA (inspection/audit) template: its titles (JSON "label"), version, answer type and
 * checkpoints. categoryLabels are the titles of the category it was read from.
 */
public class IAEditor implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private List<HSEQLabel> labels;
    private List<HSEQLabel> categoryLabels;
    private String version_number;
    private String revision_date;
    /**
     * The one answer type for all checkpoints of the template; IAHelpDialog reads its value and
     * value2 for the help line.
     */
    private IACheckpointType checkpointType;
    private List<IACheckpoint> checkpoints;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<HSEQLabel> getLabels() {
        return labels;
    }

    @JSONField(name = "label")
    public void setLabels(List<HSEQLabel> labels) {
        this.labels = labels;
    }

    public List<HSEQLabel> getCategoryLabels() {
        return categoryLabels;
    }

    /**
     * Stores the category's label list itself, so every template of that category shares the same
     * list object.
     */
    public void setCategoryLabels(List<HSEQLabel> categoryLabels) {
        this.categoryLabels = categoryLabels;
    }

    public String getVersion_number() {
        return version_number;
    }

    public void setVersion_number(String version_number) {
        this.version_number = version_number;
    }

    public String getRevision_date() {
        return revision_date;
    }

    public void setRevision_date(String revision_date) {
        this.revision_date = revision_date;
    }

    public IACheckpointType getCheckpointType() {
        return checkpointType;
    }

    @JSONField(name = "checkpoint_type")
    public void setCheckpointType(IACheckpointType checkpointType) {
        this.checkpointType = checkpointType;
    }

    public List<IACheckpoint> getCheckpoints() {
        return checkpoints;
    }

    public void setCheckpoints(List<IACheckpoint> checkpoints) {
        this.checkpoints = checkpoints;
    }
}
