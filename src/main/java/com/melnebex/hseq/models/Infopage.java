package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/**
 * An info page row; the tree only clears this table.
 */
@Table(name = "infopages")
public class Infopage extends Model {

    public Infopage() {
        super();
    }
}
