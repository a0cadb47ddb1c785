package com.melnebex.hseq.editor.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

/**
 * One checkpoint of an IA template. kind "Headline" marks a section header; texts (JSON "text")
 * hold its title and tooltip per language.
 */
public class IACheckpoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String kind;
    private String is_mandatory;
    private List<HSEQLabel> texts;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getIs_mandatory() {
        return is_mandatory;
    }

    public void setIs_mandatory(String is_mandatory) {
        this.is_mandatory = is_mandatory;
    }

    public List<HSEQLabel> getTexts() {
        return texts;
    }

    @JSONField(name = "text")
    public void setTexts(List<HSEQLabel> texts) {
        this.texts = texts;
    }
}
