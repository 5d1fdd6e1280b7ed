/*
 * Immutable description of one filter or overlay, built by one of two constructors. The
 * colour-filter constructor fills colorMatrix or lutResource and leaves the drawables at 0. The
 * overlay constructor fills the drawables, opacity and blend mode and leaves both colour fields
 * null. Callers tell the kinds apart by which fields are set; for example, getLutResource() !=
 * null means a LUT filter.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.data.model;

import android.graphics.ColorMatrix;
import android.graphics.PorterDuff;

/**
 * One entry of FilterHelper's filter lists. A colour filter carries a LUT drawable or a colour
 * matrix; an overlay (light leak, dust, grain, vignette) carries a full-size and a preview
 * drawable with the opacity and blend mode it is drawn with.
 */
public class FilterItem {

    private final String slug;
    private final String name;
    private final String category;
    private final int colorRes;
    private final ColorMatrix colorMatrix;
    /**
     * Boxed so that null can mark a matrix filter and every overlay.
     */
    private final Integer lutResource;
    private final int resource;
    private final int previewResource;
    /**
     * The opacity an overlay is drawn with, as passed in; nothing checks its range.
     */
    private final double opacity;
    private final PorterDuff.Mode blendMode;

    /**
     * A colour filter: either lutResource (a LUT drawable) or colorMatrix is set, the other is null.
     */
    public FilterItem(String slug, String name, String category, int colorRes, ColorMatrix colorMatrix, Integer lutResource) {
        this.slug = slug;
        this.name = name;
        this.category = category;
        this.colorRes = colorRes;
        this.colorMatrix = colorMatrix;
        this.lutResource = lutResource;
        // Colour filters have no drawables, so getResource and getThumbnail give 0 for them.
        this.resource = 0;
        this.previewResource = 0;
        // Full opacity and no blend mode, so code reading these fields of a colour filter gets
        // neutral values.
        this.opacity = 1.0;
        this.blendMode = null;
    }

    /**
     * An overlay drawn over the picture: resource at full size, previewResource for small canvases.
     */
    public FilterItem(String slug, String name, String category, int resource, int previewResource,
                      int colorRes, double opacity, PorterDuff.Mode blendMode) {
        this.slug = slug;
        this.name = name;
        this.category = category;
        this.colorRes = colorRes;
        // Both colour fields null is what marks an overlay.
        this.colorMatrix = null;
        this.lutResource = null;
        this.resource = resource;
        this.previewResource = previewResource;
        this.opacity = opacity;
        this.blendMode = blendMode;
    }

    public String getSlug() {
        return slug;
    }

    public String getName() {
        return name;
    }

    /**
     * The text shown over the strength slider; the same as the name.
     */
    public String getTitle() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public int getColorRes() {
        return colorRes;
    }

    /**
     * The drawable that stands for this item in a list: its preview drawable (0 for colour filters).
     */
    public int getThumbnail() {
        return previewResource;
    }

    public int getResource() {
        return resource;
    }

    public int getPreviewResource() {
        return previewResource;
    }

    public double getOpacity() {
        return opacity;
    }

    public PorterDuff.Mode getBlendMode() {
        return blendMode;
    }

    public Integer getLutResource() {
        return lutResource;
    }

    public ColorMatrix getColorMatrix() {
        return colorMatrix;
    }

    /**
     * No item in FilterHelper's lists is marked premium, so none is.
     */
    public boolean isPremium() {
        return false;
    }
}
