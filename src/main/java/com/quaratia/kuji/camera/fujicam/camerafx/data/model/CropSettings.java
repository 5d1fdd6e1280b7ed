/*
 * Persists one picture's crop and edit choices as a database record. The crop screen writes
 * view-space edges through setTop, setBottom, setLeft and setRight, and the manual editor writes
 * pixel edges through the setActualCrop methods. The rest are nullable getters and setters over
 * the stored fields. Every value is a boxed type, so null means the value was never set and
 * callers must check before unboxing. The copy constructor duplicates all fields, and deleteRecord
 * removes the stored record.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.data.model;

import java.util.Calendar;

import io.realm.RealmObject;

/**
 * Crop and edit settings of one picture, stored as "PictureSettings". The auto-develop settings
 * live under the picture id, the crop screen's under the negated id. Field names are the stored
 * names from SchemaMigration.
 */
public class CropSettings extends RealmObject {

    /**
     * The two records of one picture differ only by sign, e.g. 42 for auto-develop and -42 for the
     * crop screen.
     */
    private Long id;
    /** Crop rectangle in view coordinates. */
    private Integer cropTop;
    private Integer cropBottom;
    private Integer cropRight;
    private Integer cropLeft;
    /** Stored by older versions and kept as stored; the app no longer reads it. */
    private Integer filterIndex;
    private Integer filterAlpha;
    private Integer grainIndex;
    private Integer grainAlpha;
    private Integer colorFilterIndex;
    private Integer colorFilterAlpha;
    private Integer dateStampIndex;
    /** Stored by older versions and kept as stored; the app no longer reads it. */
    private Boolean dateStampAtBottom;
    private Integer brightnessValue;
    private Integer contrastValue;
    private Integer saturationValue;
    private Integer shadowsValue;
    /**
     * highlightsValues, noiseValues and vignetteValues back the Highlights, Noise and Vignette
     * accessors; since field names are the stored names, renaming one changes the stored schema.
     */
    private Integer highlightsValues;
    private Integer noiseValues;
    private Integer vignetteValues;
    /**
     * Backs getEffectStrength and setEffectStrength.
     */
    private Integer effect3d;
    private Integer dateStampRotation;
    private Float dateStampScale;
    /** The legacy filter name. */
    private String filterId;
    /**
     * Backs getDust and setDust, with grainIndex and grainAlpha holding the dust index and alpha.
     */
    private String grainId;
    /** The custom date stamp in milliseconds. */
    private Long customDateStamp;
    /** Crop rectangle in bitmap pixels, as cut by the manual editor. */
    private Integer actualCropX;
    private Integer actualCropY;
    private Integer actualCropHeight;
    private Integer actualCropWidth;
    /**
     * The current filter id read by getFilter, kept apart from the legacy filterId.
     */
    private String filterNewId;
    private String lightleakId;
    private Integer lightleakAlpha;
    private Integer rotationDegree;
    /** Not stored. */
    private transient CropSettings originalSettings;

    public CropSettings() {
    }

    /**
     * Copies every field one by one, and originalSettings as the same reference; a new field must
     * be added here too, or copies lose it.
     */
    public CropSettings(CropSettings other) {
        id = other.id;
        cropTop = other.cropTop;
        cropBottom = other.cropBottom;
        cropRight = other.cropRight;
        cropLeft = other.cropLeft;
        filterIndex = other.filterIndex;
        filterAlpha = other.filterAlpha;
        grainIndex = other.grainIndex;
        grainAlpha = other.grainAlpha;
        colorFilterIndex = other.colorFilterIndex;
        colorFilterAlpha = other.colorFilterAlpha;
        dateStampIndex = other.dateStampIndex;
        dateStampAtBottom = other.dateStampAtBottom;
        brightnessValue = other.brightnessValue;
        contrastValue = other.contrastValue;
        saturationValue = other.saturationValue;
        shadowsValue = other.shadowsValue;
        highlightsValues = other.highlightsValues;
        noiseValues = other.noiseValues;
        vignetteValues = other.vignetteValues;
        effect3d = other.effect3d;
        dateStampRotation = other.dateStampRotation;
        dateStampScale = other.dateStampScale;
        filterId = other.filterId;
        grainId = other.grainId;
        customDateStamp = other.customDateStamp;
        actualCropX = other.actualCropX;
        actualCropY = other.actualCropY;
        actualCropHeight = other.actualCropHeight;
        actualCropWidth = other.actualCropWidth;
        filterNewId = other.filterNewId;
        lightleakId = other.lightleakId;
        lightleakAlpha = other.lightleakAlpha;
        rotationDegree = other.rotationDegree;
        originalSettings = other.originalSettings;
    }

    @Override
    protected String schemaName() {
        return "PictureSettings";
    }

    /** Deletes the stored record (inside a transaction). */
    public void deleteRecord() {
        // Removes only the record this object stands for; the record with the other sign of the
        // same picture stays.
        deleteFromRealm();
    }

    /** The id: the picture id, or its negation for the crop screen's settings. */
    public void setPictureId(Long id) {
        this.id = id;
    }

    public Integer getTop() {
        return cropTop;
    }

    public void setTop(Integer top) {
        cropTop = top;
    }

    public Integer getBottom() {
        return cropBottom;
    }

    public void setBottom(Integer bottom) {
        cropBottom = bottom;
    }

    public Integer getRight() {
        return cropRight;
    }

    public void setRight(Integer right) {
        cropRight = right;
    }

    public Integer getLeft() {
        return cropLeft;
    }

