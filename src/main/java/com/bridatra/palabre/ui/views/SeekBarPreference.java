/*
 * Preference row holding a discrete seek bar whose integer value is persisted through the
 * Preference storage. onCreateView inflates the row and configures the bar from maxValue, minValue
 * and the transformer; onBindView pushes the title and stored value into it. While the user drags,
 * the change listener is asked about each value, and its last answer decides on release whether
 * the bar snaps back or the new value is stored.
 */
package com.bridatra.palabre.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.palabre.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SeekBarPreference extends Preference implements DiscreteSeekBar.OnProgressChangeListener {

    private DiscreteSeekBar seekBar;
    private TextView titleView;
    private TextView valueView;

    private int minValue;
    private int maxValue = 100;
    private int value;
    private CharSequence title;

    private int titleStyle = android.R.style.TextAppearance_Medium;
    private int valueStyle = android.R.style.TextAppearance_Small;

    private DiscreteSeekBar.NumericTransformer numericTransformer;
    private boolean changeRejected;

    public SeekBarPreference(Context context) {
        super(context);
    }

    public SeekBarPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SeekBarPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public void setValue(int value) {
        // Setting the same value again is ignored, so nothing is persisted or notified; a real
        // change persists, updates dependents (disabled at 0) and refreshes the row.
        if(this.value != value) {
            this.value = value;
            persistInt(this.value);
            notifyDependencyChange(shouldDisableDependents());
            notifyChanged();
            if (valueView != null) {
                valueView.setText(String.valueOf(value));
            }
        }
    }

    public void setNumericTransformer(DiscreteSeekBar.NumericTransformer numericTransformer) {
        this.numericTransformer = numericTransformer;
    }

    /**
     * Stores whether the change listener refuses the stored value. onStopTrackingTouch reads this
     * flag to either revert the bar or keep its progress.
     */
    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        changeRejected = !callChangeListener(value);
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        // Overwrites the flag on every progress step, so the listener's answer for the latest
        // value wins over the one given in onStartTrackingTouch.
        changeRejected = !callChangeListener(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        // Before onCreateView there is no bar; the stored max is applied when the view is created.
        if (seekBar != null) {
            seekBar.setMax(maxValue);
        }
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        // Rejected: the bar returns to the stored value and nothing is persisted. Accepted: the
        // bar's progress goes through setValue.
        if(changeRejected) {
            seekBar.setProgress(value);
        } else {
            setValue(seekBar.getProgress());
            getOnPreferenceChangeListener();
        }
    }

    public void setMinValue(int minValue) {
        // Only stored; it reaches the bar in onCreateView, so a call after the view exists does
        // not change that bar.
        this.minValue = minValue;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (titleView != null && title != null) {
            titleView.setText(title);
        }
        if (seekBar != null) {
            seekBar.setProgress(value);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The preference's context must be an Activity, since the cast throws otherwise.
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        View view = inflater.inflate(R.layout.seekbar_preference, parent, false);


        seekBar = (DiscreteSeekBar) view.findViewById(android.R.id.progress);
        seekBar.setOnProgressChangeListener(this);
        seekBar.setMax(maxValue);
        seekBar.setMin(minValue);
        seekBar.setNumericTransformer(numericTransformer);

        int color = getContext().getResources().getColor(R.color.teal);

        seekBar.setScrubberColor(color);
        seekBar.setThumbColor(color,color);

        titleView = (TextView) view.findViewById(android.R.id.title);

        return view;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
        // Reads the XML default as an int, falling back to the current value when the attribute is
        // absent.
        return ta.getInt(index, value);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restores the persisted value, using the current value when none is stored, or applies
        // the XML default; setValue then persists it only if it differs.
        setValue(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);

    }

    @Override
    public void setTitle(CharSequence title) {
        // titleView is assigned only in onCreateView, so it is updated only once the view exists;
        // onBindView sets it again when the row is bound anew.
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public boolean shouldDisableDependents() {
        // Zero counts as off, so dependent preferences are disabled while the value is 0.
        return value == 0 || super.shouldDisableDependents();
    }
}
