/*
 * List row whose bitmap starts null and is filled by setBitmap once rendered, while the name,
 * premium flag and label colour stay fixed. The FilterItem constructor copies those three from the
 * item, so rows built from FilterItem are never premium.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.data.model;

import android.graphics.Bitmap;

/**
 * One row of a preview list: the preview bitmap (null until it is rendered), the name, whether
 * the entry is premium and the background colour of its label.
 */
public class FilterPreviewItem {

    private Bitmap bitmap;
    private final String name;
    private final boolean premium;
    private final int colorRes;

    public FilterPreviewItem(Bitmap bitmap, String name, boolean premium, int colorRes) {
        this.bitmap = bitmap;
        this.name = name;
        this.premium = premium;
        this.colorRes = colorRes;
    }

    public FilterPreviewItem(Bitmap bitmap, FilterItem filterItem) {
        this(bitmap, filterItem.getName(), filterItem.isPremium(), filterItem.getColorRes());
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        // The only mutable field, so a row can be listed first and get its preview later.
        this.bitmap = bitmap;
    }

    public String getName() {
        return name;
    }

    public boolean isPremium() {
        return premium;
    }

    public int getColorRes() {
        return colorRes;
    }
}
