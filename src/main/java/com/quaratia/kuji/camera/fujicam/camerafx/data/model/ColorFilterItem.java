/*
 * Immutable list entry with a drawable, a colour resource and a display name; the Adjustment
 * constructor takes the name from the constant and sets both resources to 0.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.data.model;

/**
 * One text entry of the colour and adjustment lists. An adjustment entry is named after its
 * Adjustment constant and has no drawable or colour.
 */
public class ColorFilterItem {

    private final int resource;
    private final int colorRes;
    private final String name;

    public ColorFilterItem(Adjustment adjustment) {
        // name() gives the constant's exact name, so Adjustment.valueOf(getName()) returns the
        // same constant.
        this(0, 0, adjustment.name());
    }

    public ColorFilterItem(int resource, int colorRes, String name) {
        this.resource = resource;
        this.colorRes = colorRes;
        this.name = name;
    }

    /**
     * The overlay drawable of a colour filter, 0 for adjustments.
     */
    public int getResource() {
        return resource;
    }

    public int getColorRes() {
        return colorRes;
    }

    public String getName() {
        return name;
    }
}
