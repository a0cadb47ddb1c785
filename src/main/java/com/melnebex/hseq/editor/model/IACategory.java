package com.melnebex.hseq.editor.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * A group of IA templates with its titles (JSON "label") and templates (JSON "ia_types").
 */
public class IACategory {

    private List<HSEQLabel> labels;
    private List<IAEditor> iaTypes;

    public List<HSEQLabel> getLabels() {
        return labels;
    }

    @JSONField(name = "label")
    public void setLabels(List<HSEQLabel> labels) {
        this.labels = labels;
    }

    public List<IAEditor> getIaTypes() {
        return iaTypes;
    }

    @JSONField(name = "ia_types")
    public void setIaTypes(List<IAEditor> iaTypes) {
        this.iaTypes = iaTypes;
    }
}
