package com.gardafen.members.sdk.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.utils.StyledStateDrawable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.resources.Dimens;
import app.resources.LayoutIds;
import app.typography.FieldRenderer;
import app.ui.FormFieldView;
import app.ui.PulseComponentStyle;

/**
 * A "formDateTimePicker" field: a tap asks for a date, then for a time of that day. The value is
 * the picked moment as "yyyy-MM-dd'T'HH:mm:ssZ" (the server's date-time format), null until one
 * is set; the view shows the title over a box, inside the form's margins as the other fields,
 * that holds the moment in the device's date and time formats (the placeholder until then).
 */
public class DateTimeFieldView extends LinearLayout implements FormFieldView {

    private static final String VALUE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final FormField field;
    private final Calendar calendar = Calendar.getInstance();
    private String value;
    /** Set once the user picked a moment here. */
    private boolean picked;
    /** The box showing the moment: the view a dropdown shows its chosen option in. */
    private final TextView valueView;

    public DateTimeFieldView(Context context, FormField field) {
        super(context);
        this.field = field;
        field.view = this;
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        FieldRenderer.ViewPlacer.applyPadding(context, field);
        addView(new TdFieldView.TitleView(context, field.title)); // a text field's title
        valueView = (TextView) inflate(context, LayoutIds.dropdownItem, null);
        valueView.setBackground(StyledStateDrawable.Companion.build(PulseComponentStyle.Companion.defaultStyle()));
        valueView.setHint(field.placeholder);
        addView(valueView);
        setOnClickListener(v -> pickDate());
    }

    /** A saved value is put back only while the user has not picked one here. */
    public boolean shouldPopulate() {
        return !picked;
    }

    private void pickDate() {
        new DatePickerDialog(getContext(), (picker, year, month, day) -> {
            calendar.set(year, month, day);
            pickTime();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime() {
        new TimePickerDialog(getContext(), (picker, hour, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            picked = true;
            value = new SimpleDateFormat(VALUE_FORMAT, Locale.US).format(calendar.getTime());
            refresh();
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(Dimens.fieldBottomMargin);
    }

    @Override
    public Object getFieldValue() {
        return value;
    }

    /** A string in the value format sets the moment; anything else clears it. */
    @Override
    public void setFieldValue(Object newValue) {
        value = null;
        if (newValue instanceof String) {
            try {
                calendar.setTime(new SimpleDateFormat(VALUE_FORMAT, Locale.US).parse((String) newValue));
                value = (String) newValue;
            } catch (ParseException e) {
                // not a moment: the field stays empty
            }
        }
        refresh();
    }

    @Override
    public void commit() {
    }

    @Override
    public void refresh() {
        valueView.setText(value == null ? "" : DateFormat.getDateFormat(getContext()).format(calendar.getTime())
                + " " + DateFormat.getTimeFormat(getContext()).format(calendar.getTime()));
    }
}
