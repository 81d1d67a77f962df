// Stands in for the indicator-seek-bar library: a SeekBar with a min..max range (no indicator bubble).
package com.warkiz.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.FrameLayout;
import android.widget.SeekBar;

public class IndicatorSeekBar extends FrameLayout {

    private final SeekBar seekBar;
    private final int min;

    private IndicatorSeekBar(Context context, int min) {
        super(context);
        this.min = min;
        seekBar = new SeekBar(context);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public int getProgress() {
        return seekBar.getProgress() + min;
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                SeekParams seekParams = new SeekParams();
                seekParams.progress = progress + min;
                listener.onSeeking(seekParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    public static class Builder {

        private final Context context;
        private int min, max = 100, progress, thumbColor, trackProgressColor;

        Builder(Context context) {
            this.context = context;
        }

        public Builder min(int min) {
            this.min = min;
            return this;
        }

        public Builder max(int max) {
            this.max = max;
            return this;
        }

        public Builder progress(int progress) {
            this.progress = progress;
            return this;
        }

        public Builder thumbColor(int color) {
            thumbColor = color;
            return this;
        }

        /** There is no indicator bubble here, so its colour is not used. */
        public Builder indicatorColor(int color) {
            return this;
        }

        public Builder trackProgressColor(int color) {
            trackProgressColor = color;
            return this;
        }

        public IndicatorSeekBar build() {
            IndicatorSeekBar bar = new IndicatorSeekBar(context, min);
            bar.seekBar.setMax(max - min);
            bar.seekBar.setProgress(progress - min);
            bar.seekBar.setThumbTintList(ColorStateList.valueOf(thumbColor));
            bar.seekBar.setProgressTintList(ColorStateList.valueOf(trackProgressColor));
            return bar;
        }
    }
}
