/*
 * Holds fixed colour matrices for the film looks and builds new ColorMatrix objects for the manual
 * adjustments, each from a short formula over a slider or strength value. Callers can chain the
 * results with ColorMatrix concatenation. adjustStrength scales any matrix's difference from the
 * identity, so a look can be applied in part.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main;

import android.graphics.ColorMatrix;

/**
 * Colour matrices for the filters and the manual adjustments. Each array is a 4x5 ColorMatrix:
 * rows R, G, B, A, the last column an offset in 0..255 units. Every adjustment gives the identity
 * for a value of 0.
 */
public class FilterMatrices {

    /**
     * Each output channel gets the same weighted sum of R, G and B. The weights add up to 1, so
     * white (255, 255, 255) stays 255 while colours turn grey.
     */
    public static final float[] blackAndWhite = new float[]{
            0.299f, 0.587f, 0.114f, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0,
            0, 0, 0, 1, 0
    };

    public static final float[] sepia = new float[]{
            0.393f, 0.769f, 0.189f, 0, 0,
            0.349f, 0.686f, 0.168f, 0, 0,
            0.272f, 0.534f, 0.131f, 0, 0,
            0, 0, 0, 1, 0
    };

    // Stronger colours with a slight cool cast.
    public static final float[] polaroid1 = new float[]{
            1.438f, -0.062f, -0.062f, 0, 0,
            -0.122f, 1.378f, -0.122f, 0, 0,
            -0.016f, -0.016f, 1.483f, 0, 0,
            0, 0, 0, 1, 0
    };

    // Faded and warm: lifted blacks, softer blue.
    public static final float[] polaroid2 = new float[]{
            0.9f, 0.1f, 0, 0, 20,
            0.05f, 0.85f, 0.05f, 0, 15,
            0, 0.1f, 0.75f, 0, 25,
            0, 0, 0, 1, 0
    };

    /**
     * Blends the identity and the given matrix: strength 0 gives the identity, 1 the matrix.
     * The given matrix is left unchanged.
     */
    public static ColorMatrix adjustStrength(ColorMatrix matrix, float strength) {
        float[] values = matrix.getArray();
        // A fresh ColorMatrix is the identity, so its array supplies the blend's starting point;
        // only result is written.
        float[] identity = new ColorMatrix().getArray();
        float[] result = new float[20];
        for (int i = 0; i < 20; i++) {
            // This is a linear blend per entry. At strength 0.5, the 0.299 on blackAndWhite's
            // diagonal becomes 1 + (0.299 - 1) * 0.5 = 0.6495, and an off-diagonal 0.587 becomes
            // 0.2935. Strengths above 1 push past the matrix.
            result[i] = identity[i] + (values[i] - identity[i]) * strength;
        }
        return new ColorMatrix(result);
    }

    /**
     * A filter's colour values at the given strength, as adjustStrength.
     */
    public static ColorMatrix fromColorValues(ColorMatrix colorValues, float strength) {
        return adjustStrength(colorValues, strength);
    }

    /**
     * shadows from -1 to 1 moves the black point up (or down) by up to a quarter of the range
     * while white stays; highlights from -1 to 1 scales the bright end by up to a quarter while
     * black stays.
     */
    public static ColorMatrix shadowsHighlights(float shadows, float highlights) {
        float s = shadows * 0.25f;
        float shadowScale = 1 - s;
        // For example, shadows = 1 gives s = 0.25, a scale of 0.75 and an offset of 63.75. Black 0
        // becomes 63.75, and white 255 becomes 0.75 * 255 + 63.75 = 255.
        float shadowOffset = s * 255f;
        ColorMatrix shadowMatrix = new ColorMatrix(new float[]{
                shadowScale, 0, 0, 0, shadowOffset,
                0, shadowScale, 0, 0, shadowOffset,
                0, 0, shadowScale, 0, shadowOffset,
                0, 0, 0, 1, 0
        });
        float highlightScale = 1 + highlights * 0.25f;
        ColorMatrix highlightMatrix = new ColorMatrix();
        highlightMatrix.setScale(highlightScale, highlightScale, highlightScale, 1);
        // postConcat applies the highlight scale after the shadow step. With highlights = 1 the
        // scale is 1.25, so a 200 left by the shadow step becomes 250; values past 255 are clipped
        // when drawn.
        shadowMatrix.postConcat(highlightMatrix);
        return shadowMatrix;
    }

    /**
     * Scales each channel around mid grey (128) by 1 + value.
     */
    public static ColorMatrix contrast(float value) {
        float scale = 1 + value;
        // The offset keeps 128 fixed. Value 0.5 gives a scale of 1.5 and an offset of -64, so 128
        // stays 128 and 200 becomes 236.
        float offset = 128f * (1 - scale);
        return new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0
        });
    }

    /**
     * Adds value (in 0..255 units) to each colour channel.
     */
    public static ColorMatrix brightness(float value) {
        return new ColorMatrix(new float[]{
                1, 0, 0, 0, value,
                0, 1, 0, 0, value,
                0, 0, 1, 0, value,
                0, 0, 0, 1, 0
        });
    }

    /**
     * Scales the saturation by 1 + value: -1 gives grey, 1 doubles it.
     */
    public static ColorMatrix saturation(float value) {
        ColorMatrix matrix = new ColorMatrix();
        // Clamped at 0, so any value below -1 gives the same grey as -1. For example, -1.5 gives
        // 0.
        matrix.setSaturation(Math.max(0f, 1 + value));
        return matrix;
    }
}
