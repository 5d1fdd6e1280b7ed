/*
 * Builds a photo's final look from camera bytes: static tables of LUT filters, light-leak, dust,
 * grain and vignette overlays, color overlays, aspect ratios and date-stamp glyphs feed a set of
 * static drawing helpers. decodeScaledBitmap decodes and caps the image size, using
 * rotateBitmapJni when rotation or a flip is needed. applyFilters then runs a LUT pass, a
 * color-matrix or chromatic-aberration pass, a light leak, dust and a date stamp onto one new
 * canvas, and stores the choices through PictureRepository. The picks come from AppSettings and
 * one shared Random. The preview helpers take list positions from buildFilterPreviews, where
 * position 0 is the unfiltered entry, so they subtract one before indexing the tables.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsic3DLUT;
import android.renderscript.Type;
import android.util.DisplayMetrics;
import android.util.Log;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.Adjustment;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.AspectRatio;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.ColorFilterItem;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.CropSettings;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.FilterItem;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.FilterPreviewItem;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PhotoUtils;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PictureRepository;
import com.jni.bitmap_operations.JniBitmapHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Every member is static, so the tables and the Random below are shared by all callers.
 */
public class FilterHelper {

    public static Map<String,String> names = new HashMap<>();

    static {

        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","Sephia");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
        names.put("","");
    }

    /**
     * The value 1 does two jobs: getFilterStyle returns it as the stamp style for theme 2, and
     * digitDrawableId treats it as the selector for the Kudak glyph set. Changing it changes both.
     */
    private static final Integer kudakThemeId = 1;

    /**
     * One generator serves all random picks: the light-leak index, the grain index and the
     * rollPercent chance.
     */
    private static Random random = new Random();

    /**
     * Each adjustment kind is wrapped in a ColorFilterItem, so adjustment entries share the item
     * type used by the color overlay tables.
     */
    public static ColorFilterItem[] adjustments = new ColorFilterItem[]{
            new ColorFilterItem(Adjustment.Crop),
            new ColorFilterItem(Adjustment.Color),
            new ColorFilterItem(Adjustment.Brightness),
            new ColorFilterItem(Adjustment.Contrast),
            new ColorFilterItem(Adjustment.Saturation),
            new ColorFilterItem(Adjustment.Highlights),
            new ColorFilterItem(Adjustment.Shadows),
            new ColorFilterItem(Adjustment.Noise),
            new ColorFilterItem(Adjustment.Vignette)
    };

    /**
     * Entry 0 is the no-color choice. drawColorOverlay draws only for index greater than 0, so the
     * color resource in entry 0 is never decoded as a bitmap. Higher indices supply an overlay
     * drawable and a theme color.
     */
    public static ColorFilterItem[] colorFilters = new ColorFilterItem[]{
            new ColorFilterItem(R.color.white, R.color.no_color_filter, "-"),
            new ColorFilterItem(R.drawable.blue_filter, R.color.theme_color_blue, "Blue"),
            new ColorFilterItem(R.drawable.purple_filter, R.color.theme_color_purple, "Purple"),
            new ColorFilterItem(R.drawable.green_filter, R.color.theme_color_green, "Green"),
            new ColorFilterItem(R.drawable.orange_filter, R.color.theme_color_orange, "Orange"),
            new ColorFilterItem(R.drawable.red_filter, R.color.theme_color_red, "Red"),
            new ColorFilterItem(R.drawable.yellow_filter, R.color.theme_color_yellow, "Yellow")
    };

    /**
     * Uses the same drawables as colorFilters but offers only three choices, with the no-color
     * entry kept at index 0.
     */
    public static ColorFilterItem[] shortColorFilters = new ColorFilterItem[]{
            new ColorFilterItem(R.color.white, R.color.no_color_filter, "-"),
            new ColorFilterItem(R.drawable.yellow_filter, R.color.theme_color_yellow, "Yellow"),
            new ColorFilterItem(R.drawable.orange_filter, R.color.theme_color_orange, "Orange")
    };

    /**
     * Each entry pairs a label string with a width-to-height ratio. For example, 9,16 describes a
     * frame taller than it is wide, and 16,9 the reverse.
     */
    public static AspectRatio[] aspectRatios = new AspectRatio[]{
            new AspectRatio(R.string.aspectratio_original, 1,1),
            new AspectRatio(R.string.aspectratio_story, 9,16),
            new AspectRatio(R.string.aspectratio_square, 1,1),
            new AspectRatio(R.string.aspectratio_insta_portrait, 4,5),
            new AspectRatio(R.string.aspectratio_insta_landscape, 5,4),
            new AspectRatio(R.string.aspectratio_portrait_35mm, 2,3),
            new AspectRatio(R.string.aspectratio_landscape_35mm, 3,2),
            new AspectRatio(R.string.aspectratio_3_4, 3,4),
            new AspectRatio(R.string.aspectratio_4_3, 4,3),
            new AspectRatio(R.string.aspectratio_16_9, 16,9)
    };


    /**
     * Indexed as theme minus one, both by getFilterThemeIndex and by applyFilterToBitmap. Each
     * entry carries either a LUT drawable or a ColorMatrix and leaves the other null. Both callers
     * check for a LUT first and then for a matrix, so an entry that had both would get both. There
     * are 25 entries, so theme values 1 to 25 address them.
     */
    public static FilterItem[] lutFilters = new FilterItem[]{
            new FilterItem("", "", "Filter", R.color.white,null, R.drawable.small_kuji_lut),
            new FilterItem("", "Kudak", "Filter",R.color.white, null,R.drawable.small_kd_lut),
            new FilterItem("", "Vintage", "Filter", R.color.white,null,R.drawable.small_lomo_lut),
            new FilterItem("", "Black & White", "Filter", R.color.white,new ColorMatrix(FilterMatrices.blackAndWhite),null),
            new FilterItem("", "Anime", "Filter",R.color.white,null, R.drawable.anime_palette),
            new FilterItem("", "Natual & Bright", "Filter",R.color.white,null, R.drawable.natural_and_bright),
            new FilterItem("", "Indian Blush", "Filter",R.color.white,null, R.drawable.indie_blush),
            new FilterItem("", "Chic Look", "Filter",R.color.white,null, R.drawable.chic_look),
            new FilterItem("", "Cobalt Blue", "Filter",R.color.white,null, R.drawable.cobalt_carmine),
            new FilterItem("", "Epic Dark", "Filter",R.color.white,null, R.drawable.dark_1),
            new FilterItem("", "Gold Blue", "Filter",R.color.white,null, R.drawable.gold_blue),
            new FilterItem("", "Modern Grunge", "Filter",R.color.white,null, R.drawable.modern_grunge),
            new FilterItem("", "Light Dark", "Filter",R.color.white,null, R.drawable.light_dark),
            new FilterItem("", "Minimalist", "Filter",R.color.white,null, R.drawable.minimalist_modern),
            new FilterItem("", "Pink", "Filter",R.color.white,null, R.drawable.pink),
            new FilterItem("", "Polaroid 1", "Filter", R.color.white,new ColorMatrix(FilterMatrices.polaroid1),null),
            new FilterItem("", "Polaroid 2", "Filter", R.color.white,new ColorMatrix(FilterMatrices.polaroid2),null),
            new FilterItem("", "Red Blue Yellow", "Filter",R.color.white, null, R.drawable.red_blue_yellow),
            new FilterItem("", "Sepia", "Filter", R.color.white,new ColorMatrix(FilterMatrices.sepia),null),
            new FilterItem("", "Turquise Sepia", "Filter",R.color.white, null, R.drawable.turquise_sepia),
            new FilterItem("", "Sienna Blue", "Filter",R.color.white, null, R.drawable.sienna_blue),
            new FilterItem("", "Smokey", "Filter",R.color.white,null, R.drawable.smokey),
            new FilterItem("", "Summer", "Filter",R.color.white,null, R.drawable.summer_vacay),
            new FilterItem("", "Teal Magenta", "Filter",R.color.white,null, R.drawable.teal_magenta_gold),
            new FilterItem("", "Tropical", "Filter",R.color.white,null, R.drawable.tropical)
    };