    public void setLeft(Integer left) {
        cropLeft = left;
    }

    /** Call before setActualCropRight. */
    public void setActualCropLeft(int left) {
        // Stored as the x position directly; the right edge is then kept as a width measured from
        // it.
        actualCropX = left;
    }

    /** Call before setActualCropBottom. */
    public void setActualCropTop(int top) {
        actualCropY = top;
    }

    public void setActualCropRight(int right) {
        // Width is taken from the stored left, e.g. left 100 and right 400 give 300. With no left
        // stored, unboxing actualCropX throws NullPointerException. A right edge at or before the
        // left edge gives a width that isCropped rejects.
        actualCropWidth = right - actualCropX;
    }

    public void setActualCropBottom(int bottom) {
        // Same as the width: top 50 and bottom 50 give height 0, which isCropped treats as no
        // crop.
        actualCropHeight = bottom - actualCropY;
    }

    /** Whether a crop rectangle in bitmap pixels is stored. */
    public boolean isCropped() {
        // All four values must be present and the size positive; x and y are not checked, so 0
        // passes.
        return actualCropX != null && actualCropY != null && actualCropWidth != null && actualCropHeight != null
                && actualCropWidth > 0 && actualCropHeight > 0;
    }

    public int getCropX() {
        // These four getters unbox, so they throw NullPointerException when nothing is stored;
        // call isCropped first.
        return actualCropX;
    }

    public int getCropY() {
        return actualCropY;
    }

    public int getCropWidth() {
        return actualCropWidth;
    }

    public int getCropHeight() {
        return actualCropHeight;
    }

    public Integer getRotation() {
        return rotationDegree;
    }

    public void setRotation(Integer rotation) {
        rotationDegree = rotation;
    }

    /**
     * Reads filterId, which is separate from filterNewId, so the legacy and current filter can
     * both be set.
     */
    public String getLegacyFilter() {
        return filterId;
    }

    public String getFilter() {
        return filterNewId;
    }

    public void setFilter(String filter) {
        filterNewId = filter;
    }

    public Integer getFilterAlpha() {
        return filterAlpha;
    }

    public void setFilterAlpha(Integer alpha) {
        filterAlpha = alpha;
    }

    public String getLightLeak() {
        return lightleakId;
    }

    public void setLightLeak(String lightLeak) {
        lightleakId = lightLeak;
    }

    public Integer getLightLeakAlpha() {
        return lightleakAlpha;
    }

    public void setLightLeakAlpha(Integer alpha) {
        lightleakAlpha = alpha;
    }

    public Integer getColorFilter() {
        return colorFilterIndex;
    }

    public void setColorFilter(Integer index) {
        colorFilterIndex = index;
    }

    public Integer getColorStrength() {
        return colorFilterAlpha;
    }

    public void setColorStrength(Integer strength) {
        colorFilterAlpha = strength;
    }

    public String getDust() {
        return grainId;
    }

    public void setDust(String dust) {
        grainId = dust;
    }

    public Integer getDustIndex() {
        return grainIndex;
    }

    public void setDustIndex(Integer index) {
        grainIndex = index;
    }

    public Integer getDustAlpha() {
        return grainAlpha;
    }

    public void setDustAlpha(Integer alpha) {
        grainAlpha = alpha;
    }

    public Integer getDateStampStyle() {
        return dateStampIndex;
    }

    public void setDateStampStyle(Integer style) {
        dateStampIndex = style;
    }

    public Calendar getStampDate() {
        // Null when no custom date has been stored.
        if (customDateStamp == null) {
            return null;
        }
        // The calendar uses the device's default time zone, so the same stored milliseconds can
        // show another day in another zone.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(customDateStamp);
        return date;
    }

    public void setStampDate(Calendar date) {
        // Only the instant is kept; the calendar's time zone and locale are lost, and null clears
        // the custom date.
        customDateStamp = date == null ? null : date.getTimeInMillis();
    }

    public Integer getDateRotation() {
        return dateStampRotation;
    }

    public void setDateRotation(Integer rotation) {
        dateStampRotation = rotation;
    }

    public Float getDateStampScale() {
        return dateStampScale;
    }

    public void setDateStampScale(Float scale) {
        dateStampScale = scale;
    }

    public Integer getEffectStrength() {
        return effect3d;
    }

    public void setEffectStrength(Integer strength) {
        effect3d = strength;
    }

    public Integer getBrightness() {
        return brightnessValue;
    }

    public void setBrightness(Integer value) {
        brightnessValue = value;
    }

    public Integer getContrast() {
        return contrastValue;
    }

    public void setContrast(Integer value) {
        contrastValue = value;
    }

    public Integer getSaturation() {
        return saturationValue;
    }

    public void setSaturation(Integer value) {
        saturationValue = value;
    }

    public Integer getShadows() {
        return shadowsValue;
    }

    public void setShadows(Integer value) {
        shadowsValue = value;
    }

    public Integer getHighlights() {
        return highlightsValues;
    }

    public void setHighlights(Integer value) {
        highlightsValues = value;
    }

    public Integer getNoise() {
        return noiseValues;
    }

    public void setNoise(Integer value) {
        noiseValues = value;
    }

    public Integer getVignette() {
        return vignetteValues;
    }

    public void setVignette(Integer value) {
        vignetteValues = value;
    }

    /**
     * The original is held in memory only and is passed on by the copy constructor.
     */
    public void setOriginalSettings(CropSettings original) {
        originalSettings = original;
    }
}
