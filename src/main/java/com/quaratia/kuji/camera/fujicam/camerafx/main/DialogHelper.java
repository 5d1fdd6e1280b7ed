/*
 * Builds the app's AlertDialogs in code: confirmations, the developing settings, the premium
 * offer, the aspect ratio picker and the date stamp editor. The two settings dialogs place
 * labelled widgets in one vertical LinearLayout inside a ScrollView. The widgets are filled from
 * AppSettings or from the caller's values, and nothing is written until OK. Button listeners hand
 * off through run, which skips null callbacks, so callers may pass null for any outcome they
 * ignore. Dismissing a dialog with back or an outside tap runs no callback at all, not even the
 * cancel one.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.ValueCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.core.VoidCallback;

import java.util.Calendar;
import java.util.Date;

/**
 * The app's dialogs. A null callback does nothing.
 */
public class DialogHelper {

    public static void showDeleteDialog(Context context, VoidCallback ok, VoidCallback cancel) {
        showConfirmDialog(context, ok, cancel, R.string.dialog_delete_title, R.string.dialog_delete_message, R.string.dialog_delete_title);
    }

    public static void confirmSave(Context context, VoidCallback ok, VoidCallback cancel) {
        showConfirmDialog(context, ok, cancel, R.string.dialog_save_title, R.string.dialog_save_message, R.string.dialog_save_title);
    }

