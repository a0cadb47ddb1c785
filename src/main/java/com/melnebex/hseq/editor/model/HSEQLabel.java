package com.melnebex.hseq.editor.model;

import java.io.Serializable;

/**
 * One text of an editor element in one language, e.g. {"language":"en_US","value":"Fall"}.
 * comment, tooltip and what_new are filled for IA templates and checkpoints only.
 */
public class HSEQLabel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String language;
    private String value;
    private String comment;
    private String tooltip;
    private String what_new;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public String getWhat_new() {
        return what_new;
    }

    public void setWhat_new(String what_new) {
        this.what_new = what_new;
    }
}
