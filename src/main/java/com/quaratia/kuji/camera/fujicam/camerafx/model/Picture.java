/*
 * Holds one stored picture record, with its processed, original and thumbnail file paths and its
 * created, taken and modified dates. The full constructor fills everything but the modified date,
 * which is set later through either of two setters that write the same field. Instances are read
 * and written by a Realm store, which needs the no-argument constructor. Setters and deleteRecord
 * on a managed instance need an open write transaction.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.model;

import java.util.Date;

import io.realm.RealmObject;

/**
 * A stored picture: the processed file, the original file and the thumbnail. Field names are the
 * stored names that SchemaMigration and the newest-first sort on creationDate use.
 */
public class Picture extends RealmObject {

    private Long id;
    private Date creationDate;
    /** When the photo was taken (the original's date). */
    private Date photoDate;
    private String filePath;
    private String originalPath;
    /**
     * Returned by getThumbnailPath; it may be null, and the store keeps pictures saved without
     * one.
     */
    private String thumbnailUrl;
    /** Last redevelop or manual edit. */
    private Date modifiedDate;

    public Picture() {
    }

    /**
     * The modified date is left null here.
     */
    public Picture(Long id, String filePath, String originalPath, String thumbnailUrl, Date creationDate, Date photoDate) {
        this.id = id;
        this.filePath = filePath;
        this.originalPath = originalPath;
        this.thumbnailUrl = thumbnailUrl;
        this.creationDate = creationDate;
        this.photoDate = photoDate;
    }

    public Long getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getThumbnailPath() {
        return thumbnailUrl;
    }

    public Date getCreatedDate() {
        return creationDate;
    }

    public Date getTakenDate() {
        return photoDate;
    }

    public void setModifiedDate(Date date) {
        modifiedDate = date;
    }

    /** The same stored date as setModifiedDate. */
    public void setEditDate(Date date) {
        modifiedDate = date;
    }

    /** Deletes the stored record (inside a transaction). */
    public void deleteRecord() {
        // Removes this managed object from its store, after which the instance is no longer valid;
        // Realm throws if this runs outside a write transaction.
        deleteFromRealm();
    }
}
