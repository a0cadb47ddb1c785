package com.melnebex.hseq.editor.model;

import java.io.Serializable;

/**
 * How the checkpoints of an IA template are answered: value is "thumb", "number" or "yesno";
 * value2 lists the allowed answers, comma-separated ("1,2,3,4,5").
 */
public class IACheckpointType implements Serializable {
    private static final long serialVersionUID = 1L;

    private String value;
    private String value2;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }
}
