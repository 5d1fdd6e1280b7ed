/*
 * Groups the light leaks of one category, shown by either a bitmap or a thumbnail resource, and
 * collects their preview rows through addPreview.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.data.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of light leaks of one category, shown by a bitmap or by a thumbnail drawable.
 */
public class LightLeakItem {

    private final String name;
    private final Bitmap bitmap;
    private final int thumbnail;
    private final List<FilterPreviewItem> previews = new ArrayList<>();

    public LightLeakItem(String name, Bitmap bitmap) {
        this.name = name;
        this.bitmap = bitmap;
        // Each constructor fills one visual only: a bitmap item has thumbnail 0, and a thumbnail
        // item has a null bitmap.
        this.thumbnail = 0;
    }

    public LightLeakItem(String name, int thumbnail) {
        this.name = name;
        this.bitmap = null;
        this.thumbnail = thumbnail;
    }

    public void addPreview(FilterPreviewItem preview) {
        // Appended in call order; nothing stops the same preview being added twice.
        previews.add(preview);
    }

    public String getName() {
        return name;
    }
}
