package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * A photo of a news photo gallery; deviceUrl is the local copy, originalUrl the full-size image.
 */
@Table(name = "photos")
public class Photo extends Model {

    @Column(name = "photoId")
    public String photoId;
    @Column(name = "photogalleryId")
    public String photogalleryId;
    @Column(name = "title")
    public String title;
    @Column(name = "creationDate")
    public Date creationDate;
    @Column(name = "originalUrl")
    public String originalUrl;
    @Column(name = "deviceUrl")
    public String deviceUrl;

    public Photo() {
        super();
    }
}
