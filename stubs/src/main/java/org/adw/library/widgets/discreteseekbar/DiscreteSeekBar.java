// Stand-in for the DiscreteSeekBar library (not served), kept under the names the app calls: a platform SeekBar with
// a minimum, and a label beside it that shows the value through the numeric transformer.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class DiscreteSeekBar extends LinearLayout {

    /** Listener of the bar: a drag's start, each change, and the drag's end. */
    public interface OnProgressChangeListener {
        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    /** How a value is shown: as a number from transform, or as text from transformToString. */
    public interface NumericTransformer {
        int transform(int value);

        boolean useStringTransform();

        String transformToString(int value);
    }

    private final SeekBar bar;
    private final TextView label;
    private int min;
    private int max = 100;
    private NumericTransformer transformer;
    private OnProgressChangeListener listener;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        bar = new SeekBar(context);
        label = new TextView(context);
        addView(bar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showValue();
                if (listener != null) listener.onProgressChanged(DiscreteSeekBar.this, getProgress(), fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStartTrackingTouch(DiscreteSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTrackingTouch(DiscreteSeekBar.this);
            }
        });
        showValue();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        this.transformer = transformer;
        showValue();
    }

    public void setMin(int min) {
        setRange(min, max);
    }

    public void setMax(int max) {
        setRange(min, max);
    }

    /** A new range is no change of value: the listener hears nothing of it. */
    private void setRange(int min, int max) {
        int value = getProgress();
        OnProgressChangeListener listener = this.listener;
        this.listener = null;
        this.min = min;
        this.max = max;
        bar.setMax(Math.max(0, max - min));
        setProgress(value);
        this.listener = listener;
    }

    public int getProgress() {
        return min + bar.getProgress();
    }

    /** The value, kept within min..max. */
    public void setProgress(int value) {
        bar.setProgress(Math.max(min, Math.min(max, value)) - min);
        showValue();
    }

    public void setScrubberColor(int color) {
        bar.setProgressTintList(ColorStateList.valueOf(color));
    }

    /** Colours the thumb, and the value's label. */
    public void setThumbColor(int thumbColor, int indicatorColor) {
        bar.setThumbTintList(ColorStateList.valueOf(thumbColor));
        label.setTextColor(indicatorColor);
    }

    private void showValue() {
        int value = getProgress();
        if (transformer == null) label.setText(String.valueOf(value));
        else label.setText(transformer.useStringTransform() ? transformer.transformToString(value) : String.valueOf(transformer.transform(value)));
    }
}
