/*
 * Declares the one call through which a filter list gets each entry's preview bitmap, from the
 * entry, its adapter position and the shared plain preview.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.adapter.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.quaratia.kuji.camera.fujicam.camerafx.data.model.FilterPreviewItem;

/**
 * Draws the preview of one list entry. index is the entry's adapter position (1 for the first
 * filter, since position 0 is "none"); bitmap is the plain preview of position 0.
 */
public interface PreviewRenderer {

    Bitmap render(Context context, FilterPreviewItem item, Integer index, Bitmap bitmap);

}
