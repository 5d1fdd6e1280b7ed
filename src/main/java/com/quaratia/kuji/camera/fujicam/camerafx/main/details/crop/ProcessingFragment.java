/*
 * Runs the photo editing screen: it loads the picture, or a pending crop result, and reapplies any
 * stored edit settings. It renders a live preview by layering a LUT filter, color matrices,
 * chromatic aberration, dust, noise, vignette, light leak, color overlay and date stamp onto a
 * scaled bitmap. Three AsyncTasks build the light leak, grain and filter thumbnail lists; their
 * selection callbacks change index and alpha fields and call refreshPreview. One shared slider
 * serves every tab, and saveAdjustValue writes its value into the field of the selected tab. Save
 * repeats the layer stack at full size on SaveTask's background thread, then stores the settings
 * and leaves the screen.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.details.crop;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.ItemCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PhotoUtils;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PictureRepository;
import com.quaratia.kuji.camera.fujicam.camerafx.core.ValueCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.core.VoidCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.Adjustment;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.CropSettings;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.FilterItem;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.FilterPreviewItem;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.LightLeakItem;
import com.quaratia.kuji.camera.fujicam.camerafx.main.AppSettings;
import com.quaratia.kuji.camera.fujicam.camerafx.main.BaseFragment;
import com.quaratia.kuji.camera.fujicam.camerafx.main.DialogHelper;
import com.quaratia.kuji.camera.fujicam.camerafx.main.FilterHelper;
import com.quaratia.kuji.camera.fujicam.camerafx.main.FilterMatrices;
import com.quaratia.kuji.camera.fujicam.camerafx.main.adapter.filter.FilterPreviewAdapter;
import com.quaratia.kuji.camera.fujicam.camerafx.main.adapter.filter.PreviewRenderer;
import com.quaratia.kuji.camera.fujicam.camerafx.main.adapter.filter.TextItemAdapter;
import com.quaratia.kuji.camera.fujicam.camerafx.main.views.indicalotSeekBar.IndicatorSeekBar;
import com.quaratia.kuji.camera.fujicam.camerafx.main.views.manual.ChangeStateView;
import com.quaratia.kuji.camera.fujicam.camerafx.main.views.manual.DateStampView;
import com.quaratia.kuji.camera.fujicam.camerafx.main.views.manual.TabFilterCategoriesView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Tab indices used throughout the switches are 1 filter, 2 color, 3 light leak, 4 date stamp, 5
 * the 3D effect, 6 grain and 7 adjust. Every preview change goes through refreshPreview, which
 * marks the screen edited and redraws from the scaled bitmap.
 */
public class ProcessingFragment extends PictureBaseFragment implements View.OnClickListener {
    private static final String TAG = "ProcessingFragment";
    private ImageView imageView;
    private IndicatorSeekBar indicatorSeekBar;
    private View sliderLayout;
    private View cancelView;
    private View saveView;
    private View settingsView;
    private TextView alphaTitle;
    private RecyclerView lightLeakList;
    private RecyclerView filterList;
    private RecyclerView grainList;
    private RecyclerView adjustList;
    private ChangeStateView changeStateView;
    private View rotateView;
    private View randomButton;
    private DateStampView dateStampView;
    /**
     * The three thumbnail lists are filled by the load tasks on their background thread, and their
     * bitmaps are recycled by recycleBitmaps when the screen closes.
     */
    private List<FilterPreviewItem> lightLeakThumbs;
    /**
     * Grouping of light leaks by category built in loadLightLeaks, with a "Normal" entry first and
     * then one entry per new category.
     */
    private ArrayList<Object> lightLeakItems;
    private HashMap<String, LightLeakItem> lightLeakMap;
    private List<FilterPreviewItem> filterThumbs;
    private List<FilterPreviewItem> grainThumbs;
    /**
     * EXIF data of the source picture, read once in initViews and copied onto the saved file by
     * renderAndSave.
     */
    private android.support.media.ExifInterface exifInterface;
    private TabFilterCategoriesView tabs;
    private RecyclerView colorFilterList;
    private TextItemAdapter colorFilterAdapter;
    private TextItemAdapter adjustAdapter;
    private Adjustment currentAdjustment;
    /**
     * Settings stored under the picture id. It stays null when nothing was saved before, and
     * SaveTask then creates a fresh entry.
     */
    CropSettings editParams;
    /**
     * Settings stored under the negated picture id, or the very same object as editParams when
     * none exist. Identity comparisons with editParams decide whether its record is deleted on
     * cancel or save.
     */
    private CropSettings originalParams;
    /**
     * Snapshot taken on the save click, so the background crop in renderAndSave does not read
     * originalParams while the UI thread may change it.
     */
    private CropSettings saveParams;
    private View logo;
    private View colorControls;
    /**
     * Selected overlay indices use -1 for none. Adapter positions are index plus one, because
     * position 0 is the "none" entry. For example, light leak index 2 sits at list position 3.
     */
    private Integer lightLeakIndex = -1;
    private Integer filterIndex = -1;
    private Integer colorFilterIndex = -1;
    /**
     * Alphas and strengths are percentages from 0 to 100. The render code divides them by 100, so
     * 75 becomes a level of 0.75.
     */
    private int lightLeakAlpha = 100;
    private int filterAlpha = 100;
    private int colorStrength = 50;
    /**
     * -1 means not yet chosen, and restoreTabState then derives it from AppSettings. Only values
     * above 0 draw a date stamp.
     */
    private Integer dateStampStyle = -1;
    /**
     * Strength of the chromatic aberration effect. A value of 0 switches it off, and the tab 5
     * slider writes this field directly when the thumb is released.
     */
    private Integer effectStrength = 25;
    private Integer grainIndex = -1;
    private Integer grainAlpha = 50;
    private FilterPreviewAdapter lightLeakAdapter;
    private FilterPreviewAdapter filterAdapter;
    private FilterPreviewAdapter grainAdapter;
    /**
     * Output of the latest applyEffects run, shown in imageView. Each run recycles it and creates
     * a new one.
     */
    private Bitmap previewBitmap;
    /**
     * Set once the screen is leaving. The next handleBackPressed then recycles the bitmaps and
     * lets the back press through.
     */
    private boolean finishing = false;
    /** Set when renderAndSave could not read the source; the save then ends with an error. */
    private boolean saveFailed = false;
    /**
     * Set by every refreshPreview. A back press asks for confirmation only while this is true.
     */
    private boolean edited = false;
    /**
     * Overlay rotations in degrees, stepped by 90 through 0, 90, 180 and 270. They return to 0
     * whenever a different light leak or grain is picked.
     */
    private int lightLeakRotation = 0;
    private int grainRotation = 0;
    private int dateRotation = 0;
    private View rootView;
    /**
     * Tab that was open when a crop started; restoreTabState reopens it when the view is rebuilt.
     */
    private Integer savedTabIndex;
    /**
     * Slider value from 0 to 100. getDateStampScale maps it onto a factor from 0.5 to 1.5.
     */
    private float dateStampScale = 50;
    /**
     * Path of the crop result file. When it is set, getSourceUri reads this file instead of the
     * picture, and cropBitmap skips the stored crop.
     */
    private String tempPath;
    private Calendar stampDate;
    private Boolean stampFlag;
    private String stampText;
    private boolean shadowsChanged = false;
    /**
     * True when a stored date rotation was loaded. While false, restoreTabState picks a rotation
     * from the bitmap's shape.
     */
    private boolean dateRotationSet = false;
    // Separate alpha transparencies for different LightLeak,filters,grain overlays
    private Map<Integer, Integer> lightLeakAlphaMap = new HashMap<>();
    private Map<Integer, Integer> filterAlphaMap = new HashMap<>();
    private Map<Integer, Integer> grainAlphaMap = new HashMap<>();
    // Separate colorStrength for different ColorStrength
    private Map<Integer, Integer> colorStrengthMap = new HashMap<>();