    /**
     * Index ranges matter to getFilterIndex. Entries 0 to 39 are the SCREEN leaks picked for theme
     * 1. Entries 40 to 46 are OVERLAY textures and entries 47 to 69 are SCREEN lomo leaks;
     * together they form the 40 to 69 range picked for theme 2. Entries 70 to 80 are only reached
     * by theme 3. Entry 70 has opacity 0.0, so drawFilterOverlay draws it with alpha 0 and the
     * canvas is left unchanged.
     */
    public static FilterItem[] lightLeaks = new FilterItem[]{
            new FilterItem("", "", "", R.drawable.kuji0,  R.drawable.kuji0_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "",  R.drawable.kuji1, R.drawable.kuji1_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "",  R.drawable.kuji2, R.drawable.kuji2_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji3, R.drawable.kuji3_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji4,  R.drawable.kuji4_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji5, R.drawable.kuji5_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "",  R.drawable.kuji6, R.drawable.kuji6_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "",  R.drawable.kuji7, R.drawable.kuji7_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "",  R.drawable.kuji8, R.drawable.kuji8_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji9,  R.drawable.kuji9_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji10, R.drawable.kuji10_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "",  R.drawable.kuji11, R.drawable.kuji11_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "",  R.drawable.kuji12, R.drawable.kuji12_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "",  R.drawable.kuji13, R.drawable.kuji13_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "",  R.drawable.kuji14, R.drawable.kuji14_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji15, R.drawable.kuji15_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji16, R.drawable.kuji16_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji17, R.drawable.kuji17_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji18, R.drawable.kuji18_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "",  R.drawable.kuji19, R.drawable.kuji19_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji20, R.drawable.kuji20_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "",  R.drawable.kuji21, R.drawable.kuji21_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji22, R.drawable.kuji22_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji23, R.drawable.kuji23_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji24, R.drawable.kuji24_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji25, R.drawable.kuji25_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "",  R.drawable.kuji26, R.drawable.kuji26_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "",  R.drawable.kuji27, R.drawable.kuji27_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "",  R.drawable.kuji28, R.drawable.kuji28_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji29, R.drawable.kuji29_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji30, R.drawable.kuji30_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji31, R.drawable.kuji31_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji32, R.drawable.kuji32_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji33, R.drawable.kuji33_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji34, R.drawable.kuji34_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "",  R.drawable.kuji35, R.drawable.kuji35_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji36, R.drawable.kuji36_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji37, R.drawable.kuji37_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji38, R.drawable.kuji38_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "", R.drawable.kuji39, R.drawable.kuji39_small,R.color.kuji_filter_bg,1.0, PorterDuff.Mode.SCREEN),

            // Kudak Overlays
            new FilterItem("", "", "Kudak", R.drawable.overlay0, R.drawable.overlay0,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.OVERLAY),
            new FilterItem("", "", "Kudak", R.drawable.overlay1, R.drawable.overlay1, R.color.kudak_filter_bg,1.0, PorterDuff.Mode.OVERLAY),
            new FilterItem("", "", "Kudak", R.drawable.overlay2,R.drawable.overlay2, R.color.kudak_filter_bg,1.0, PorterDuff.Mode.OVERLAY),
            new FilterItem("", "", "Kudak",  R.drawable.overlay3, R.drawable.overlay3, R.color.kudak_filter_bg,1.0, PorterDuff.Mode.OVERLAY),
            new FilterItem("", "", "Kudak", R.drawable.overlay4, R.drawable.overlay4, R.color.kudak_filter_bg,1.0, PorterDuff.Mode.OVERLAY),
            new FilterItem("", "", "Kudak", R.drawable.overlay5, R.drawable.overlay5, R.color.kudak_filter_bg,1.0, PorterDuff.Mode.OVERLAY),
            new FilterItem("", "", "Kudak",  R.drawable.overlay6, R.drawable.overlay6, R.color.kudak_filter_bg,1.0, PorterDuff.Mode.OVERLAY),

            // Kudak Lomo
            new FilterItem("", "", "Kudak", R.drawable.lomo0, R.drawable.lomo0,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo1, R.drawable.lomo1,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo2, R.drawable.lomo2,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak",  R.drawable.lomo3, R.drawable.lomo3,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo4, R.drawable.lomo4,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo5, R.drawable.lomo5,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo6, R.drawable.lomo6,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak",  R.drawable.lomo7, R.drawable.lomo7,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo9, R.drawable.lomo9,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo10, R.drawable.lomo10,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo11, R.drawable.lomo11,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo13, R.drawable.lomo13,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak",  R.drawable.lomo14, R.drawable.lomo14,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo15, R.drawable.lomo15,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo16, R.drawable.lomo16,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo17, R.drawable.lomo17,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak",  R.drawable.lomo19, R.drawable.lomo19,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo20, R.drawable.lomo20,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo21, R.drawable.lomo21,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak",  R.drawable.lomo24, R.drawable.lomo24,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo25,  R.drawable.lomo25,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo26, R.drawable.lomo26,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Kudak", R.drawable.lomo28, R.drawable.lomo28,R.color.kudak_filter_bg,1.0, PorterDuff.Mode.SCREEN),

            // Lomo Big LEaks
            new FilterItem("", "", "Lomo", R.drawable.l1,R.drawable.l1,R.color.lomo_filter_bg,0.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Lomo", R.drawable.l1,R.drawable.l1,R.color.lomo_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Lomo", R.drawable.l2,R.drawable.l2,R.color.lomo_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Lomo", R.drawable.l3,R.drawable.l3,R.color.lomo_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Lomo", R.drawable.l4,R.drawable.l4,R.color.lomo_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Lomo", R.drawable.l5,R.drawable.l5,R.color.lomo_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Lomo", R.drawable.l6,R.drawable.l6,R.color.lomo_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Lomo", R.drawable.l7,R.drawable.l7,R.color.lomo_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Lomo", R.drawable.l8,R.drawable.l8,R.color.lomo_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Lomo", R.drawable.l9,R.drawable.l9,R.color.lomo_filter_bg,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("", "", "Lomo", R.drawable.l10,R.drawable.l10,R.color.lomo_filter_bg,1.0, PorterDuff.Mode.SCREEN),


    };

    /**
     * Holds 18 SCREEN overlays, each with a small preview drawable. drawFilterOverlay uses the
     * small drawable when either canvas side is under 600. getGrainIndex only picks from indices 0
     * to 5.
     */
    public static FilterItem[] dustFilters = new FilterItem[]{
            new FilterItem("01", "01", "Dust",  R.drawable.kujigrain, R.drawable.kujigrain_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("02", "02", "Dust", R.drawable.v1, R.drawable.v1_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("03", "03", "Dust", R.drawable.v2, R.drawable.v2_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("04", "04", "Dust", R.drawable.v3, R.drawable.v3_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("05", "05", "Dust", R.drawable.v4, R.drawable.v4_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("06", "06", "Dust", R.drawable.v5, R.drawable.v5_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("07", "07", "Dust",  R.drawable.v6, R.drawable.v6_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("08", "08", "Dust", R.drawable.v7, R.drawable.v7_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),

            new FilterItem("09", "09", "Dust", R.drawable.grain1,R.drawable.grain1_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("10", "10", "Dust",  R.drawable.grain2, R.drawable.grain2_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("11", "11", "Dust",  R.drawable.grain3, R.drawable.grain3_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("12", "12", "Dust", R.drawable.grain4, R.drawable.grain4_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("13", "13", "Dust", R.drawable.grain5, R.drawable.grain5_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("14", "14", "Dust", R.drawable.grain6, R.drawable.grain6_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("15", "15", "Dust",  R.drawable.grain7, R.drawable.grain7_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("16", "16", "Dust", R.drawable.grain8, R.drawable.grain8_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("17", "17", "Dust", R.drawable.grain9, R.drawable.grain9_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),
            new FilterItem("18", "18", "Dust", R.drawable.grain10, R.drawable.grain10_small,R.color.white,1.0, PorterDuff.Mode.SCREEN),

    };

    /**
     * Holds a single LIGHTEN entry, which drawGrain always reads at index 0. LIGHTEN keeps the
     * brighter value per channel, so dark parts of the noise texture leave the photo unchanged.
     */
    public static FilterItem[] grainFilters = new FilterItem[]{
            new FilterItem("01", "01", "Grain", R.drawable.noise1, R.drawable.noise1,R.color.white,1.0, PorterDuff.Mode.LIGHTEN),
    };

    /**
     * Holds a single DARKEN entry, which drawVignette always reads at index 0. DARKEN keeps the
     * darker value per channel, so white parts of the texture leave the photo unchanged.
     */
    public static FilterItem[] vignetteFilters = new FilterItem[]{
            new FilterItem("01", "01", "Vignette", R.drawable.special_vignette, R.drawable.special_vignette,R.color.white,1.0, PorterDuff.Mode.DARKEN),
    };


    /**
     * Slots 0 to 9 hold the digit glyphs, slot 10 the apostrophe and slot 11 the blank. These slot
     * numbers are the codes digitDrawableId computes.
     */
    static Integer[] kudakDigits = new Integer[12];
    static {
        kudakDigits[0] = R.drawable.kudak_digit_0;
        kudakDigits[1] = R.drawable.kudak_digit_1;
        kudakDigits[2] = R.drawable.kudak_digit_2;
        kudakDigits[3] = R.drawable.kudak_digit_3;
        kudakDigits[4] = R.drawable.kudak_digit_4;
        kudakDigits[5] = R.drawable.kudak_digit_5;
        kudakDigits[6] = R.drawable.kudak_digit_6;
        kudakDigits[7] = R.drawable.kudak_digit_7;
        kudakDigits[8] = R.drawable.kudak_digit_8;
        kudakDigits[9] = R.drawable.kudak_digit_9;
        kudakDigits[10] = R.drawable.kudak_digit_apostrof;
        kudakDigits[11] = R.drawable.kudak_digit_space;
    }

    /**
     * Uses the same twelve-slot layout as kudakDigits, so one code from digitDrawableId works for
     * either glyph set.
     */
    static Integer[] kujiDigits = new Integer[12];
    static {
        kujiDigits[0] = R.drawable.kuji_digit_0;
        kujiDigits[1] = R.drawable.kuji_digit_1;
        kujiDigits[2] = R.drawable.kuji_digit_2;
        kujiDigits[3] = R.drawable.kuji_digit_3;
        kujiDigits[4] = R.drawable.kuji_digit_4;
        kujiDigits[5] = R.drawable.kuji_digit_5;
        kujiDigits[6] = R.drawable.kuji_digit_6;
        kujiDigits[7] = R.drawable.kuji_digit_7;
        kujiDigits[8] = R.drawable.kuji_digit_8;
        kujiDigits[9] = R.drawable.kuji_digit_9;
        kujiDigits[10] = R.drawable.kuji_digit_apostrof;
        kujiDigits[11] = R.drawable.kuji_digit_space;
    }

    /**
     * Maps one character to a glyph drawable in two steps: first to a slot code from 0 to 11, then
     * through the glyph array chosen by theme.
     */
    public static int digitDrawableId(String digit, Integer theme){
        int d;
        if(digit.equals("0")){
            d = 0;
        }else if(digit.equals("1")){
            d = 1;
        }else if(digit.equals("2")){
            d = 2;
        }else if(digit.equals("3")){
            d = 3;
        }else if(digit.equals("4")){
            d = 4;
        }else if(digit.equals("5")){
            d = 5;
        }else if(digit.equals("6")){
            d = 6;
        }else if(digit.equals("7")){
            d = 7;
        }else if(digit.equals("8")){
            d = 8;
        }else if(digit.equals("9")){
            d = 9;
        }else if(digit.equals("'")){
            d = 10;
        }else{
            // Any character other than 0 to 9 and the apostrophe falls through to slot 11, the
            // blank glyph. This includes the spaces that reorderDigits inserts.
            d = 11;
        }
        // Theme 1 selects the Kudak glyphs and any other value selects the Kuji glyphs.
        // drawDateStamp passes min(style, 2), so style 1 gives Kudak and style 2 gives Kuji.
        if(theme == kudakThemeId){
            return kudakDigits[d];
        }else {
            return kujiDigits[d];
        }
    }

    /**
     * Measures how much the heap can still grow, not how much is in use. With maxMemory 512 MB and
     * totalMemory 450 MB, (1 - 450/512) * 100 is about 12.1, which is at most 15, so the result is
     * true.
     */
    public static boolean isLowMemory(){
        long maxSize = Runtime.getRuntime().maxMemory();
        float totalSize = Runtime.getRuntime().totalMemory();
        float memPercent = (1f - totalSize / maxSize) * 100.0f;
        return memPercent <= 15;

    }

    /**
     * Free space here means room left to grow the heap, maxMemory minus totalMemory. Unused space
     * inside the already committed heap is not counted. The threshold is 200,000,000 bytes.
     */
    public static boolean hasFreeMemory(){
        long minFreeMemory = 200000000L;

        long freeMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
        return minFreeMemory < freeMemory;
    }

    /**
     * Scales so that the longer side equals maxDimension and keeps the aspect ratio.
     */
    public static Bitmap scaleBitmapDown(Bitmap bitmap, float maxDimension) {

        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        int resizedWidth;
        int resizedHeight;

        // When both sides already fit, the same instance is returned with no copy, so the caller
        // may get back its own bitmap.
        if (originalWidth <= maxDimension && originalHeight <= maxDimension) {
            return bitmap;
        }

        float lowResScaleFactor;
        // The longer side sets the factor, and a square image uses its width. For example,
        // 4000x3000 with a maximum of 1440 gives a factor of 0.36 and a result of 1440x1080.
        if (originalHeight > originalWidth) {
            lowResScaleFactor = maxDimension / originalHeight;

        } else {
            lowResScaleFactor = maxDimension / originalWidth;
        }

        Log.i("Filter Helper", "LowResScaleFactor " + lowResScaleFactor);
        // The cast truncates. With a factor of 0.36, a 3001 pixel side gives 1080.36, which
        // becomes 1080.
        resizedWidth = (int)(originalWidth * lowResScaleFactor);
        resizedHeight = (int)(originalHeight * lowResScaleFactor);
        Log.i("Filter Helper", "Scaled width:" + resizedWidth + " heigh: " + resizedHeight);
        // The scaled result is a new bitmap. The input is neither recycled nor otherwise changed
        // here.
        bitmap = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true);
        return bitmap;
    }

    /**
     * Reads the system Resources, so it needs no Context. It reports the whole display width in
     * pixels.
     */
    public static int getScreenWidth() {
        Resources resources = Resources.getSystem();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    /**
     * Main function to apply filters to bitmap
     */
    public static Bitmap applyFilters(Context context, Bitmap bitmap, Date timezone, PictureRepository repo, Long pictureId) {
        // The bitmap passed in ends up recycled: right after the LUT pass when a LUT runs,
        // otherwise after it is drawn onto the output. Callers must not use it after this returns.
        // The result is a new ARGB_8888 bitmap of the input's width and height.
        Runtime.getRuntime().gc();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.d("Filter Helper", "Width " + width + " Height " + height);


        Boolean isPortrait = height > width;
        // Theme 4 turns off the aberration pass even when aberration is enabled in settings, and
        // its LUT entry, index 3, is applied through a matrix.
        Boolean aberrationMode = AppSettings.getTheme() == 4;

        int aberrationStrength = 0;

        // A strength of 20 is the value drawChromaticAberration divides by, so 20 gives its full
        // base offsets and 0 disables the pass.
        if(AppSettings.isAberrationEnabled()){
            aberrationStrength = 20;
        }else{
            aberrationStrength = 0;
        }

        // The filter and the light leak both derive from the same theme setting. The grain pick is
        // independent and may be -1.
        int filterThemeIndex = FilterHelper.getFilterThemeIndex();
        String filterName = getFilterName(filterThemeIndex);
        int filterIndex = FilterHelper.getFilterIndex();
        String leakName = getLightLeakName(filterIndex);
        // When grainIndex is -1, drawDust later finds it out of range and draws nothing.
        int grainIndex = getGrainIndex();

        Log.i("Filter Helper", "Grain Index" + grainIndex);

        int timeStampStyle = getFilterStyle();
        // The angle is worked out from the pre-filter size and is used twice: for the stamp
        // drawing and for the saved settings.
        int rotationAngle = getRotationAngle(width, height);

        CropSettings filterSettings = null;
        // Without a picture id no settings record is built, so nothing is saved at the end.
        if(pictureId == null || "".equals(pictureId)){
            filterSettings = null;
        }else{
             // Records the strengths actually used below: 1.0 for both the filter and the light
             // leak.
             filterSettings =  buildFilterSettings(pictureId, filterName,1.0f,leakName, 1.0f, aberrationStrength,
                                                    grainIndex,-1, 0.5f, timeStampStyle,rotationAngle);
        }

        Bitmap b = bitmap;
        List<ColorMatrix> matrixList = new ArrayList<>();
        // Index -1 means theme 0: no LUT and no matrix, and the image is copied as-is.
        if(filterThemeIndex >= 0){
            // Filter Matrices

            Bitmap filteredBitmap;
            // The LUT pass returns a new bitmap, and the previous one is recycled at once. This
            // means only two full-size bitmaps coexist before the output is allocated.
            if(lutFilters[filterThemeIndex].getLutResource() != null){
                filteredBitmap = FilterHelper.applyLutRenderScript(context,
                        b,
                        lutFilters[filterThemeIndex].getLutResource(), 1f);
                b.recycle();
                b = filteredBitmap;
            }
            // Matrices are collected instead of applied here, so they can be folded either into
            // the three channel passes of the aberration or into the single draw below.
            if(lutFilters[filterThemeIndex].getColorMatrix() != null ) {
                matrixList.add(FilterMatrices.adjustStrength(lutFilters[filterThemeIndex].getColorMatrix(), 1f));
            }
        }

        // The output uses the original width and height. The LUT result has the same size, so it
        // covers the canvas exactly.
        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas painting = new Canvas(outputBitmap);

        // Aberration needs three conditions: a positive strength, a theme other than 4, and
        // isLowMemory false. Otherwise one draw applies the combined matrix.
        if(aberrationStrength > 0 && !aberrationMode && !isLowMemory() ){
            Log.i("Filter Helper","Matrix Chromatic Aberration Shader Start");
            // Utilizing Matrix Chromatic Aberration
            FilterHelper.drawChromaticAberration(context, b, painting, aberrationStrength, matrixList);
        }else{
            // postConcat makes each matrix act after those already in the chain, so matrices apply
            // in list order. With an empty list the identity remains and the image is copied
            // unchanged.
            ColorMatrix allMatrices = new ColorMatrix();
            for(ColorMatrix matrix : matrixList ){
                allMatrices.postConcat(matrix);
            }
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(allMatrices);
            Paint paint = new Paint();
            paint.setColorFilter(filter);
            painting.drawBitmap(b, 0, 0, paint);
        }

        // Recycles whichever bitmap is current, either the LUT result or the caller's bitmap. The
        // output canvas now holds the only copy of the pixels.
        b.recycle();
        Runtime.getRuntime().gc();

        // The leak is drawn at full strength with no rotation. Index -1 draws nothing.
        FilterHelper.drawFilterOverlay(painting, filterIndex, 1.0f,context, FilterHelper.lightLeaks, 0);

        // Dust is drawn at strength 0.2. With opacity 1.0 the paint alpha is 0.2 * 1.0 * 255,
        // which truncates to 51.
        FilterHelper.drawDust(painting, grainIndex, 0.2f, context,0);

        // Draw Date Stamp
        FilterHelper.drawDateStamp(context,
                painting,width,
                height,
                timeStampStyle,
                rotationAngle,
                1.0f,
                null,
                null,
                null);

        // Settings are saved only when both a record was built and a repository was given.
        if(filterSettings != null && repo != null){
        ///SAVE FILTER SETTINGS
            repo.saveSettings(filterSettings);
        }
        return outputBitmap;
    }


    /**
     * Any index outside the array, including the -1 that means no leak, yields an empty slug
     * instead of throwing.
     */
    private static String getLightLeakName(int index) {
        if(index >= 0 && index < lightLeaks.length) {
            return FilterHelper.lightLeaks[index].getSlug();
        }else{
            return "";
        }
    }

    /**
     * Out-of-range indices, including the -1 for theme 0, yield an empty slug.
     */
    private static String getFilterName(int index){
        if(index >= 0 && index < lutFilters.length) {
            return FilterHelper.lutFilters[index].getSlug();
        }else{
            return "";
        }
    }

    /**
     * Converts float strengths to whole percentages before storing them.
     */
    private static CropSettings buildFilterSettings(Long pictureId, String filterName, float filterStrength, String leakName, float leakStrength,
                                                    int aberrationStrength, int grainIndex, int vignetteIndex, float vignetteStrength,
                                                    int fontIndex, int rotationAngle) {
       CropSettings filterSettings = new CropSettings();
        filterSettings.setPictureId(pictureId);
        filterSettings.setFilter(filterName);
        // The int cast truncates. For example, 0.5f gives 50 and 0.999f gives 99.
        int filterPercentage = (int)(filterStrength * 100);
        filterSettings.setFilterAlpha(filterPercentage);
        filterSettings.setLightLeak(leakName);
        int leakPercentage = (int)(leakStrength * 100);
        filterSettings.setLightLeakAlpha(leakPercentage);
        filterSettings.setDustIndex(grainIndex);
        filterSettings.setEffectStrength(aberrationStrength);
        filterSettings.setDateRotation(rotationAngle);
        // The stamp style from getFilterStyle is stored as the date stamp style: 0 for off, 1 or 2
        // for a glyph set.
        filterSettings.setDateStampStyle(fontIndex);
        return filterSettings;
    }

    /**
     * Theme 0 gives -1, meaning no filter, and theme n gives lutFilters index n - 1. For example,
     * theme 3 gives 2. The max with 0 sends a negative theme to entry 0.
     */
    private static int getFilterThemeIndex(){
        int theme = AppSettings.getTheme();
        int maxIndex = FilterHelper.lutFilters.length - 1;
        Log.i("Filter Helper", "Filter Theme Index " + theme);
        if (theme == 0) {
            // Select None
            return -1;
        } else  {
            return Math.max(theme - 1, 0);
        }
    }

    /**
     * Returns -1 whenever light leaks are disabled. Otherwise theme 1 picks from 0 to 39, theme 2
     * from 40 to 69 and theme 3 from every entry. Any other theme, such as 4, keeps -1.
     */
    private static int getFilterIndex() {
        int filterIndex = -1;

        if(AppSettings.isLightLeakEnabled()){
            int theme = AppSettings.getTheme();
            int maxIndex = FilterHelper.lightLeaks.length - 1;
            Log.i("Filter Helper", "Filter Theme Index " + theme);
            // The later min with the last valid index leaves every pick within the array. A -1
            // stays -1, since min(-1, 80) is -1.
            if (theme == 0) {
                // Select None
                filterIndex = -1;
            } else if (theme == 0) {
                // Select Random
                filterIndex = FilterHelper.randomInRange(0, maxIndex);
            } else if (theme == 1) {
                // Select Random Kuji
                filterIndex = FilterHelper.randomInRange(0, 39);
            } else if (theme == 2) {
                // Select Random Kudak overlays and lomos
                filterIndex = FilterHelper.randomInRange(40, 69);
            } else if (theme == 3) {
                // Select Random from all light leaks
                filterIndex = FilterHelper.randomInRange(0, maxIndex);
            }

            // Return value consdiering the theme list
            filterIndex = Math.min(filterIndex, maxIndex);
            Log.i("Filter Helper", "Filter Index " + filterIndex);

        }
        return filterIndex;
    }

    /**
     * Caps the pick at index min(17, 5), which is 5, so only the first six dust overlays can
     * appear. Three things are required: heap headroom, light leaks enabled, and a failed 30
     * percent roll. When those hold, grain is used in about 70 percent of captures.
     */
    private static int getGrainIndex(){
        int maxGrain = FilterHelper.dustFilters.length - 1;
        maxGrain = Math.min(maxGrain, 5); // Only pick among the first dust overlays
        if(FilterHelper.hasFreeMemory() && AppSettings.isLightLeakEnabled() && !rollPercent(30)){
            return randomInRange(0, maxGrain);
        }else{
            return -1;
        }
    }

    /**
     * Both ends are inclusive. For example, (40, 69) calls nextInt(30) + 40 and yields 40 to 69.
     * If max is less than min, nextInt gets a non-positive bound and throws
     * IllegalArgumentException.
     */
    private static int randomInRange(Integer min, Integer max){
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Rolls 1 to 100 and succeeds when the roll is at most percent. A value of 30 succeeds on 30
     * of the 100 outcomes, 0 never succeeds and 100 always does.
     */
    private static boolean rollPercent(int percent){
        int roll = randomInRange(1, 100);
        return roll <= percent;
    }


    /**
     * Helper function to handle logic of date stamp formatting
     * @param s the formatted date
     * @param theme the date order setting
     * @return the reordered date stamp, or the given date if no order matches
     */
    private static String reorderDigits(String s, String theme){
        String[] d = s.split("");
        // Reads the first three pieces of the split as year, month and day. If s splits into fewer
        // than three pieces, these reads throw ArrayIndexOutOfBoundsException.
        String year = d[0];
        String month = d[1];
        String day = d[2];
        String dateStamp = s;

        if(theme.equals("")){
            dateStamp = "" + year + " " + month + " " + day;
        }else if(theme.equals("")) {
            // The month-first and day-first layouts put an apostrophe before the year.
            // digitDrawableId maps the apostrophe to glyph slot 10.
            dateStamp = month + " " + day + " '" + year;
        }else if(theme.equals("")){
            dateStamp = day + " " + month + " '" + year;
        }
        return dateStamp;
    }

    /**
     * Applies the matrices in list order and then extra last. In the aberration passes, the
     * theme's color treatment therefore runs before the channel mask isolates one channel.
     */
    private static ColorMatrixColorFilter buildColorFilter(List<ColorMatrix> matrixList, float[] extra) {
        ColorMatrix cm = new ColorMatrix();
        cm.set(extra);
        ColorMatrixColorFilter colorFilter;
        if(matrixList.size() == 0){
            colorFilter = new ColorMatrixColorFilter(cm);
        }else {
            ColorMatrix colorMatrix = new ColorMatrix();
            for (ColorMatrix matrix: matrixList) {
                colorMatrix.postConcat(matrix);
            }
            colorMatrix.postConcat(cm);
            colorFilter = new  ColorMatrixColorFilter(colorMatrix);
        }
        return colorFilter;
    }

    /**
     * LIGHTEN keeps the larger value per channel. Three draws that each carry only one channel
     * therefore combine into a full-color result without erasing each other.
     */
    private static Paint createLightenPaint() {
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        p.setAlpha(255);
        return p;
    }

    /**
     * Limits val to the range from -max to max. For example, clamp(5, 3) is 3 and clamp(-5, 3) is
     * -3.
     */
    protected static float clamp(final float val, final float max) {
        return Math.min(max, Math.max(-max, val));
    }

    /**
     * Decodes JPEG or other encoded bytes into a bitmap whose longer side is capped by settings
     * and memory. Rotation and flipping are handed to the native holder.
     */
    public static Bitmap decodeScaledBitmap(byte[] imgData, int rotationAngle, boolean flip) {
        int w, h;
        BitmapFactory.Options op=new BitmapFactory.Options();
        op.inJustDecodeBounds=true;
        BitmapFactory.decodeByteArray(imgData,0,imgData.length, op);
        w = op.outWidth;
        h = op.outHeight;
        Bitmap b2 = null;

        // The MAX dimension is the one fitting the memory
        int maxDimension = 4000;
        // The size cap is 1440 when high resolution is off, 2000 when it is on but heap headroom
        // is at most 200,000,000 bytes, and 4000 otherwise. rotateBitmapJni repeats this same rule
        // on its own.
        if (!AppSettings.isHighResolution()) {
            maxDimension = 1440;
            Log.d("Filter Helper", "Pre JNI rotateBitmap Scale to 1440");
        } else if (!FilterHelper.hasFreeMemory()) {
            maxDimension = 2000;
            Log.d("Filter Helper", "Pre JNI rotateBitmap Scale to 2000");
        } else {
            Log.d("Filter Helper", "Pre JNI rotateBitmap Scale to 4000");
        }

        // Decodes at full native size. Any reduction happens afterwards, either in Java or in
        // native memory.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imgData,0,imgData.length);
        Log.i("Filter Helper", "Pre JNI rotateBitmap bitmap " + bitmap.getWidth() + "" + bitmap.getHeight());
        Log.i("Filter Helper", "Pre JNI rotateBitmap bitmap after scale " + bitmap.getWidth() + "" + bitmap.getHeight());
        // Without rotation or flip the Java scaler is enough. Otherwise rotateBitmapJni scales,
        // rotates and flips in one native pass and recycles the decoded bitmap.
        if(rotationAngle == 0 && !flip) {
            Log.i("Filter Helper", "Pre JNI rotateBitmap DO not rotate bitmap after scale " + bitmap.getWidth() + "" + bitmap.getHeight());
            b2= scaleBitmapDown(bitmap,  maxDimension);
        } else {

            b2 = rotateBitmapJni(rotationAngle, bitmap, flip);
        }
        return b2;
    }


    /**
     * Loads an overlay drawable at its own resource size. The width and height arguments only
     * appear in the log, and the stretch to the canvas happens when drawFilterOverlay draws into
     * its destination rectangle.
     */
    public static Bitmap getFilterBitmap(int resourceId, int width, int height, int rotationAngle, Context context) {
        Log.i("Filter Helper", "getFilterBitmap Required Width: " + width + " Height: " + height + " Angle: " + rotationAngle);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        Log.i("Filter Helper", "getFilterBitmap  2:nd getBitmap Width: " + bitmap.getWidth() + " Height: " + bitmap.getHeight());
        // Any multiple of 360, including 0, skips the rotation. For example, 90 returns a new
        // bitmap with width and height swapped.
        if(rotationAngle % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            bitmap = Bitmap.createBitmap(bitmap,
                            0,
                            0,
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            matrix,false);
        }
        return  bitmap;
    }

    /**
     * Takes ownership of the bitmap passed in and recycles it. It returns a new bitmap that is
     * scaled to the size cap, then rotated, then optionally mirrored.
     */
    public static Bitmap rotateBitmapJni(int rotationAngle, Bitmap bitmap, boolean flip) {
        Log.d("Filter Helper", "Used memory: " + PhotoUtils.getUsedMemory());
        // Java's % keeps the sign. For example, 450 becomes 90, but -90 stays -90, matches no case
        // below, and leaves the image unrotated.
        int degrees = rotationAngle % 360;
        JniBitmapHolder jniBitmapHolder = new JniBitmapHolder();
        // The Java bitmap is recycled once its width and height are read, so the pixels must
        // already be in the holder. Every later step works on the holder only.
        jniBitmapHolder.storeBitmap(bitmap);

        int maxDimension = 4000;
        if (!AppSettings.isHighResolution()) {
            maxDimension = 1440;
            Log.d("Filter Helper", "JNI Scale to 1440");
        }else if (!FilterHelper.hasFreeMemory()) {
            maxDimension = 2000;
            Log.d("Filter Helper", "JNI Scale to 2000");
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int m = Math.max(w, h);
        bitmap.recycle();

        // Only images longer than the cap shrink. For example, 6000x4000 with a cap of 4000 has a
        // factor of 0.667 and becomes 4000x2666 after truncation.
        if (m > maxDimension) {
            float scaleFactor = (float) maxDimension / m;
            w = (int) (w * scaleFactor);
            h = (int) (h * scaleFactor);
            jniBitmapHolder.scaleBitmap(w, h, JniBitmapHolder.ScaleMethod.BilinearInterpolation);
            Log.d("Filter Helper", "Scaled with JNI New Width: " + w + " Height: " + h);
        }

        Log.d("Filter Helper", "Used memory: " + PhotoUtils.getUsedMemory());
        // A value of 270 uses the counter-clockwise quarter turn, which is the same as three
        // clockwise turns. Degrees other than 90, 180 and 270 leave the orientation as it is.
        switch (degrees) {
            case 90: jniBitmapHolder.rotateBitmapCw90(); break;
            case 180: jniBitmapHolder.rotateBitmap180(); break;
            case 270: jniBitmapHolder.rotateBitmapCcw90(); break;
        }

        // The flip runs after the rotation, so it mirrors the image in its final orientation.
        if (flip) {
            jniBitmapHolder.flipBitmapHorizontal();
        }

        return jniBitmapHolder.getBitmap();
    }


    /**
     * themeIndex is 1-based to match the preview list, where 0 is the unfiltered entry. The given
     * bitmap is never recycled here, and a fresh ARGB_8888 copy is always returned.
     */
    public static Bitmap applyFilterToBitmap(Context context, FilterPreviewItem item, Integer themeIndex, Bitmap givenBitmap) {
        Bitmap finalBitmap = Bitmap.createBitmap(givenBitmap.getWidth(), givenBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap filteredBitmap;

        ColorMatrixColorFilter currentColorFilter;
        // Theme indices are 1-based, 0 means no filter
        if(themeIndex != null && themeIndex > 0 && themeIndex <= FilterHelper.lutFilters.length) {
            // A LUT entry produces an intermediate bitmap. A matrix entry is applied later through
            // the paint during the final copy.
            if (FilterHelper.lutFilters[themeIndex - 1].getLutResource() != null) {
                filteredBitmap = FilterHelper.applyLutRenderScript(context,
                        givenBitmap,
                        FilterHelper.lutFilters[themeIndex - 1].getLutResource(), 1f);
            } else {
                filteredBitmap = givenBitmap;
            }
            if (FilterHelper.lutFilters[themeIndex - 1].getColorMatrix() != null) {
                 currentColorFilter = new ColorMatrixColorFilter(FilterHelper.lutFilters[themeIndex - 1].getColorMatrix());
            } else {
                currentColorFilter = null;
            }
        } else {
            // A null, 0 or out-of-range themeIndex leads to a plain copy with no color filter.
            currentColorFilter = null;
            filteredBitmap = givenBitmap;
        }

        Paint paint= new Paint();
        paint.setColorFilter(currentColorFilter);

        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(filteredBitmap, 0, 0, paint);

        // Only the intermediate made by the LUT pass is recycled, and the caller's bitmap is left
        // intact.
        if(filteredBitmap != givenBitmap){
            filteredBitmap.recycle();
        }
        return finalBitmap;
    }

    /**
     * index is a position in the list from buildFilterPreviews, where 0 is Normal. Subtracting one
     * maps position 0 to -1, which drawFilterOverlay treats as out of range, so only a plain copy
     * is returned.
     */
    public  static Bitmap getLightLeakPreview(Context context, FilterPreviewItem item, Integer index, Bitmap previewBitmap){
        final Bitmap finalBitmap = Bitmap.createBitmap(previewBitmap.getWidth(), previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(finalBitmap);
        // Remove preview filter from finalBitmap

        Paint paint = new Paint();
        paint.setColorFilter(null);
        canvas.drawBitmap(previewBitmap, 0, 0, paint);
        if(previewBitmap != previewBitmap){
            previewBitmap.recycle();
        }
        Log.i("Filter Helper", "getLightleakPreview canvas width " + canvas.getWidth());

        // The preview canvas is usually under 600 pixels on a side, so drawFilterOverlay picks
        // each leak's preview drawable.
        FilterHelper.drawLightLeak(canvas, index-1, 1.0f, context, 0);

        return finalBitmap;
    }

    /**
     * Uses the same one-based position as getLightLeakPreview. The RGB_565 output has no alpha
     * channel and uses 16-bit color.
     */
    public static Bitmap applyDust(Context context, FilterPreviewItem item, Integer index, Bitmap bitmap){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        drawDust(canvas, index-1, 1.0f, context, 0);
        return finalBitmap;
    }

    /**
     * Draws lightLeaks entry index at the given strength.
     */
    public static void drawLightLeak(final Canvas canvas, final Integer index, final float strength, final Context context, int rotationAngle){
        FilterHelper.drawFilterOverlay(canvas, index, strength, context,  FilterHelper.lightLeaks, rotationAngle);
    }

    /**
     * Draws dustFilters entry index at the given strength.
     */
    public static void drawDust(final Canvas canvas, final Integer index, final float strength, final Context context,int rotationAngle){
        FilterHelper.drawFilterOverlay(canvas, index, strength, context, FilterHelper.dustFilters, rotationAngle);
    }

    /**
     * Always draws grainFilters entry 0.
     */
    public static void drawGrain(final Canvas canvas, final float strength, final Context context){
        FilterHelper.drawFilterOverlay(canvas, 0, strength, context, FilterHelper.grainFilters, 0);
    }

    /**
     * Always draws vignetteFilters entry 0, the only entry.
     */
    public static void drawVignette(final Canvas canvas, final float strength, final Context context){
        FilterHelper.drawFilterOverlay(canvas, 0, strength, context, FilterHelper.vignetteFilters, 0);

    }

    /**
     * Stretches one overlay from filterSet over the whole canvas with that entry's blend mode. The
     * alpha is strength times the entry's opacity.
     */
    private static void drawFilterOverlay(final Canvas canvas, final Integer index,
                                          final float strength, final Context context,
                                          final FilterItem[] filterSet, int rotationAngle){
        // An invalid index and a strength of exactly 0 both end in the log branch without drawing.
        if(index >= 0 && index < filterSet.length && strength != 0) {
            Bitmap filterBitmap = null;

            int w = canvas.getWidth();
            int h = canvas.getHeight();

            // Grab biggest dimension
            int filterSize = Math.max(w, h);
            boolean isPreview;

            // A canvas with either side under 600 counts as a preview. For example, a 100x75
            // thumbnail uses the small drawable, while 1440x1080 uses the full one.
            if (w < 600 || h < 600) {
                //Its a preview request
                isPreview = true;
            } else {
                isPreview = false;
            }

            // A bounds-only decode reads the overlay's size without allocating its pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            if (isPreview) {
                BitmapFactory.decodeResource(context.getResources(), filterSet[index].getPreviewResource(), options);
            } else {
                BitmapFactory.decodeResource(context.getResources(), filterSet[index].getResource(), options);

            }
            int filterWidth = options.outWidth;
            int filterHeight = options.outHeight;
            Log.i("Filter Helper", "filterSize " + Math.max(filterWidth, filterHeight));

            // filterSize becomes the smaller of the canvas's longer side and the overlay's longer
            // side. For example, a 4000x3000 canvas and a 2048 overlay give 2048. With low heap
            // headroom a full-size request drops to at most 600.
            filterSize = Math.min(Math.max(canvas.getWidth(), canvas.getHeight()), Math.max(filterWidth, filterHeight));
            if (!FilterHelper.hasFreeMemory() && !isPreview) {
                filterSize = Math.min(Math.max(canvas.getWidth(), canvas.getHeight()), 600);
                Log.i("Filter Helper", "Get Smaller 600px filters");
            }

            //  Draw the overlay on the canvas
            FilterItem item = filterSet[index];
            if (isPreview) {
                Log.i("Filter Helper", "Apply Some Filter Small " + canvas.getWidth() + "" + canvas.getHeight());
                filterBitmap = getFilterBitmap(item.getPreviewResource(), filterSize, filterSize, rotationAngle,context);
            } else {
                filterBitmap = getFilterBitmap(item.getResource(), filterSize, filterSize, rotationAngle,context);
            }
            System.gc();
            Log.i("Filter Helper", "applySomeFilterToCanvas bitmap Width: " + filterBitmap.getWidth() + " Height: " + filterBitmap.getHeight());
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            // Example alphas: dust at strength 0.2 with opacity 1.0 gives 51, and lightLeaks entry
            // 70 with opacity 0.0 gives 0.
            paint.setAlpha((int)(strength * item.getOpacity() * 255));
            paint.setXfermode(new PorterDuffXfermode(item.getBlendMode()));
            // The destination is the whole canvas, so the overlay is stretched to fit even when
            // its aspect ratio differs.
            final RectF dstLeft = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawBitmap(filterBitmap, null, dstLeft, paint);
            // The decoded overlay is recycled right after the draw, because each call decodes a
            // fresh copy.
            filterBitmap.recycle();

        } else {
            Log.i("FilterHelper", "Filter Out of bounds " + index);
        }
    }

    /**
     * Returns the unfiltered thumbnail as entry 0, followed by one entry per filter. Position i +
     * 1 in the list stands for filters[i].
     */
    public static List<FilterPreviewItem> buildFilterPreviews(Context context, Bitmap givenBitmap, int rotationAngle, FilterItem[] filters) {
        List<FilterPreviewItem> filterItemList = new ArrayList<>();

        int miniatureWidth = 100;
        // The height is computed as h * 100 / w in integers so the division happens last. For
        // example, 4000x3000 gives 75 and 3000x4000 gives 133.
        int miniatureHeight = givenBitmap.getHeight() *  miniatureWidth / givenBitmap.getWidth();
        Bitmap p = Bitmap.createScaledBitmap(givenBitmap, miniatureWidth, miniatureHeight, false);

        // A new rotated copy replaces the thumbnail, and the unrotated one is recycled only when
        // the two are different objects.
        if(rotationAngle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            Bitmap rotatedPreviewBitmap = Bitmap.createBitmap(p, 0, 0, p.getWidth(), p.getHeight(), matrix, false);
            if(p != rotatedPreviewBitmap){
                p.recycle();
            }
            p = rotatedPreviewBitmap;
        }

        //Add ORIGINAL FILTER
       if(filters == FilterHelper.lightLeaks) {
           filterItemList.add(new FilterPreviewItem(p, "Normal", false, R.color.normal_filter_bg));
       }else{
           filterItemList.add(new FilterPreviewItem(p, "Normal", false, R.color.white));
       }

        // Filter entries carry no bitmap. Their thumbnails come from the preview helpers, which
        // subtract one from the list position.
        for (int i = 0; i < filters.length; i++) {
            filterItemList.add(new FilterPreviewItem(null, filters[i]));
        }
        return filterItemList;
    }


    /**
     * Index 0, the no-color entry, draws nothing. A higher index decodes that colorFilters
     * drawable and stretches it over the canvas with OVERLAY blending.
     */
    public static void drawColorOverlay(Canvas overlayCanvas, Integer index, Float strength, Context context){

        if(index > 0) {
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
            // Strength is halved before it becomes alpha. For example, 1.0 gives 127 and 0.5 gives
            // 63.
            paint.setAlpha((int) (strength * 0.5f * 255f));
            Bitmap b = BitmapFactory.decodeResource(context.getResources(), colorFilters[index].getResource());
            final RectF dst = new RectF(0, 0, overlayCanvas.getWidth(), overlayCanvas.getHeight());
            overlayCanvas.drawBitmap(b, null, dst, paint);
        }

    }

    /**
     * Only a strictly taller image turns the stamp by 90 degrees, and only while rotation is not
     * locked. A square image keeps 0.
     */
    public static int getRotationAngle(Integer width, Integer height) {
        return (height > width && !AppSettings.isStampRotationLocked()) ? 90 : 0;
    }

    /**
     * Returns 0 when date stamps are disabled, 1 (the Kudak glyph set) for theme 2, and 2 (the
     * Kuji glyph set) for every other theme.
     */
    public static int getFilterStyle(){
        int fontIndex;
        if(AppSettings.isDateStampEnabled()){
             if(AppSettings.getTheme() == 2) {
                fontIndex = FilterHelper.kudakThemeId;
            }else{
                fontIndex = 2;
            }
        }else{
            fontIndex = 0;
        }
        return fontIndex;
    }

    public static void drawDateStamp(final Context context, final Canvas canvas, final Integer width, final Integer height,
                                     final Integer timeStampStyle, final int rotationAngle, final float timeStampOpacity,
                                     String dateFormatOverride, final Boolean customDate, final Calendar pictureDate) {
        // Draw date stamp if wanted
        if(timeStampStyle > 0) {
            // Styles above 2 fall back to 2, so any value other than 1 draws with the Kuji glyphs.
            Integer fontIndex = Math.min(timeStampStyle, 2);

            SimpleDateFormat dateFormat = new SimpleDateFormat("");
             // A non-null customDate argument decides by itself, and only a null one defers to the
             // stored setting.
             if((customDate != null && customDate) || (customDate == null && AppSettings.isCustomDateEnabled()) ) {
                 dateFormat  = new SimpleDateFormat("");
            }

            Calendar calendar = Calendar.getInstance();
             // With no picture date, the current time is used, with a stored custom year replacing
             // the year when it is non-zero. A given pictureDate is used as-is and the custom year
             // is ignored.
             if(pictureDate == null) {
                 calendar.setTime(new Date());
                 Integer customYear = AppSettings.getCustomYear();
                 if(customYear != 0) {
                     calendar.set(Calendar.YEAR, customYear);
                 }
             }else{
                 calendar = pictureDate;
             }

             String dateStampText = dateFormat.format(calendar.getTime());

            String storedDateFormat = AppSettings.getDateFormatOverride();
            // A null override falls back to the stored date order. A non-null argument, even an
            // unmatched one, is passed through.
            if(dateFormatOverride == null){
                dateFormatOverride = storedDateFormat;
            }

            FilterHelper.drawDigits(reorderDigits(dateStampText, dateFormatOverride), context, canvas, width,height, fontIndex, rotationAngle, timeStampOpacity);

        }
    }

    /**
     * timeStampOpacity acts as a size factor for the glyphs, not as transparency, since the paint
     * alpha stays 255.
     */
    private static void drawDigits(String digits, Context context, Canvas canvas, float width, float height, Integer theme,int rotationAngle, float timeStampOpacity) {
        Log.i("Filter Helper", "Scale " + timeStampOpacity);
        // Factors below 1 are mapped into the range from 0.5 to 1. For example, 0 gives 0.5 and
        // 0.4 gives 0.7, while 1 or more stays unchanged.
        if(timeStampOpacity < 1.0){
            //Scale digits to timeStampOpacity
            timeStampOpacity = 0.5f + (0.5f * timeStampOpacity);
        }

        char[] timeStampCharSet = digits.toCharArray();

        // The unrotated stamp ends 12 percent of the width from the right edge and sits with its
        // baseline 11 percent of the height above the bottom.
        float right = width - (0.12f * width);
        float bottom = height - (height * 0.11f);
        // Glyph height follows the longer side, so portrait and landscape images of the same size
        // get the same glyph height.
        float base = Math.max(height, width);

        Bitmap digitBitmap;
        Paint digitPaint = new Paint();
        digitPaint.setAlpha(255);
        // SCREEN only brightens, so the dark background of each glyph image leaves the photo
        // visible.
        digitPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        if (rotationAngle != 0) {
            float adjustedBottom = height - (0.12f * height);
            float adjustedRight   = -width * 0.11f;

            canvas.save();
            // After a 90 degree turn about the origin, a point (x, y) lands at canvas position
            // (-y, x). The stamp therefore becomes a column whose left side is 11 percent of the
            // width from the left edge and whose last glyph ends 12 percent of the height above
            // the bottom.
            canvas.rotate(90f, 0, 0);
            float accLeft = adjustedBottom;

            // Characters are placed from last to first, each to the left of the one before, so the
            // finished text reads in its original order.
            for(int l = timeStampCharSet.length - 1;l >= 0;l--) {
                String digit = String.valueOf(timeStampCharSet[l]);

                int timeStampCharId = digitDrawableId(digit, theme);
                final Bitmap digitBitmap1 = BitmapFactory.decodeResource(context.getResources(), timeStampCharId);

                float digitWidth = digitBitmap1.getWidth();
                float digitHeight = digitBitmap1.getHeight();
                // For a 4000x3000 image with factor 1, glyphs are 4000 * 0.035 = 140 pixels tall.
                // A glyph image half as wide as it is tall then gets a width of 70.
                float digitSize = base * timeStampOpacity * 0.035f;

                float digitTop = digitSize;
                // The glyph's width keeps its image aspect ratio and is multiplied by the size
                // factor once more.
                float digitLeft = timeStampOpacity * digitSize * (digitWidth / digitHeight);
                accLeft = accLeft - digitLeft;

                // In the rotated frame the rectangle reaches from adjustedRight minus the glyph
                // height up to adjustedRight, which puts it inside the canvas after the turn.
                final RectF dstBottom = new RectF(accLeft, adjustedRight - digitTop, accLeft + digitLeft, adjustedRight);
                canvas.drawBitmap(digitBitmap1, null, dstBottom, digitPaint);
                // Each glyph is decoded and recycled per character, and nothing is cached between
                // characters or calls.
                digitBitmap1.recycle();
            }
            canvas.restore();
        } else {
            for(int l = timeStampCharSet.length - 1;l >= 0;l--) {
                String digit = String.valueOf(timeStampCharSet[l]);

                int timeStampCharId = digitDrawableId(digit, theme);
                digitBitmap = BitmapFactory.decodeResource(context.getResources(), timeStampCharId);

                float digitWidth = digitBitmap.getWidth();
                float digitHeight = digitBitmap.getHeight();

                float digitSize = base * timeStampOpacity * 0.035f;

                // This uses the same width rule as the rotated branch, so both orientations draw
                // glyphs of the same size.
                float digitRight = digitSize * (digitWidth / digitHeight) * timeStampOpacity;
                float digitTop = digitSize;

                // Each glyph's left edge becomes the next glyph's right edge, so characters touch
                // with no extra gap.
                right = (right - digitRight);

                final RectF dstBottom = new RectF(right, bottom - digitTop, right + digitRight, bottom);
                canvas.drawBitmap(digitBitmap, null, dstBottom, digitPaint);
                digitBitmap.recycle();
            }
        }
    }

    /**
     * Draws b three times, each time with the theme matrices followed by a mask that keeps one
     * color channel. Each copy is stretched by a different amount, and LIGHTEN merges them so the
     * channels slightly misalign near the edges.
     */
    public static void drawChromaticAberration(final Context context,
                                               Bitmap b, Canvas painting,
                                               Integer aberrationStrength,
                                               List<ColorMatrix> matrixList) {
        Log.i("Filter Helper", "" + aberrationStrength);
        // With aberrationX at 0 the red offsets are all zero, so red stays exactly aligned and
        // green and blue shift against it.
        float aberrationX = 0.0f;
        float aberrationY = 0.004f;

        final int w = b.getWidth();
        final int h = b.getHeight();
        int m = Math.max(w, h);

        // For a 4000x3000 image at strength 20, gOffsetX is 16 and bOffsetX is 40.
        Integer rOffsetX = -(int)(w * aberrationX * aberrationStrength/ 20f);
        Integer gOffsetX = (int)(w * aberrationY * aberrationStrength/ 20f);
        Integer bOffsetX = (int)(w * 0.01f * aberrationStrength/ 20f);

        // The vertical offsets are divided by 40 instead of 20, so they are half the horizontal
        // rate. For 3000 pixels of height, gOffsetY is 6 and bOffsetY is 15.
        Integer rOffsetY = -(int)(h * aberrationX * aberrationStrength/ 40f);
        Integer gOffsetY = (int)(h * aberrationY * aberrationStrength/ 40f);
        Integer bOffsetY = (int)(h * 0.01f * aberrationStrength/ 40f);

        // The output canvas starts fully transparent, so the first LIGHTEN draw supplies the red
        // channel and each later draw adds its own channel through the per-channel maximum.
        Paint p2 = createLightenPaint();

        p2.setColorFilter(buildColorFilter(matrixList, redShiftMatrix));
        painting.drawBitmap(b,
                null,
                new RectF(-rOffsetX/2, -rOffsetY/2, w + rOffsetX, h + rOffsetY),
                p2);

        p2.setColorFilter(buildColorFilter(matrixList, greenShiftMatrix));
        // Integer division halves the leading offsets. For 4000x3000 the green copy spans from
        // (-8, -3) to (4016, 3006), which is slightly larger than the canvas and offset up and to
        // the left.
        painting.drawBitmap(b,
                null,
                new RectF(-gOffsetX/2, -gOffsetY/2, w + gOffsetX,  h + gOffsetY),
                p2);

        p2.setColorFilter(buildColorFilter(matrixList, blueShiftMatrix));
        // At the same size the blue copy spans from (-20, -7) to (4040, 3015), the largest of the
        // three, so blue fringes are the widest.
        painting.drawBitmap(b,
                null,
                new RectF(-bOffsetX/2, -bOffsetY/2,   w + bOffsetX,  h + bOffsetY),
                p2);
    }

    /**
     * These are 4x5 ColorMatrix rows for R, G, B and A. Only the red gain and the alpha
     * pass-through are 1, so green and blue come out as 0.
     */
    public static final float redShiftMatrix[]= new float[]{
            1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    };

    /**
     * Keeps only green and alpha.
     */
    public static final float greenShiftMatrix[]= new float[]{
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    };

    /**
     * Keeps only blue and alpha.
     */
    public static final float blueShiftMatrix[]= new float[]{
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    };

    /**
     * Returns the first entry whose slug matches, or -1 when none does. A null filterSlug throws
     * NullPointerException.
     */
    public static int indexOfFilter(FilterItem[] list, String filterSlug){

        for (int i = 0; i < list.length; i++) {
            if(filterSlug.equals(list[i].getSlug())){
                return i;
            }
        }
        return -1;
    }



    /**
     * Blends the neutral LUT image with the target LUT at the given opacity, producing a LUT whose
     * effect is weaker in proportion. The output has the target drawable's decoded size.
     */
    public static Bitmap createLutBitmap(Context context, Integer lutResource, float opacity){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(context.getResources(), lutResource, options);
        int w = options.outWidth;
        int h = options.outHeight;
        Bitmap lutBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(lutBitmap);
        final Bitmap neutralLut = BitmapFactory.decodeResource(context.getResources(), R.drawable.small_neutral_lut);
        // The neutral LUT is drawn fully opaque and stretched to the target's size, so at opacity
        // 0 the result equals the neutral table.
        c.drawBitmap(neutralLut, null, new RectF(0, 0, w, h), null);
        neutralLut.recycle();

        Paint p = new Paint();
        p.setAntiAlias(true);
        // Opacity becomes alpha. For example, 0.5 gives 127, so each cell lands about halfway
        // between the neutral color and the target color.
        p.setAlpha((int)(255 *  opacity));


        final Bitmap b2 = BitmapFactory.decodeResource(context.getResources(), lutResource);
        c.drawBitmap(b2, null, new RectF(0, 0, w, h), p);
        b2.recycle();
        return lutBitmap;
    }


    public static Bitmap applyLutRenderScript(final Context context, final Bitmap source, Integer lutResource, float opacity) {
        // A RenderScript context is created per call and destroyed at the end, so nothing is held
        // between calls.
        final RenderScript rs = RenderScript.create(context);
        final ScriptIntrinsic3DLUT lut;
        final boolean lutUseIntrinsic = true;

        if (lutUseIntrinsic) {
            lut = ScriptIntrinsic3DLUT.create(rs, Element.U8_4(rs));
        } else {
            lut = null;
        }

        final int width = source.getWidth();
        final int height = source.getHeight();
        // The output bitmap has the source's size and is returned. The source bitmap is not
        // recycled here.
        final Bitmap lutImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Allocation imageIn = Allocation.createFromBitmap(rs, source);
        final Allocation imageOut = Allocation.createFromBitmap(rs, lutImage);
        final Bitmap lutBitmap;
        // Exactly 0 uses the neutral table, exactly 1 uses the drawable unchanged, and any other
        // value blends the two through createLutBitmap.
        if(opacity == 0){
            lutBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.small_neutral_lut);
        }else if(opacity == 1){
            lutBitmap = BitmapFactory.decodeResource(context.getResources(), lutResource);
        }else{
            lutBitmap = createLutBitmap(context, lutResource, opacity);
        }

        int bmWidth = lutBitmap.getWidth();
        int bmHeight = lutBitmap.getHeight();

        // The LUT image holds dim slices side by side
        int dim = bmWidth / bmHeight;

        // dim is width divided by height. The reorder below stays in bounds only when the width
        // equals dim times the height, as in a 256x16 strip made of 16 tiles of 16x16.
        int[] pix = new int[bmWidth * bmHeight];
        int[] backupPixels = new int[bmWidth * bmHeight];
        int count = 0;

        lutBitmap.getPixels(pix, 0, bmWidth, 0, 0, bmWidth, bmHeight);
        // Reorders the strip into the 3D table. Pixel n * bmHeight + m is at row k and column n *
        // dim + i, so n picks the tile, i the column inside it and k the row. n varies fastest in
        // the output, so table X is the tile, Y the row and Z the column within the tile.
        for (int i=0; i<dim; ++i) {
            for (int k=0; k<dim; ++k) {
                int m = i + k * bmWidth;
                for(int n=0; n<dim; ++n) {
                    backupPixels[count] = pix[n * bmHeight + m];
                    ++count;
                }
            }
        }
        lutBitmap.recycle();
        // Creates a cube with dim cells on each axis, holding the same dim^3 values that were
        // gathered above.
        Type.Builder tb = new Type.Builder(rs, Element.U8_4(rs));
        tb.setX(dim);
        tb.setY(dim);
        tb.setZ(dim);

        Allocation table = Allocation.createTyped(rs, tb.create());
        // The packed ints are copied raw into the U8_4 cells, with no type check.
        table.copyFromUnchecked(backupPixels);
        lut.setLUT(table);

        // Looks up every source pixel in the table and writes the results to the output
        // allocation. The copy then moves them into lutImage.
        lut.forEach(imageIn, imageOut);
        imageOut.copyTo(lutImage);
        // All RenderScript objects are destroyed before returning, so only lutImage remains.
        lut.destroy();
        table.destroy();
        imageIn.destroy();
        imageOut.destroy();
        rs.destroy();

        return lutImage;

    }



}
