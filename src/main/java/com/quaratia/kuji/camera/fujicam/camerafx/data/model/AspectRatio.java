/*
 * Holds an immutable crop ratio as two whole numbers plus a name resource; nothing reduces or
 * checks the numbers, so 8:6 stays 8:6 rather than becoming 4:3.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.data.model;

/**
 * A crop ratio x:y with the string resource of its name.
 */
public class AspectRatio {

    private final int name;
    private final int ratioX;
    private final int ratioY;

    public AspectRatio(int name, int ratioX, int ratioY) {
        this.name = name;
        this.ratioX = ratioX;
        this.ratioY = ratioY;
    }

    /**
     * The string resource id of the name.
     */
    public int getName() {
        return name;
    }

    public int getRatioX() {
        return ratioX;
    }

    public int getRatioY() {
        return ratioY;
    }
}