    /**
     * visibleToUser is false between onPause() and onResume(). It stops a finished save from navigating back
     * while the fragment is not shown.
     */
    private boolean visibleToUser = true;
    /**
     * pendingExit is set when a save finishes while the fragment is not visible. onResume() then performs
     * the deferred back press.
     */
    private boolean pendingExit = false;
    /**
     * Snapshots taken when a panel opens, so the cancel buttons can put back the earlier values.
     */
    private int savedSliderProgress;
    private int savedColorStrength;
    private Integer savedColorFilterIndex;
    /**
     * Keeps the blocked-save analytics event to one per fragment instance.
     */
    private boolean lowMemoryWarned = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews finds every view through rootView, so the inflation has to come first.
        rootView = inflater.inflate(R.layout.fragment_picture_processing, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        // Runs before any view setup, because it fills the index, alpha and rotation fields that
        // the bitmap loading and adapter preselection read below.
        loadEditParams();
        if (tempPath != null) {
            File temp = new File(tempPath);
            // Drop the temp path if its file doesn't exist
            if (!temp.exists()) {
                tempPath = null;
            }
        }
        colorControls = rootView.findViewById(R.id.color_controls);
        rootView.findViewById(R.id.cancel_color).setOnClickListener(this);
        rootView.findViewById(R.id.done_color).setOnClickListener(this);
        rotateView = rootView.findViewById(R.id.rotate);
        rotateView.setOnClickListener(this);
        indicatorSeekBar = (IndicatorSeekBar) rootView.findViewById(R.id.slider);
        alphaTitle = (TextView) rootView.findViewById(R.id.alpha_title);
        logo = rootView.findViewById(R.id.logo);
        rootView.findViewById(R.id.crop).setOnClickListener(this);
        randomButton = rootView.findViewById(R.id.random);
        randomButton.setOnClickListener(this);
        randomButton.setVisibility(View.INVISIBLE);
        sliderLayout = rootView.findViewById(R.id.slider_layout);
        changeStateView = (ChangeStateView) rootView.findViewById(R.id.change_layout);
        rootView.findViewById(R.id.cancel_alpha).setOnClickListener(this);
        rootView.findViewById(R.id.reset_default).setOnClickListener(this);
        rootView.findViewById(R.id.done).setOnClickListener(this);

        tabs = (TabFilterCategoriesView) rootView.findViewById(R.id.tabs);

        // The slider starts at its midpoint until a panel sets its own value.
        indicatorSeekBar.setProgress(50);
        indicatorSeekBar.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekChangeListener() {
            @Override
            public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {

            }

            @Override
            public void onSectionChanged(IndicatorSeekBar seekBar, int progress, String tickTextsProgress, boolean fromUserTouch) {

            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // The value is committed when the thumb is released, not while it is dragged. Tab
                // 5 stores effectStrength directly, and every other tab goes through
                // saveAdjustValue. Both paths then redraw.
                if (tabs.getSelectionIndex() != 5) {
                    saveAdjustValue();
                    refreshPreview();
                } else {
                    effectStrength = indicatorSeekBar.getProgress();
                    refreshPreview();
                }
            }
        });

        imageView = (ImageView) rootView.findViewById(R.id.image);
        saveView = rootView.findViewById(R.id.save);
        saveView.setOnClickListener(this);
        cancelView = rootView.findViewById(R.id.cancel);
        cancelView.setOnClickListener(this);
        settingsView = rootView.findViewById(R.id.settings);
        settingsView.setOnClickListener(this);
        settingsView.setVisibility(View.GONE);

        lightLeakList = (RecyclerView) rootView.findViewById(R.id.lightleaks);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        lightLeakList.setLayoutManager(layoutManager);
        lightLeakList.setVisibility(View.GONE);

        filterList = (RecyclerView) rootView.findViewById(R.id.filters);
        layoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        filterList.setLayoutManager(layoutManager);
        filterList.setVisibility(View.VISIBLE);

        grainList = (RecyclerView) rootView.findViewById(R.id.grain);
        layoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        grainList.setLayoutManager(layoutManager);

