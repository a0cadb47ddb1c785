package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/**
 * A news photo gallery row; the tree only clears this table.
 */
@Table(name = "photogalleries")
public class Photogallery extends Model {

    public Photogallery() {
        super();
    }
}