    /**
     * title, message and okText are string resource ids. The listeners run on the UI thread when a
     * button is pressed.
     */
    public static void showConfirmDialog(Context context, final VoidCallback ok, final VoidCallback cancel, int title, int message, int okText) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        run(ok);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        run(cancel);
                    }
                })
                .show();
    }

    /**
     * The settings the developing reads. OK writes them all and runs onSaved, Cancel runs
     * onCancel. The gallery passes (null, null, true, false); the two flags change nothing here.
     */
    public static void showSettings(Activity activity, final VoidCallback onSaved, final VoidCallback onCancel, boolean flag1, boolean flag2) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is in raw pixels, not dp.
        layout.setPadding(40, 20, 40, 0);

        // Film theme 0 (none) .. lutFilters.length
        String[] films = new String[FilterHelper.lutFilters.length + 1];
        // Position 0 is the no-film entry and position i is film number i. The spinner position is
        // therefore the theme value itself, and OK writes it back unchanged.
        films[0] = activity.getString(R.string.settings_film_none);
        for (int i = 1; i < films.length; i++) {
            films[i] = activity.getString(R.string.settings_film_number, i);
        }
        TextView filmLabel = new TextView(activity);
        filmLabel.setText(R.string.settings_film);
        layout.addView(filmLabel);
        final Spinner theme = new Spinner(activity);
        theme.setTag("theme");
        theme.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, films));
        // A stored theme outside the list is clamped for display. With 5 LUT filters the list has
        // 6 entries, so a stored 9 shows entry 5 and a negative value shows entry 0. Pressing OK
        // then saves the clamped position.
        theme.setSelection(Math.max(0, Math.min(AppSettings.getTheme(), films.length - 1)));
        layout.addView(theme);

        final CheckBox lightLeak = addCheckBox(layout, "light_leak", R.string.settings_light_leak, AppSettings.isLightLeakEnabled());
        final CheckBox aberration = addCheckBox(layout, "aberration", R.string.settings_aberration, AppSettings.isAberrationEnabled());
        final CheckBox dateStamp = addCheckBox(layout, "date_stamp", R.string.settings_date_stamp, AppSettings.isDateStampEnabled());
        // Checked only when the stored mode is exactly 2. On OK the box writes 2 or 1, so any
        // other stored mode becomes 1 once the settings are saved.
        final CheckBox kudakStamp = addCheckBox(layout, "date_stamp_mode", R.string.settings_kudak_stamp, AppSettings.getDateStampMode() == 2);
        final CheckBox rotationLocked = addCheckBox(layout, "stamp_rotation_locked", R.string.settings_stamp_rotation_locked, AppSettings.isStampRotationLocked());
        final CheckBox customDate = addCheckBox(layout, "custom_date", R.string.settings_custom_date, AppSettings.isCustomDateEnabled());
        final EditText customYear = addEditText(layout, "custom_year", R.string.settings_custom_year, String.valueOf(AppSettings.getCustomYear()));
        // Number input only limits the keyboard. parseYear still guards the text on OK.
        customYear.setInputType(InputType.TYPE_CLASS_NUMBER);
        String format = AppSettings.getDateFormatOverride();
        // A null override shows as an empty field, and OK saves an empty field back as null, so
        // "no override" survives a round trip.
        final EditText dateFormat = addEditText(layout, "date_format_override", R.string.settings_date_format, format != null ? format : "");
        final CheckBox highResolution = addCheckBox(layout, "high_resolution", R.string.settings_high_resolution, AppSettings.isHighResolution());
        final CheckBox smallImageMode = addCheckBox(layout, "small_image_mode", R.string.settings_small_image_mode, AppSettings.isSmallImageMode());

        ScrollView scrollView = new ScrollView(activity);
        // A ScrollView holds a single child, so every widget goes into the one LinearLayout, and
        // scrolling keeps the long list reachable on short screens.
        scrollView.addView(layout);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_title)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every setting is written from its widget whether it changed or not.
                        // onSaved runs only after all the writes, so it sees the new values.
                        AppSettings.setTheme(theme.getSelectedItemPosition());
                        AppSettings.setLightLeakEnabled(lightLeak.isChecked());
                        AppSettings.setAberrationEnabled(aberration.isChecked());
                        AppSettings.setDateStampEnabled(dateStamp.isChecked());
                        AppSettings.setDateStampMode(kudakStamp.isChecked() ? 2 : 1);
                        AppSettings.setStampRotationLocked(rotationLocked.isChecked());
                        AppSettings.setCustomDateEnabled(customDate.isChecked());
                        // Blank text, text that is not a number, or a number past the int range is
                        // stored as 0.
                        AppSettings.setCustomYear(parseYear(customYear.getText().toString()));
                        String order = dateFormat.getText().toString().trim();
                        AppSettings.setDateFormatOverride(order.isEmpty() ? null : order);
                        AppSettings.setHighResolution(highResolution.isChecked());
                        AppSettings.setSmallImageMode(smallImageMode.isChecked());
                        run(onSaved);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        run(onCancel);
                    }
                })
                .show();
    }

    /** The premium offer with the stored price. The billing service offers no purchase flow here. */
    public static void showUpgrade(Activity activity) {
        String message = activity.getString(R.string.upgrade_message);
        String price = AppSettings.getPremiumPrice();
        if (price != null) {
            // When a price is stored, it is added after a blank line; a null price leaves only the
            // message.
            message += "\n\n" + activity.getString(R.string.upgrade_price, price);
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.upgrade_title)
                .setMessage(message)
                .setNegativeButton(R.string.dialog_close, null)
                .show();
    }

    /** The same offer, from the premium features. */
    public static void showPremiumDialog(Activity activity) {
        showUpgrade(activity);
    }

    /** Single choice over FilterHelper.aspectRatios; choosing closes the dialog. */
    public static void showRatioDialog(Context context, int checked, final DialogInterface.OnClickListener listener) {
        // names keeps the order of FilterHelper.aspectRatios, so the which the listener receives
        // is an index into that array.
        String[] names = new String[FilterHelper.aspectRatios.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = context.getString(FilterHelper.aspectRatios[i].getName());
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_ratio_title)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener runs before the dismiss, and the dialog closes even without
                        // a listener. Cancel only closes and never calls the listener.
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The editor's date stamp settings: date order, custom date and the date printed (starting at
     * the stamp's date, else the original's date, else the picture's date, else today). OK hands
     * each value to its callback, then runs done.
     */
    public static void showDateStampSettings(Activity activity,
                                             String stampText, final ValueCallback<String> onText,
                                             Boolean stampFlag, final ValueCallback<Boolean> onFlag,
                                             Calendar stampDate, final ValueCallback<Calendar> onDate,
                                             final VoidCallback done,
                                             Date pictureDate, Date originalCreationDate) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 0);

        // A null stampText shows an empty field.
        final EditText text = addEditText(layout, "date_format_override", R.string.settings_date_format, stampText != null ? stampText : "");
        final CheckBox flag = addCheckBox(layout, "custom_date", R.string.settings_custom_date,
                stampFlag != null ? stampFlag : AppSettings.isCustomDateEnabled());

        Calendar start = Calendar.getInstance();
        if (stampDate != null) {
            // The caller's own Calendar is used here; it is only read, never changed.
            start = stampDate;
        } else if (originalCreationDate != null) {
            start.setTime(originalCreationDate);
        } else if (pictureDate != null) {
            start.setTime(pictureDate);
        }
        final DatePicker datePicker = new DatePicker(activity);
        datePicker.setTag("date");
        // Calendar and DatePicker both count months from 0, so the month passes straight through.
        // With no change listener, the picker is read only when OK is pressed.
        datePicker.init(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), null);
        layout.addView(datePicker);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(layout);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_date_stamp)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onText != null) {
                            String value = text.getText().toString().trim();
                            // Trimmed empty text is handed on as null, the same "no override" that
                            // showSettings stores.
                            onText.onValue(value.isEmpty() ? null : value);
                        }
                        if (onFlag != null) {
                            onFlag.onValue(flag.isChecked());
                        }
                        if (onDate != null) {
                            Calendar date = Calendar.getInstance();
                            // clear() zeroes the time fields, so the result is midnight of the
                            // picked day in the default time zone. For example, day 3 in month 4
                            // gives 3 May at 00:00:00.000.
                            date.clear();
                            date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                            onDate.onValue(date);
                        }
                        // done runs after every value callback. Cancel runs none of them and does
                        // not run done.
                        run(done);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Each helper call appends its widgets to the layout, so the order of the calls is the order
     * on screen.
     */
    private static CheckBox addCheckBox(LinearLayout layout, String tag, int label, boolean checked) {
        CheckBox checkBox = new CheckBox(layout.getContext());
        checkBox.setTag(tag);
        checkBox.setText(label);
        checkBox.setChecked(checked);
        layout.addView(checkBox);
        return checkBox;
    }

    /**
     * The label is a separate TextView added above the field, and single-line mode keeps Enter
     * from adding a newline to the value.
     */
    private static EditText addEditText(LinearLayout layout, String tag, int label, String value) {
        TextView labelView = new TextView(layout.getContext());
        labelView.setText(label);
        layout.addView(labelView);
        EditText editText = new EditText(layout.getContext());
        editText.setTag(tag);
        editText.setSingleLine(true);
        editText.setText(value);
        layout.addView(editText);
        return editText;
    }

    /**
     * Trims, then parses: "  42 " gives 42, while "", "4a2" or a value past the int range gives 0.
     */
    private static int parseYear(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void run(VoidCallback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }
}