        // Load the picture and build the preview lists for filters etc
        try {
            // Reads the crop result file when tempPath is set, otherwise the picture's file or
            // content URI.
            Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), getSourceUri());
            // The argument is reduced modulo 360; for example, 450 becomes 90.
            rotation = getRotationDegree() % 360;
            // The stored rotation is used only when the argument gives 0 and no fresh crop is
            // pending.
            if (rotation == 0 && originalParams != null && originalParams.getRotation() != null && tempPath == null) {
                rotation = originalParams.getRotation();
            }
            // Rotation comes before cropping, because the stored crop rectangle refers to the
            // rotated image.
            originalBitmap = FilterHelper.rotateBitmapJni(rotation, originalBitmap, false);
            originalBitmap = cropBitmap(originalBitmap, originalParams);
            // EXIF data comes from the file path when there is one, otherwise from a content
            // stream that is closed once read.
            if (getPictureUrl() != null) {
                exifInterface = new android.support.media.ExifInterface(getPictureUrl());
            } else {
                InputStream exifStream = getContext().getContentResolver().openInputStream(getPictureUri());
                exifInterface = new android.support.media.ExifInterface(exifStream);
                exifStream.close();
            }
            // scaleBitmap fills the inherited scaledBitmap that all previews and thumbnails render
            // from.
            scaleBitmap(originalBitmap);
            // AsyncTask.execute queues the tasks on one serial background thread, so they run in
            // this order. FilterLoadTask runs last and recycles the shared input bitmap only after
            // the other two have built their previews.
            new LightLeakLoadTask().execute(originalBitmap);
            new GrainLoadTask().execute(originalBitmap);
            new FilterLoadTask().execute(originalBitmap);
            // When the inherited originalBitmap field holds a different bitmap, the scaled copy is
            // recycled and originalBitmap becomes the preview source.
            if (this.originalBitmap != null && this.originalBitmap != this.scaledBitmap) {
                if (this.scaledBitmap != null) {
                    this.scaledBitmap.recycle();
                }
                this.scaledBitmap = this.originalBitmap;
            }
            // Draws the first preview. edited is cleared afterwards, so this initial render does
            // not trigger the discard dialog.
            refreshPreview();
            edited = false;
        } catch (IOException e) {
            e.printStackTrace();
            hideProgressDialog();
        }

        adjustList = (RecyclerView) rootView.findViewById(R.id.adjust);
        layoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        adjustList.setLayoutManager(layoutManager);
        adjustAdapter = new TextItemAdapter(getContext(), Arrays.asList(FilterHelper.adjustments), new ItemCallback<String>() {
            @Override
            public void onItem(String item) {
                // Each entry of FilterHelper.adjustments must match an Adjustment constant name
                // exactly. valueOf throws for any other string.
                currentAdjustment = Adjustment.valueOf(item);
                // Crop opens the crop screen. Color opens the color panel with currentAdjustment
                // set to null, which tab 7 code in done, cancelAdjust and saveAdjustValue reads as
                // color mode. It also snapshots strength and index for cancel_color.
                if (currentAdjustment.equals(Adjustment.Crop)) {
                    startCrop();
                    edited = true;
                } else if (currentAdjustment.equals(Adjustment.Color)) {
                    hideAllPanels();
                    currentAdjustment = null;
                    colorControls.setVisibility(View.VISIBLE);
                    colorFilterList.setVisibility(View.VISIBLE);
                    tabs.setVisibility(View.INVISIBLE);
                    colorFilterAdapter.setSelectedPosition(colorFilterIndex);
                    colorFilterAdapter.notifyDataSetChanged();
                    savedColorStrength = colorStrength;
                    savedColorFilterIndex = colorFilterIndex;
                } else {
                    // Any other adjustment sets up the slider range and title, then hides the list
                    // behind the slider panel.
                    currentAdjustment.applyTo(indicatorSeekBar, alphaTitle);
                    adjustList.setVisibility(View.INVISIBLE);
                    showSliderPanel();
                }
            }
        }, false, true);
        adjustList.setAdapter(adjustAdapter);

        colorFilterList = (RecyclerView) rootView.findViewById(R.id.color_filters);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        colorFilterList.setLayoutManager(layoutManager);
        ItemCallback<String> onClick = new ItemCallback<String>() {
            @Override
            public void onItem(String item) {
                setSliderRange(false);
                // Tapping the selected color again opens its strength slider, except for index 0,
                // where nothing happens. A new color loads its remembered strength, or 50, and
                // redraws.
                if (colorFilterIndex == Integer.valueOf(item)) {
                    if (colorFilterIndex != 0) {
                        indicatorSeekBar.setProgress(colorStrength);
                        showSliderPanel();
                        colorFilterList.setVisibility(View.INVISIBLE);
                        colorControls.setVisibility(View.INVISIBLE);
                        alphaTitle.setText(R.string.filter_color);
                    }
                } else {
                    colorFilterIndex = Integer.valueOf(item);
                    if (colorStrengthMap.get(colorFilterIndex) != null) {
                        colorStrength = colorStrengthMap.get(colorFilterIndex);
                    } else {
                        colorStrength = 50;
                    }
                    indicatorSeekBar.setProgress(colorStrength);
                    refreshPreview();
                }
            }
        };
        colorFilterAdapter = new TextItemAdapter(getContext(), Arrays.asList(FilterHelper.colorFilters), onClick, true, false);
        colorFilterList.setAdapter(colorFilterAdapter);
        // Preselects the stored color filter, so the list matches the loaded settings.
        if (colorFilterIndex != -1) {
            colorFilterAdapter.setSelectedPosition(colorFilterIndex);
        }

        tabs.setListener(this);
        changeStateView.setListener(this);
        changeStateView.setRotationState(dateRotation);
        // The toggle maps true to 0 degrees and false to 90 degrees, the same two values the
        // rotate button in dateStampView switches between.
        changeStateView.setOnChangeListener(new ValueCallback<Boolean>() {
            @Override
            public void onValue(Boolean value) {
                if (value) {
                    dateRotation = 0;
                } else {
                    dateRotation = 90;
                }
            }
        });

        dateStampView = (DateStampView) rootView.findViewById(R.id.date_stamp_layout);
        dateStampView.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date stamp panel offers three actions. Rotate toggles between 0 and 90
                // degrees and redraws. Scale opens the slider at dateStampScale, and tab 4 commits
                // it. Settings opens a dialog whose callbacks set stampText, stampFlag and
                // stampDate, with a redraw when it is done.
                switch (v.getId()) {
                    case R.id.rotate:
                        if (dateRotation == 0) {
                            dateRotation = 90;
                        } else {
                            dateRotation = 0;
                        }
                        refreshPreview();
                        break;
                    case R.id.scale:
                        indicatorSeekBar.setMiddleType(true);
                        dateStampView.setVisibility(View.GONE);
                        indicatorSeekBar.setProgress(dateStampScale);
                        alphaTitle.setText(R.string.date);
                        alphaTitle.setVisibility(View.VISIBLE);
                        showSliderPanel();
                        break;
                    case R.id.settings:
                        DialogHelper.showDateStampSettings(activity,
                                stampText,
                                new ValueCallback<String>() {
                                    @Override
                                    public void onValue(String value) {
                                        stampText = value;
                                    }
                                },
                                stampFlag,
                                new ValueCallback<Boolean>() {
                                    @Override
                                    public void onValue(Boolean value) {
                                        stampFlag = value;
                                    }
                                },
                                stampDate,
                                new ValueCallback<Calendar>() {
                                    @Override
                                    public void onValue(Calendar value) {
                                        stampDate = value;
                                    }
                                },
                                new VoidCallback() {
                                    @Override
                                    public void onDone() {
                                        refreshPreview();
                                    }
                                },
                                getPictureDate(),
                                getOriginalCreationDate());
                }
            }
        });
        dateStampView.setVisibility(View.GONE);

        // Must run after dateStampView and changeStateView are assigned, and it reads scaledBitmap
        // set in the loading block above.
        restoreTabState();
        dateStampView.setOnStyleChangeListener(new ValueCallback<Integer>() {
            @Override
            public void onValue(Integer value) {
                dateStampStyle = value;
                refreshPreview();
            }
        });
    }

    private void loadEditParams() {
        // Each picture can have two entries: the current edit under its id and the earlier
        // settings under the negated id.
        editParams = activity.repository.getSettings(getPictureId());
        originalParams = activity.repository.getSettings(-getPictureId());
        // Fall back to the edit params when none are stored against the negative picture id
        if (originalParams == null) {
            originalParams = editParams;
        }
        if (editParams != null) {
            // The current naming scheme applies when there is no legacy filter name, or when a
            // current filter name is already stored.
            if (editParams.getLegacyFilter() == null || editParams.getLegacyFilter().equals("") || (editParams.getFilter() != null && !editParams.getFilter().equals(""))) {
                // An empty or missing name means none (-1). Otherwise the index is looked up by
                // name in the matching FilterHelper array.
                if (editParams.getLightLeak() == null || "".equals(editParams.getLightLeak())) {
                    lightLeakIndex = -1;
                } else {
                    Log.i(TAG, "Loading  Lightleak: " + editParams.getLightLeak());
                    lightLeakIndex = FilterHelper.indexOfFilter(FilterHelper.lightLeaks, editParams.getLightLeak());
                }
                if (editParams.getLightLeakAlpha() != null) {
                    lightLeakAlpha = editParams.getLightLeakAlpha();
                }
                if (editParams.getFilter() == null || "".equals(editParams.getFilter())) {
                    filterIndex = -1;
                } else {
                    Log.i(TAG, "Loading  Filter: " + editParams.getFilter());
                    filterIndex = FilterHelper.indexOfFilter(FilterHelper.lutFilters, editParams.getFilter());
                }
                if (editParams.getFilterAlpha() != null) {
                    filterAlpha = editParams.getFilterAlpha();
                }
            } else {
                // Old filter names are mapped to the LUT filters
                String lightLeakDrawable = FilterHelper.names.get(editParams.getLegacyFilter());
                filterIndex = FilterHelper.indexOfFilter(FilterHelper.lutFilters, lightLeakDrawable);
                String tmp = editParams.getLegacyFilter();
                if (Arrays.asList("KD00", "KJ00", "BW1", "BW2", "BW3", "P01", "P02").contains(tmp)) {
                    lightLeakIndex = -1;
                } else {
                    lightLeakIndex = FilterHelper.indexOfFilter(FilterHelper.lightLeaks, tmp);
                }
                // Legacy settings had a single alpha, which now feeds both the filter and the
                // light leak.
                if (editParams.getFilterAlpha() != null) {
                    filterAlpha = editParams.getFilterAlpha();
                    lightLeakAlpha = editParams.getFilterAlpha();
                }
            }
            if (editParams.getRotation() != null) {
                rotation = editParams.getRotation();
            }
            if (editParams.getColorFilter() != null) {
                colorFilterIndex = editParams.getColorFilter();
            }
            if (editParams.getColorStrength() != null) {
                colorStrength = editParams.getColorStrength();
            }
            // A stored dust name takes precedence. The numeric dust index is used only when no
            // name is stored.
            if (editParams.getDust() == null || "".equals(editParams.getDust())) {
                if (editParams.getDustIndex() != null) {
                    grainIndex = editParams.getDustIndex();
                }
            } else {
                grainIndex = FilterHelper.indexOfFilter(FilterHelper.dustFilters, editParams.getDust());
            }
            if (editParams.getDustAlpha() != null) {
                grainAlpha = editParams.getDustAlpha();
            }
            if (editParams.getDateStampStyle() != null) {
                dateStampStyle = editParams.getDateStampStyle();
            }
            if (editParams.getStampDate() != null) {
                stampDate = editParams.getStampDate();
            }
            if (editParams.getDateRotation() != null) {
                dateRotation = editParams.getDateRotation();
                dateRotationSet = true;
                Log.d(TAG, "dateRotation: " + dateRotation);
            } else {
                Log.d(TAG, "dateRotation: " + false);
            }
            if (editParams.getDateStampScale() != null) {
                dateStampScale = editParams.getDateStampScale();
            }
            if (editParams.getEffectStrength() != null) {
                effectStrength = editParams.getEffectStrength();
            }
            // Slider values live on the Adjustment enum constants, so they outlive this fragment.
            // When a stored value is null, whatever value the constant already holds stays in
            // place.
            if (editParams.getBrightness() != null) {
                Adjustment.Brightness.setSliderValue(editParams.getBrightness());
            }
            if (editParams.getContrast() != null) {
                Adjustment.Contrast.setSliderValue(editParams.getContrast());
            }
            if (editParams.getSaturation() != null) {
                Adjustment.Saturation.setSliderValue(editParams.getSaturation());
            }
            if (editParams.getShadows() != null) {
                Adjustment.Shadows.setSliderValue(editParams.getShadows());
                shadowsChanged = true;
            }
            if (editParams.getHighlights() != null) {
                Adjustment.Highlights.setSliderValue(editParams.getHighlights());
            }
            if (editParams.getNoise() != null) {
                Adjustment.Noise.setSliderValue(editParams.getNoise());
            }
            if (editParams.getVignette() != null) {
                Adjustment.Vignette.setSliderValue(editParams.getVignette());
            }
        }
    }

    private void restoreTabState() {
        if (dateStampStyle == -1) {
            // With date stamps enabled, mode 2 gives style 1 and any other mode gives style 2.
            // With them disabled the style stays -1, so nothing is drawn.
            dateStampStyle = AppSettings.isDateStampEnabled() ? (AppSettings.getDateStampMode() == 2 ? 1 : 2) : -1;
        }

        if (!dateRotationSet) {
            // With no stored rotation, the angle comes from the scaled bitmap's width and height,
            // and the toggle view is updated to match.
            dateRotation = FilterHelper.getRotationAngle(scaledBitmap.getWidth(), scaledBitmap.getHeight());
            changeStateView.setRotationState(dateRotation);
        }

        // Init date overlay instantly
        dateStampView.setStyle(dateStampStyle == 0, dateStampStyle);

        // Map through to existing tabs
        if (savedTabIndex != null) {
            // Set only by startCrop, so after returning from a crop the same tab panel is shown
            // again.
            tabs.setSelected(savedTabIndex);
            hideAllPanels();
            showTabPanel();
        }
    }

    private void showSliderPanel() {
        // The progress recorded here is what cancelAdjust restores.
        savedSliderProgress = indicatorSeekBar.getProgress();
        rootView.findViewById(R.id.cancel_alpha).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.done).setVisibility(View.VISIBLE);
        indicatorSeekBar.setVisibility(View.VISIBLE);
        sliderLayout.setVisibility(View.VISIBLE);
        rotateView.setVisibility(View.GONE);
        tabs.setVisibility(View.INVISIBLE);
        saveView.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);
        alphaTitle.setVisibility(View.VISIBLE);
        logo.setVisibility(View.INVISIBLE);
    }

    /**
     * The three parameters shadow fields of the same name. All other inputs are read from fields.
     * Layers are drawn bottom to top onto a fresh canvas, and the result becomes the image view's
     * bitmap.
     */
    private void applyEffects(Integer lightLeakIndex, Integer colorFilterIndex, Integer dateStampStyle) {
        // The previous preview is freed unless it is the scaled source itself.
        if (previewBitmap != null && scaledBitmap != previewBitmap) {
            previewBitmap.recycle();
        }
        Bitmap firstFilter = scaledBitmap;
        // The output always has the scaled bitmap's size, and all overlays draw into this canvas.
        previewBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(previewBitmap);
        float lightLeakLevel = lightLeakAlpha / 100F;
        float colorLevel = colorStrength / 100F;
        float dustLevel = grainAlpha / 100F;
        float filterLevel = filterAlpha / 100F;

        List<ColorMatrix> matrices = new ArrayList<ColorMatrix>();

        // Filter LUT is applied first
        if (filterIndex != null && filterIndex >= 0) {
            if (FilterHelper.lutFilters[filterIndex].getLutResource() != null) {           // Lut Data
                firstFilter =
                        FilterHelper.applyLutRenderScript(getContext(),
                                scaledBitmap,
                                FilterHelper.lutFilters[filterIndex].getLutResource(),
                                filterLevel);
            }
            if (FilterHelper.lutFilters[filterIndex].getColorMatrix() != null) {           // Color adjustment values
                matrices.add(FilterMatrices.fromColorValues(
                        FilterHelper.lutFilters[filterIndex].getColorMatrix(),
                        filterLevel));
            }
        }

        // Shadows and highlights are always added. Contrast, brightness and saturation are added
        // only while active.
        matrices.add(FilterMatrices.shadowsHighlights(Adjustment.Shadows.getValue(), Adjustment.Highlights.getValue()));

        if (Adjustment.Contrast.isActive()) {
            matrices.add(FilterMatrices.contrast(Adjustment.Contrast.getValue()));
        }
        if (Adjustment.Brightness.isActive()) {
            matrices.add(FilterMatrices.brightness(Adjustment.Brightness.getValue()));
        }
        if (Adjustment.Saturation.isActive()) {
            matrices.add(FilterMatrices.saturation(Adjustment.Saturation.getValue()));
        }

        // Category code of the selected light leak, or an empty string when none is selected. It
        // decides whether the aberration path may run.
        String lightLeakCode = lightLeakIndex >= 0 ? FilterHelper.lightLeaks[Math.max(lightLeakIndex, 0)].getCategory() : "";
        // The aberration helper receives the matrix list and draws the image itself. Otherwise the
        // matrices are folded into one color filter, with postConcat keeping list order, and the
        // image is drawn once.
        if (effectStrength != null && effectStrength > 0 && lightLeakCode != "BW") {
            FilterHelper.drawChromaticAberration(getContext(), firstFilter, canvas, effectStrength, matrices);
        } else {
            ColorMatrix finalColor = new ColorMatrix();
            for (ColorMatrix cm : matrices) {
                finalColor.postConcat(cm);
            }
            ColorMatrixColorFilter finalFilter = new ColorMatrixColorFilter(finalColor);
            Paint whiteBackLightScaledPaint = new Paint();
            whiteBackLightScaledPaint.setColorFilter(finalFilter);
            canvas.drawBitmap(firstFilter, 0, 0, whiteBackLightScaledPaint);
        }

        // Overlays follow in a fixed order, each drawn on top of the last: dust, noise, vignette,
        // light leak, color overlay and date stamp.
        if (grainIndex != null && grainIndex >= 0) {
            FilterHelper.drawDust(canvas, grainIndex, dustLevel, getContext(), grainRotation);
        }
        if (Adjustment.Noise.isActive()) {
            Log.i("Adjustment", "Grain " + Adjustment.Noise.getValue());
            FilterHelper.drawGrain(canvas, Adjustment.Noise.getValue(), getContext());
        }

        if (Adjustment.Vignette.isActive()) {
            Log.i("Adjustment", "Vignette " + Adjustment.Vignette.getValue());
            FilterHelper.drawVignette(canvas, Adjustment.Vignette.getValue(), getContext());
        }

        if (lightLeakIndex != null && lightLeakIndex >= 0) {
            FilterHelper.drawLightLeak(canvas, lightLeakIndex, lightLeakLevel, getContext(), lightLeakRotation);
        }
        if (colorFilterIndex != null && colorFilterIndex >= 0) {
            FilterHelper.drawColorOverlay(canvas, colorFilterIndex, colorLevel, getContext());
        }
        // Only styles above 0 draw, and the stamp is sized by the canvas dimensions and the 0.5 to
        // 1.5 scale factor.
        if (dateStampStyle != null && dateStampStyle > 0) {
            float scale = getDateStampScale();
            FilterHelper.drawDateStamp(getContext(),
                    canvas,
                    canvas.getWidth(),
                    canvas.getHeight(),
                    dateStampStyle,
                    dateRotation,
                    scale,
                    stampText,
                    stampFlag,
                    stampDate);
        }
        // Recycle the filtered bitmap unless it is the scaled bitmap itself
        if (firstFilter != null && firstFilter != scaledBitmap) {
            firstFilter.recycle();
        }
        imageView.setImageBitmap(previewBitmap);
    }

    /**
     * rotation and pictureId are unboxed into putInt and putLong, so passing null for either
     * throws a NullPointerException. Other arguments may be null.
     */
    public static BaseFragment newInstance(final String imageFileName, final Integer rotation, final String pictureFirstUrl, final String pictureFinalUrl, final String pictureThumbnailUrl, final Long pictureId, final Date pictureDate, final Date originalCreationDate) {
        ProcessingFragment processingFragment = new ProcessingFragment();
        final Bundle args = new Bundle();
        args.putString("KEY_PICTURE_URL", imageFileName);
        args.putInt("KEY_ROTATION_DEGREE", rotation);
        args.putString("KEY_PICTURE_FIRST_URL", pictureFirstUrl);
        args.putString("KEY_PICTURE_FINAL_URL", pictureFinalUrl);
        args.putString("KEY_PICTURE_THUMBNAIL_URL", pictureThumbnailUrl);
        args.putSerializable("KEY_PICTURE_DATE", pictureDate);
        args.putSerializable("KEY_ORIGINAL_CREATION_DATE", originalCreationDate);
        args.putLong("KEY_PICTURE_ID", pictureId);
        processingFragment.setArguments(args);
        return processingFragment;
    }

    @Override
    public void onClick(View v) {
        // Tab buttons hide every panel, then show their own list. The random button is shown only
        // on the light leak tab.
        switch (v.getId()) {
            case R.id.crop:
                startCrop();
                break;
            case R.id.cancel_alpha:
                cancelAdjust();
                break;
            case R.id.lightleak:
                hideAllPanels();
                randomButton.setVisibility(View.VISIBLE);
                lightLeakList.setVisibility(View.VISIBLE);
                break;
            case R.id.filters:
                hideAllPanels();
                randomButton.setVisibility(View.INVISIBLE);
                filterList.setVisibility(View.VISIBLE);
                break;
            case R.id.grain:
                hideAllPanels();
                grainList.setVisibility(View.VISIBLE);
                break;
            case R.id.color_filters:
                hideAllPanels();
                colorFilterList.setVisibility(View.VISIBLE);
                break;
            case R.id.random:
                Random rand = new Random();
                // Picks a light leak index from 1 to length minus 1; with 10 light leaks that is 1
                // to 9, so index 0 is never chosen. The adapter is told position index plus one.
                lightLeakIndex = rand.nextInt(FilterHelper.lightLeaks.length - 1) + 1;
                refreshPreview();
                lightLeakAdapter.setSelectedPosition(lightLeakIndex + 1);
                lightLeakList.scrollToPosition(lightLeakIndex + 1);
                break;
            case R.id.adjust:
                hideAllPanels();
                adjustList.setVisibility(View.VISIBLE);
                break;
            case R.id.bottom:
                refreshPreview();
                break;
            case R.id.done:
                // Commits the slider into the current tab's field, resets the slider to 50 and
                // restores the tab panel and top buttons.
                saveAdjustValue();
                indicatorSeekBar.setProgress(50);
                showTabPanel();
                sliderLayout.setVisibility(View.GONE);
                tabs.setVisibility(View.VISIBLE);
                saveView.setVisibility(View.VISIBLE);
                cancelView.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                alphaTitle.setVisibility(View.GONE);
                // On the adjust tab in color mode, done returns to the color list instead of the
                // adjustment list.
                if (currentAdjustment == null && tabs.getSelectionIndex() == 7) {
                    colorControls.setVisibility(View.VISIBLE);
                    adjustList.setVisibility(View.INVISIBLE);
                    colorFilterList.setVisibility(View.VISIBLE);
                    tabs.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.done_change:
                changeStateView.setVisibility(View.INVISIBLE);
                tabs.setVisibility(View.VISIBLE);
                dateStampView.setVisibility(View.VISIBLE);
                settingsView.setVisibility(View.GONE);
                saveView.setVisibility(View.VISIBLE);
                cancelView.setVisibility(View.VISIBLE);
                break;
            case R.id.done_color:
                hideAllPanels();
                tabs.setVisibility(View.VISIBLE);
                adjustList.setVisibility(View.VISIBLE);
                colorControls.setVisibility(View.INVISIBLE);
                break;
            case R.id.cancel_color:
                hideAllPanels();
                tabs.setVisibility(View.VISIBLE);
                adjustList.setVisibility(View.VISIBLE);
                colorControls.setVisibility(View.INVISIBLE);
                // Restores the index and strength snapshotted when the color panel opened, and
                // redraws only when something changed.
                if (colorFilterIndex != savedColorFilterIndex || colorStrength != savedColorStrength) {
                    colorFilterIndex = savedColorFilterIndex;
                    colorStrength = savedColorStrength;
                    refreshPreview();
                }
                break;
            case R.id.cancel_change:
                changeStateView.setVisibility(View.INVISIBLE);
                dateStampView.setVisibility(View.VISIBLE);
                tabs.setVisibility(View.VISIBLE);
                saveView.setVisibility(View.VISIBLE);
                settingsView.setVisibility(View.GONE);
                cancelView.setVisibility(View.VISIBLE);
                refreshPreview();
                break;
            case R.id.cancel:
                // When the negated-id entry is a separate record, it is deleted before leaving;
                // nothing is written for the current edit.
                if (editParams != originalParams) {
                    activity.repository.executeTransaction(new VoidCallback() {
                        @Override
                        public void onDone() {
                            originalParams.deleteRecord();
                        }
                    });
                }
                activity.onBackPressed();
                break;
            case R.id.save:
                // When the installer check fails, nothing is saved. edited is cleared so a later
                // back press skips the discard dialog, and the analytics event is sent at most
                // once.
                if (!isInstalledFromStore(getContext())) {
                    edited = false;
                    if (!lowMemoryWarned) {
                        Answers.getInstance().logCustom(
                                new CustomEvent("Low cat memory abort save")
                        );
                        lowMemoryWarned = true;
                    }
                    break;
                }
                // Snapshot of the original params for the background save
                saveParams = originalParams != null ? new CropSettings(originalParams) : null;
                // SaveTask renders and writes the file on a background thread and finishes on the
                // UI thread.
                new SaveTask().execute();
                break;
            case R.id.rotate:
                // Rotation applies only on the light leak tab (3) and the grain tab (6). Each
                // press adds 90 modulo 360, so 270 wraps to 0.
                if (tabs.getSelectionIndex() == 3)
                    lightLeakRotation = (lightLeakRotation + 90) % 360;
                if (tabs.getSelectionIndex() == 6)
                    grainRotation = (grainRotation + 90) % 360;
                refreshPreview();
                break;
            case R.id.date_stamp:
                hideAllPanels();
                dateStampView.setVisibility(View.VISIBLE);
                setSliderRange(false);
                break;
            case R.id.effecr_3d:
                // On the 3D tab the slider stays open beside the tabs, with no done or cancel
                // buttons. Releasing the thumb writes effectStrength through the seek listener.
                hideAllPanels();
                setSliderRange(false);
                indicatorSeekBar.setProgress(effectStrength);
                this.showSliderPanel();
                tabs.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.cancel_alpha).setVisibility(View.GONE);
                rootView.findViewById(R.id.done).setVisibility(View.GONE);
                alphaTitle.setVisibility(View.GONE);
                saveView.setVisibility(View.VISIBLE);
                cancelView.setVisibility(View.VISIBLE);
                break;
            case R.id.side:
                refreshPreview();
                break;
            case R.id.reset_default:
                resetAdjustment();
                break;
        }
    }

    private void resetAdjustment() {
        // Each tab's default is written back: filter and light leak to 100, color, date stamp and
        // grain to 50. The filter, light leak and grain maps are updated, but colorStrengthMap is
        // not. On tab 7 the active adjustment resets itself, or the slider alone returns to 50 in
        // color mode.
        switch (tabs.getSelectionIndex()) {
            case 1: // Filter
                filterAlpha = 100;
                indicatorSeekBar.setProgress(filterAlpha);
                filterAlphaMap.put(filterIndex, filterAlpha);
                randomButton.setVisibility(View.VISIBLE);
                break;
            case 2: // Color
                colorStrength = 50;
                indicatorSeekBar.setProgress(colorStrength);
                break;
            case 3: // LightLeak
                lightLeakAlpha = 100;
                indicatorSeekBar.setProgress(lightLeakAlpha);
                lightLeakAlphaMap.put(lightLeakIndex, lightLeakAlpha);
                randomButton.setVisibility(View.VISIBLE);
                break;
            case 4: // Date Stamp
                dateStampScale = 50;
                indicatorSeekBar.setProgress(dateStampScale);
                break;
            case 6: // Grain
                grainAlpha = 50;
                indicatorSeekBar.setProgress(grainAlpha);
                grainAlphaMap.put(grainIndex, grainAlpha);
                break;
            case 7: //Adjust
                if (currentAdjustment != null) {
                    currentAdjustment.reset();
                    indicatorSeekBar.setProgress(currentAdjustment.getSliderValue());
                } else {
                    indicatorSeekBar.setProgress(50);
                }
                break;
        }
        refreshPreview();
    }

    private void hideAllPanels() {
        // Hides every list and control panel and shows the logo. Callers then make their own panel
        // visible.
        randomButton.setVisibility(View.GONE);
        logo.setVisibility(View.VISIBLE);
        dateStampView.setVisibility(View.INVISIBLE);
        lightLeakList.setVisibility(View.INVISIBLE);
        colorFilterList.setVisibility(View.INVISIBLE);
        sliderLayout.setVisibility(View.INVISIBLE);
        grainList.setVisibility(View.INVISIBLE);
        alphaTitle.setVisibility(View.INVISIBLE);
        adjustList.setVisibility(View.INVISIBLE);
        colorControls.setVisibility(View.INVISIBLE);
        filterList.setVisibility(View.INVISIBLE);
    }

    private void startCrop() {
        // Remembers the open tab for restoreTabState. The temp path is the final URL with ".jpg"
        // replaced by "_temp.jpg", so "photo.jpg" becomes "photo_temp.jpg". It is handed to
        // PrepareFragment, and initViews reads it back when the view is rebuilt.
        savedTabIndex = tabs.getSelectionIndex();
        tempPath = getFinalUrl().replace(".jpg", "_temp.jpg");
        showFragment(PrepareFragment.newInstance(getPictureUrl(), tempPath, getThumbnailUrl(), getPictureId(), getPictureDate(), getOriginalCreationDate()), true);
    }

    private void cancelAdjust() {
        // Putting back the recorded progress and then calling saveAdjustValue returns the tab's
        // field to its value from before the slider opened.
        indicatorSeekBar.setProgress(savedSliderProgress);
        saveAdjustValue();
        showTabPanel();
        refreshPreview();
        sliderLayout.setVisibility(View.GONE);
        saveView.setVisibility(View.VISIBLE);
        settingsView.setVisibility(View.GONE);
        cancelView.setVisibility(View.VISIBLE);
        alphaTitle.setVisibility(View.GONE);
        settingsView.setVisibility(View.GONE);
        tabs.setVisibility(View.VISIBLE);
        logo.setVisibility(View.VISIBLE);

        switch (tabs.getSelectionIndex()) {
            case 1://Filter
                randomButton.setVisibility(View.VISIBLE);
                break;
            case 3://Lightleak
                lightLeakList.setVisibility(View.VISIBLE);
                break;
            case 4://DateStamp
                dateStampView.setVisibility(View.VISIBLE);
                break;
            case 5://3D
                // Cancel on the 3D tab sets effectStrength to 0 after the redraw above, so the
                // aberration is gone from the next render.
                effectStrength = 0;
                break;
            case 7://Adjust
                if (currentAdjustment == null) {
                    colorControls.setVisibility(View.VISIBLE);
                    adjustList.setVisibility(View.INVISIBLE);
                    colorFilterList.setVisibility(View.VISIBLE);
                    tabs.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    private void showTabPanel() {
        switch (tabs.getSelectionIndex()) {
            case 1://Filter
                filterList.setVisibility(View.VISIBLE);
                break;
            case 2://Color
                colorFilterList.setVisibility(View.VISIBLE);
                colorControls.setVisibility(View.VISIBLE);
                break;
            case 3://LightLeak
                lightLeakList.setVisibility(View.VISIBLE);
                break;
            case 4://Date Stamp
                dateStampView.setVisibility(View.VISIBLE);
                break;
            case 6://Grain
                grainList.setVisibility(View.VISIBLE);
                break;
            case 7://Adjustment
                adjustList.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void saveAdjustValue() {
        // The progress is copied into the field owned by the selected tab. The filter, light leak
        // and grain maps are keyed by the current index, so reselecting that item later brings
        // back its value. Tab 7 writes to the active adjustment, or in color mode to colorStrength
        // and its map.
        switch (tabs.getSelectionIndex()) {
            case 1:
                filterAlpha = indicatorSeekBar.getProgress();
                filterAlphaMap.put(filterIndex, filterAlpha);
                randomButton.setVisibility(View.INVISIBLE);
                break;
            case 2:
                colorStrength = indicatorSeekBar.getProgress();
                break;
            case 3:
                lightLeakAlpha = indicatorSeekBar.getProgress();
                lightLeakAlphaMap.put(lightLeakIndex, lightLeakAlpha);
                randomButton.setVisibility(View.VISIBLE);
                break;
            case 4:
                //Date stamp
                dateStampScale = indicatorSeekBar.getProgress();
                break;
            case 6:
                grainAlpha = indicatorSeekBar.getProgress();
                grainAlphaMap.put(grainIndex, grainAlpha);
                break;
            case 7:
                if (currentAdjustment != null) {
                    currentAdjustment.setSliderValue(indicatorSeekBar.getProgress());
                } else {
                    colorStrength = indicatorSeekBar.getProgress();
                    colorStrengthMap.put(colorFilterIndex, colorStrength);
                }
                break;
        }
    }

    // Only installs from the Play Store or the feedback installer are accepted
    public static boolean isInstalledFromStore(Context context) {
        List list = new ArrayList<>(Arrays.asList(new String[]{"com.android.vending", "com.google.android.feedback"}));
        // A null installer name, as for a package not installed through an installer, yields
        // false.
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installerPackageName != null && list.contains(installerPackageName);
    }

    private void renderAndSave() {
        // Runs on SaveTask's background thread. It rebuilds the preview's layer stack from the
        // source image at full size instead of the scaled preview.
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),
                    getSourceUri());
            bitmap = FilterHelper.rotateBitmapJni(rotation, bitmap, false);
            // Crops with saveParams, the copy taken on the save click, rather than originalParams.
            bitmap = cropBitmap(bitmap, saveParams);
            Bitmap savedBitmap;
            // The longest side is capped at 4000 pixels when FilterHelper reports free memory,
            // otherwise at 2000.
            if (FilterHelper.hasFreeMemory()) {
                savedBitmap = FilterHelper.scaleBitmapDown(bitmap, 4000);
                Log.i(TAG, "Full Scale 4000px");
            } else {
                savedBitmap = FilterHelper.scaleBitmapDown(bitmap, 2000);
                Log.i(TAG, "Small Scale 2000px");
            }
            Bitmap drawBitmap = savedBitmap;

            // savedBitmap becomes a blank output canvas of the same size, while drawBitmap keeps
            // the scaled source to draw from.
            int h = savedBitmap.getHeight();
            savedBitmap = Bitmap.createBitmap(savedBitmap.getWidth(), h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(savedBitmap);

            float lightLeakLevel = lightLeakAlpha / 100F;
            float colorLevel = colorStrength / 100F;
            float dustLevel = grainAlpha / 100F;
            float filterLevel = filterAlpha / 100F;

            List<ColorMatrix> matrices = new ArrayList<ColorMatrix>();

            if (0 <= filterIndex) {
                // The LUT produces a new bitmap, so the unfiltered source is freed at once to
                // lower peak memory.
                if (FilterHelper.lutFilters[filterIndex].getLutResource() != null) {           // Lut Data
                    Bitmap filteredBitmap = FilterHelper.applyLutRenderScript(getContext(),
                            drawBitmap,
                            FilterHelper.lutFilters[filterIndex].getLutResource(),
                            filterLevel);
                    drawBitmap.recycle();
                    drawBitmap = filteredBitmap;
                }
                if (FilterHelper.lutFilters[filterIndex].getColorMatrix() != null) {           // Color adjustment values
                    matrices.add(FilterMatrices.fromColorValues(
                            FilterHelper.lutFilters[filterIndex].getColorMatrix(),
                            filterLevel));
                }
            }

            // The matrix chain, the aberration choice and the overlay order match applyEffects, so
            // the saved picture looks like the preview.
            matrices.add(FilterMatrices.shadowsHighlights(Adjustment.Shadows.getValue(), Adjustment.Highlights.getValue()));

            if (Adjustment.Contrast.isActive()) {
                matrices.add(FilterMatrices.contrast(Adjustment.Contrast.getValue()));
            }
            if (Adjustment.Brightness.isActive()) {
                matrices.add(FilterMatrices.brightness(Adjustment.Brightness.getValue()));
            }
            if (Adjustment.Saturation.isActive()) {
                matrices.add(FilterMatrices.saturation(Adjustment.Saturation.getValue()));
            }

            String lightLeakCode = lightLeakIndex >= 0 ? FilterHelper.lightLeaks[Math.max(lightLeakIndex, 0)].getCategory() : "";
            if (effectStrength != null && effectStrength > 0 && lightLeakCode != "BW") {
                FilterHelper.drawChromaticAberration(getContext(), drawBitmap, canvas, effectStrength, matrices);
            } else {
                ColorMatrix finalColor = new ColorMatrix();
                for (ColorMatrix cm : matrices) {
                    finalColor.postConcat(cm);
                }
                ColorMatrixColorFilter finalFilter = new ColorMatrixColorFilter(finalColor);
                Paint whiteBackLightScaledPaint = new Paint();
                whiteBackLightScaledPaint.setColorFilter(finalFilter);
                canvas.drawBitmap(drawBitmap, 0, 0, whiteBackLightScaledPaint);
                // Now done with filtered image
                if (savedBitmap != drawBitmap) {
                    drawBitmap.recycle();
                }
            }

            if (grainIndex != null && grainIndex >= 0) {
                FilterHelper.drawDust(canvas, grainIndex, dustLevel, getContext(), grainRotation);
            }
            if (Adjustment.Noise.isActive()) {
                Log.i("Adjustment", "Grain " + Adjustment.Noise.getValue());
                FilterHelper.drawGrain(canvas, Adjustment.Noise.getValue(), getContext());
            }

            if (Adjustment.Vignette.isActive()) {
                Log.i("Adjustment", "Vignette " + Adjustment.Vignette.getValue());
                FilterHelper.drawVignette(canvas, Adjustment.Vignette.getValue(), getContext());
            }

            if (lightLeakIndex != null && lightLeakIndex >= 0) {
                FilterHelper.drawLightLeak(canvas, lightLeakIndex, lightLeakLevel, getContext(), lightLeakRotation);
            }
            if (colorFilterIndex != null && colorFilterIndex >= 0) {
                FilterHelper.drawColorOverlay(canvas, colorFilterIndex, colorLevel, getContext());
            }
            if (dateStampStyle != null && dateStampStyle > 0) {
                float scale = getDateStampScale();
                FilterHelper.drawDateStamp(getContext(),
                        canvas,
                        canvas.getWidth(),
                        canvas.getHeight(),
                        dateStampStyle,
                        dateRotation,
                        scale,
                        stampText,
                        stampFlag,
                        stampDate);
            }

            // Without storage permission nothing is written and onPictureSaved is not called.
            // SaveTask still runs onSaveFinished afterwards. The request and toast run on the UI
            // thread.
            if (!activity.hasStoragePermission()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.requestStoragePermission();
                        Toast.makeText(getContext(), R.string.storage_permission_not_granted, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // The full image goes to the final URL. A 400-pixel copy is written only when a
                // thumbnail URL is set and non-empty.
                final File savedFile = PhotoUtils.saveBitmapToFile(getFinalUrl(), savedBitmap);
                if (getThumbnailUrl() != null && !getThumbnailUrl().equals("")) {
                    PhotoUtils.saveBitmapToFile(getThumbnailUrl(), FilterHelper.scaleBitmapDown(savedBitmap, 400));
                }

                // Copy the exif meta information of the original picture, if any
                if (exifInterface != null) {
                    try {
                        PhotoUtils.copyExifTags(exifInterface, savedFile);
                        PhotoUtils.writeSoftwareTag(savedFile, getContext(), null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // This background thread gets its own repository instance, which is closed right
                // after the edit date transaction.
                final PictureRepository repository = activity.repository.forDefaultRealm();
                repository.executeTransaction(new VoidCallback() {
                    @Override
                    public void onDone() {
                        repository.getPicture(getPictureId()).setEditDate(new Date());
                    }
                });
                repository.close();

                onPictureSaved();
            }
            // The output bitmap is freed once written, or once skipped when permission is missing.
            if (savedBitmap != null && !savedBitmap.isRecycled()) {
                savedBitmap.recycle();
            }
        } catch (IOException e) {
            // Sets saveFailed; onSaveFinished then shows an error toast and keeps the screen open.
            e.printStackTrace();
            saveFailed = true;
        }


    }

    private Bitmap cropBitmap(Bitmap bitmap, CropSettings params) {
        // The stored crop applies only when no temp file is in use and the params report a crop. A
        // temp file is read as it is.
        if (tempPath == null && params != null && params.isCropped()) {

            // The rectangle must fit inside the bitmap. For example, cropY 100 plus height 900
            // passes against a height of 1000, but plus 901 does not.
            if (params.getCropY() + params.getCropHeight() <= bitmap.getHeight() && params.getCropX() + params.getCropWidth() <= bitmap.getWidth()) {
                Bitmap croppedBitmap = Bitmap.createBitmap(
                        bitmap,
                        params.getCropX(),
                        params.getCropY(),
                        params.getCropWidth(),
                        params.getCropHeight()
                );
                // Bitmap.createBitmap may return the source itself, for example when the rectangle
                // covers the whole image, so the source is recycled only when a new bitmap came
                // back.
                if (bitmap != croppedBitmap && croppedBitmap != null) {
                    bitmap.recycle();
                    bitmap = croppedBitmap;
                }
            } else {
                // An out-of-range rectangle is logged to Crashlytics, and the uncropped bitmap is
                // returned.
                Crashlytics.logException(new Exception("y + height [" + params.getCropY() + "+" + params.getCropHeight() + "] must be <= bitmap.height() [" + bitmap.getHeight() + "]" +
                        "x + width [" + params.getCropX() + "+" + params.getCropWidth() + "] must be <= bitmap.width() [" + bitmap.getWidth() + "]"));
            }

        }
        return bitmap;
    }

    private Uri getSourceUri() {
        // With a picture path, a file URI is built from tempPath when set, otherwise from that
        // path. Without a path, the picture's content URI is used.
        return getPictureUrl() != null ? Uri.parse("file://" + (tempPath != null ? tempPath : getPictureUrl())) : getPictureUri();
    }

    private float getDateStampScale() {
        // Maps the 0 to 100 slider linearly onto 0.5 to 1.5. For example, 0 gives 0.5, 50 gives
        // 1.0 and 100 gives 1.5.
        float range = 1.5f - 0.5f;
        float extra = (range) * (dateStampScale / 100);
        return 0.5f + extra;
    }

    public Integer getRotationDegree() {
        // Bundle.getInt gives 0 when the key is missing. Null is returned only when the fragment
        // has no arguments.
        if (getArguments() != null) {
            return getArguments().getInt("KEY_ROTATION_DEGREE");
        }
        return null;
    }

    private void writeEditParams() {

        // With neither a light leak nor a filter chosen, both names are cleared and the stored
        // alphas are left as they were.
        if (lightLeakIndex < 0 && filterIndex < 0) {
            if (lightLeakIndex < 0) {
                editParams.setLightLeak("");
            }
            if (lightLeakIndex < 0) {
                editParams.setFilter("");
            }
        } else {
            String lightLeakId;
            if (lightLeakIndex < 0) {
                lightLeakId = "";
                editParams.setLightLeak(lightLeakId);
            } else {
                lightLeakId = FilterHelper.lightLeaks[lightLeakIndex].getName();
                editParams.setLightLeak(lightLeakId);
                editParams.setLightLeakAlpha(lightLeakAlpha);
            }
            String filterId;
            if (filterIndex < 0) {
                filterId = "";
                editParams.setFilter(filterId);
            } else {
                filterId = FilterHelper.lutFilters[filterIndex].getName();
                editParams.setFilter(filterId);
                editParams.setFilterAlpha(filterAlpha);
            }
            // Only when a light leak or filter is set is an analytics event sent with both names
            // and both alphas.
            Answers.getInstance().logCustom(new CustomEvent("Using Filter")
                    .putCustomAttribute("LightLeakId", lightLeakId)
                    .putCustomAttribute("LightleakAlpha", lightLeakAlpha)
                    .putCustomAttribute("FilterId", filterId)
                    .putCustomAttribute("FilterAlpha", filterAlpha));
        }

        // The remaining settings are written on every save, whatever their values.
        editParams.setColorFilter(colorFilterIndex);
        editParams.setColorStrength(colorStrength);
        if (grainIndex < 0) {
            editParams.setDust("");
        } else {
            editParams.setDust(FilterHelper.dustFilters[grainIndex].getName());
        }

        editParams.setDustAlpha(grainAlpha);
        editParams.setEffectStrength(effectStrength);
        editParams.setDateStampScale(dateStampScale);

        editParams.setDateRotation(dateRotation);
        editParams.setDateStampStyle(dateStampStyle);
        editParams.setStampDate(stampDate);
        // Slider values are truncated to int for storage.
        editParams.setBrightness(Integer.valueOf((int) Adjustment.Brightness.getSliderValue()));
        editParams.setContrast(Integer.valueOf((int) Adjustment.Contrast.getSliderValue()));
        editParams.setSaturation(Integer.valueOf((int) Adjustment.Saturation.getSliderValue()));
        editParams.setShadows(Integer.valueOf((int) Adjustment.Shadows.getSliderValue()));
        editParams.setHighlights(Integer.valueOf((int) Adjustment.Highlights.getSliderValue()));
        editParams.setNoise(Integer.valueOf((int) Adjustment.Noise.getSliderValue()));
        editParams.setVignette(Integer.valueOf((int) Adjustment.Vignette.getSliderValue()));
        // Links the earlier settings entry to the edit.
        editParams.setOriginalSettings(originalParams);

    }

    private void refreshPreview() {
        // Any redraw counts as an edit, which is why initViews clears edited after its first
        // render.
        edited = true;
        applyEffects(lightLeakIndex, colorFilterIndex, dateStampStyle);
    }

    private void setSliderRange(Boolean mid) {
        // true gives a centred range from -100 to 100, and false a range from 0 to 100. The middle
        // type flag follows the same value.
        if (mid) {
            indicatorSeekBar.setMin(-100f);
            indicatorSeekBar.setMax(100f);
        } else {
            indicatorSeekBar.setMin(0f);
            indicatorSeekBar.setMax(100f);
        }
        indicatorSeekBar.setMiddleType(mid);
    }

    private void recycleBitmaps() {
        // Expects all three load tasks to have filled their thumbnail lists. It frees every
        // thumbnail, the scaled source and the preview.
        Iterator<FilterPreviewItem> iterator = lightLeakThumbs.iterator();
        while (iterator.hasNext()) {
            FilterPreviewItem item = iterator.next();
            if (item.getBitmap() != null) {
                item.getBitmap().recycle();
            }
        }
        iterator = grainThumbs.iterator();
        while (iterator.hasNext()) {
            FilterPreviewItem item = iterator.next();
            if (item.getBitmap() != null) {
                item.getBitmap().recycle();
            }
        }
        iterator = filterThumbs.iterator();
        while (iterator.hasNext()) {
            FilterPreviewItem item = iterator.next();
            if (item.getBitmap() != null) {
                item.getBitmap().recycle();
            }
        }

        scaledBitmap.recycle();
        if (previewBitmap != null) {
            previewBitmap.recycle();
        }
    }

    @Override
    public boolean handleBackPressed() {
        // An open slider, outside the 3D tab, is cancelled and the back press is consumed. While
        // finishing, bitmaps are recycled and false lets the back press proceed. With edits, a
        // discard dialog is shown; confirming sets finishing and presses back again, which takes
        // the finishing branch. With no edits, false is returned.
        boolean handled = false;
        if (sliderLayout.getVisibility() == View.VISIBLE && tabs.getSelectionIndex() != 5) {
            cancelAdjust();
            handled = true;
        } else if (finishing) {
            recycleBitmaps();
        } else if (edited) {
            DialogHelper.showConfirmDialog(getContext(),
                    new VoidCallback() {
                        @Override
                        public void onDone() {
                            finishing = true;
                            activity.onBackPressed();
                        }
                    },
                    null,
                    R.string.discard,
                    R.string.cancel_message,
                    R.string.discard);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This screen is locked to portrait only while resumed; on pause the activity goes back to
        // full sensor rotation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        visibleToUser = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        visibleToUser = true;
        // A save that finished while paused exits here, after a 100 ms delay through a Handler on
        // the main looper.
        if (pendingExit) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.onBackPressed();
                }
            }, 100L);
        }
    }

    @Override
    public void onStart() {
        // Registers this fragment as the activity's state listener before the base class start
        // runs.
        activity.setStateListener(this);
        super.onStart();
    }

    /**
     * Builds the light leak thumbnails and adapter on the background thread, then attaches the
     * adapter and selects the stored light leak on the UI thread.
     */
    private class LightLeakLoadTask extends AsyncTask<Bitmap, String, FilterPreviewAdapter> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.processing));
        }

        @Override
        protected FilterPreviewAdapter doInBackground(Bitmap... bitmap) {
            return loadLightLeaks(bitmap);
        }

        @Override
        protected void onPostExecute(FilterPreviewAdapter adapter) {
            showLightLeakList(adapter);
        }

        protected FilterPreviewAdapter loadLightLeaks(Bitmap... bitmap) {
            // The thumbnails are built from the bitmap passed to execute, which FilterLoadTask
            // recycles later in the serial queue.
            lightLeakThumbs = FilterHelper.buildFilterPreviews(getContext(),
                    bitmap[0],
                    rotation,
                    FilterHelper.lightLeaks);
            lightLeakItems = new ArrayList<>();
            lightLeakMap = new HashMap<>();
            LightLeakItem item = new LightLeakItem("Normal", scaledBitmap);
            lightLeakItems.add(item);
            lightLeakMap.put("Normal", item);
            // Group the light leaks by category
            for (FilterItem filterItem : FilterHelper.lightLeaks) {
                if (lightLeakMap.containsKey(filterItem.getCategory())) {
                    lightLeakMap.get(filterItem.getCategory()).addPreview(new FilterPreviewItem(null, filterItem));
                } else {
                    item = new LightLeakItem(filterItem.getCategory(), filterItem.getThumbnail());
                    item.addPreview(new FilterPreviewItem(null, filterItem));
                    lightLeakItems.add(item);
                    lightLeakMap.put(item.getName(), item);
                }
            }

            lightLeakAdapter = new FilterPreviewAdapter(getContext(), lightLeakThumbs, new ItemCallback<String>() {
                @Override
                public void onItem(String item) {
                    setSliderRange(false);
                    // The item string is the adapter position, with "0" meaning none. Premium
                    // light leaks, looked up at position minus one, open the premium dialog for
                    // non-premium users and are not applied.
                    if (!item.equals("0")
                            && FilterHelper.lightLeaks[Integer.valueOf(item) - 1].isPremium()
                            && !AppSettings.isPremiumUser()) {
                        DialogHelper.showPremiumDialog(activity);

                    } else if (lightLeakIndex == Integer.valueOf(item) - 1) {
                        if (lightLeakIndex != -1) {
                            randomButton.setVisibility(View.GONE);
                            lightLeakList.setVisibility(View.INVISIBLE);
                            indicatorSeekBar.setProgress(lightLeakAlpha);
                            showSliderPanel();
                            alphaTitle.setText(FilterHelper.lightLeaks[lightLeakIndex].getName());
                            rotateView.setVisibility(View.VISIBLE);
                        } else if (indicatorSeekBar.getVisibility() == View.VISIBLE) {
                            indicatorSeekBar.setVisibility(View.GONE);
                            tabs.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A new light leak resets the rotation and takes its remembered alpha, or
                        // 100, then redraws.
                        lightLeakIndex = Integer.valueOf(item) - 1;
                        lightLeakRotation = 0;
                        if (lightLeakAlphaMap.get(lightLeakIndex) != null)
                            lightLeakAlpha = lightLeakAlphaMap.get(lightLeakIndex);
                        else
                            lightLeakAlpha = 100;
                        indicatorSeekBar.setProgress(lightLeakAlpha);
                        refreshPreview();
                    }
                }
            }, new PreviewRenderer() {
                @Override
                public Bitmap render(Context context, FilterPreviewItem item, Integer index, Bitmap bitmap) {
                    // Previews render from scaledBitmap, not from the bitmap handed in.
                    return FilterHelper.getLightLeakPreview(context, item, index, scaledBitmap);
                }
            });
            return lightLeakAdapter;
        }

        /**
         * Runs on the UI thread. Selection and scroll use index plus one to skip the "none" entry.
         */
        protected void showLightLeakList(FilterPreviewAdapter adapter) {
            lightLeakList.setAdapter(adapter);
            if (lightLeakIndex != -1) {
                adapter.setSelectedPosition(lightLeakIndex + 1);
                lightLeakList.scrollToPosition(lightLeakIndex + 1);
            }
            hideProgressDialog();
        }
    }

    /**
     * Builds the LUT filter thumbnails and adapter. It is the last queued task, and it frees the
     * shared input bitmap.
     */
    private class FilterLoadTask extends AsyncTask<Bitmap, String, FilterPreviewAdapter> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.processing));
        }

        @Override
        protected FilterPreviewAdapter doInBackground(Bitmap... bitmap) {
            return loadFilters(bitmap);
        }

        @Override
        protected void onPostExecute(FilterPreviewAdapter adapter) {
            showFilterList(adapter);
        }

        protected FilterPreviewAdapter loadFilters(Bitmap... bitmap) {
            filterThumbs = FilterHelper.buildFilterPreviews(getContext(),
                    bitmap[0],
                    rotation,
                    FilterHelper.lutFilters);
            // The shared input is recycled unless it is the preview source itself.
            if (bitmap[0] != scaledBitmap) {
                bitmap[0].recycle();
                bitmap[0] = null;
            }
            filterAdapter = new FilterPreviewAdapter(getContext(), filterThumbs, new ItemCallback<String>() {
                @Override
                public void onItem(String item) {
                    setSliderRange(false);
                    // Filters have no premium check. Tapping the current filter opens its alpha
                    // slider with the filter title, and a new filter takes its remembered alpha,
                    // or 100.
                    if (filterIndex == Integer.valueOf(item) - 1) {
                        if (filterIndex >= 0) {
                            indicatorSeekBar.setProgress(filterAlpha);
                            showSliderPanel();
                            filterList.setVisibility(View.INVISIBLE);
                            alphaTitle.setText(FilterHelper.lutFilters[filterIndex].getTitle());
                        } else if (indicatorSeekBar.getVisibility() == View.VISIBLE) {
                            indicatorSeekBar.setVisibility(View.GONE);
                            tabs.setVisibility(View.VISIBLE);
                        }
                    } else {
                        filterIndex = Integer.valueOf(item) - 1;
                        if (filterAlphaMap.get(filterIndex) != null)
                            filterAlpha = filterAlphaMap.get(filterIndex);
                        else
                            filterAlpha = 100;
                        indicatorSeekBar.setProgress(filterAlpha);
                        refreshPreview();
                    }
                }
            }, new PreviewRenderer() {

                @Override
                public Bitmap render(Context context, FilterPreviewItem item, Integer index, Bitmap bitmap) {
                    return FilterHelper.applyFilterToBitmap(context, item, index, bitmap);
                }
            });
            return filterAdapter;
        }

        /**
         * Runs on the UI thread and selects and scrolls to the stored filter at index plus one.
         */
        protected void showFilterList(FilterPreviewAdapter adapter) {
            filterList.setAdapter(adapter);
            if (filterIndex != -1) {
                adapter.setSelectedPosition(filterIndex + 1);
                filterList.scrollToPosition(filterIndex + 1);
            }
            hideProgressDialog();
        }
    }

    /**
     * Builds the dust thumbnails and adapter in the same way as the light leak task, with a
     * premium check.
     */
    private class GrainLoadTask extends AsyncTask<Bitmap, String, FilterPreviewAdapter> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.processing));
        }

        @Override
        protected FilterPreviewAdapter doInBackground(Bitmap... bitmap) {
            return loadGrains(bitmap);
        }

        @Override
        protected void onPostExecute(FilterPreviewAdapter adapter) {
            showGrainList(adapter);
        }

        protected FilterPreviewAdapter loadGrains(Bitmap... bitmap) {
            grainThumbs = FilterHelper.buildFilterPreviews(getContext(),
                    bitmap[0],
                    rotation,
                    FilterHelper.dustFilters);
            grainAdapter = new FilterPreviewAdapter(getContext(), grainThumbs, new ItemCallback<String>() {
                @Override
                public void onItem(String item) {
                    setSliderRange(false);
                    // Premium dust is blocked for non-premium users. Reselecting opens the alpha
                    // slider and rotate button, and a new choice resets the rotation and takes its
                    // remembered alpha, or 50.
                    if (!item.equals("0")
                            && FilterHelper.dustFilters[Integer.valueOf(item) - 1].isPremium()
                            && !AppSettings.isPremiumUser()) {
                        DialogHelper.showPremiumDialog(activity);

                    } else if (grainIndex == Integer.valueOf(item) - 1) {
                        if (grainIndex != -1) {
                            indicatorSeekBar.setProgress(grainAlpha);
                            showSliderPanel();
                            grainList.setVisibility(View.INVISIBLE);
                            rotateView.setVisibility(View.VISIBLE);
                            alphaTitle.setText(R.string.filter_dust);
                        } else if (indicatorSeekBar.getVisibility() == View.VISIBLE) {
                            indicatorSeekBar.setVisibility(View.GONE);
                            tabs.setVisibility(View.VISIBLE);
                        }
                    } else {
                        grainIndex = Integer.valueOf(item) - 1;
                        grainRotation = 0;
                        if (grainAlphaMap.get(grainIndex) != null)
                            grainAlpha = grainAlphaMap.get(grainIndex);
                        else
                            grainAlpha = 50;
                        indicatorSeekBar.setProgress(grainAlpha);
                        refreshPreview();
                    }
                }
            }, new PreviewRenderer() {
                @Override
                public Bitmap render(Context context, FilterPreviewItem item, Integer index, Bitmap bitmap) {
                    return FilterHelper.applyDust(context, item, index, bitmap);
                }
            });
            return grainAdapter;
        }

        protected void showGrainList(FilterPreviewAdapter adapter) {
            grainList.setAdapter(adapter);
            if (grainIndex != -1) {
                // Selects the stored grain at index plus one, but does not scroll to it.
                adapter.setSelectedPosition(grainIndex + 1);
            }
            hideProgressDialog();
        }
    }

    /**
     * Runs renderAndSave on a background thread, then stores the settings and leaves the screen on
     * the UI thread.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.processing));
        }

        @Override
        protected void onPostExecute(Void object) {
            onSaveFinished(object);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return saveInBackground(params);
        }

        protected Void saveInBackground(Void... params) {
            // Asks for a garbage collection before allocating the full-size bitmaps.
            System.gc();
            renderAndSave();
            return null;
        }

        protected void onSaveFinished(Void params) {
            // Runs on the UI thread after renderAndSave, so it can read the saveFailed flag that
            // renderAndSave set.
            hideProgressDialog();
            // A source that could not be read stores nothing and keeps the screen open.
            if (saveFailed) {
                saveFailed = false;
                Toast.makeText(getContext(), R.string.picture_save_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // Drops Fresco's cached copy of the final file, so views showing it load the newly
            // written image.
            Fresco.getImagePipeline().evictFromCache(Uri.fromFile(new File(getFinalUrl())));

            // With no stored settings, a new entry is created, written and saved before the
            // original entry, if any, is deleted.
            if (editParams == null) {
                editParams = new CropSettings();
                editParams.setPictureId(getPictureId());
                writeEditParams();
                activity.repository.saveSettings(editParams);
                activity.repository.executeTransaction(new VoidCallback() {
                    @Override
                    public void onDone() {
                        if (originalParams != null) {
                            originalParams.deleteRecord();
                        }
                    }
                });
            } else {
                // Write edit params and delete the original params if they are a separate entry
                activity.repository.executeTransaction(new VoidCallback() {
                    @Override
                    public void onDone() {
                        writeEditParams();
                        if (originalParams != editParams) {
                            originalParams.deleteRecord();
                        }
                    }
                });
            }
            // finishing makes the following back press recycle the bitmaps. The crop temp file is
            // removed because its result is now in the saved picture.
            finishing = true;
            if (tempPath != null) {
                new File(tempPath).delete();
            }
            // Leaves right away when the fragment is visible. Otherwise onResume() performs the back
            // press later.
            if (visibleToUser) {
                activity.onBackPressed();
            } else {
                pendingExit = true;
            }
        }

    }

}
