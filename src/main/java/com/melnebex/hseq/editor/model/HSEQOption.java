package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One choice of a dropdown, radio or checkbox field. fastjson fills text from the JSON "text"
 * array; labels are set by the parsers from that same array. children holds the next level of a
 * connected dropdown.
 */
public class HSEQOption implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String kind;
    private List<HSEQLabel> text;
    private ArrayList<HSEQLabel> labels;
    private ArrayList<HSEQOption> children;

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

    public List<HSEQLabel> getText() {
        return text;
    }

    public void setText(List<HSEQLabel> text) {
        this.text = text;
    }

    // Generic so that no.melnebex.editor.HSEQOption hands its labels on as its own label type.
    @SuppressWarnings("unchecked")
    public <T extends HSEQLabel> ArrayList<T> getLabels() {
        return (ArrayList<T>) labels;
    }

    @SuppressWarnings("unchecked")
    public void setLabels(ArrayList<? extends HSEQLabel> labels) {
        this.labels = (ArrayList<HSEQLabel>) labels;
    }

    public ArrayList<HSEQOption> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<HSEQOption> children) {
        this.children = children;
    }
}
