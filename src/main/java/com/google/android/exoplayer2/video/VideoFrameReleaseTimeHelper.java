/*
 * Smooths video frame release times and can align them to display vsync. adjustReleaseTime keeps a
 * running sync: after six new frames it predicts each release from the average frame spacing, and
 * it falls back to raw times when prediction and wall clock disagree by more than 20 ms. With the
 * Context constructor, a shared VsyncSampler thread records a recent vsync time through
 * Choreographer. Each adjusted time is then snapped to the nearest vsync and moved earlier by 80%
 * of a period. Calls to enable and disable must pair, so the sampler's observer count stays
 * balanced.
 */
package com.google.android.exoplayer2.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Choreographer;
import android.view.Display;
import android.view.WindowManager;

@TargetApi(16)
public final class VideoFrameReleaseTimeHelper {
    /**
     * 20 ms; a larger gap between presentation-time spacing and wall-clock spacing forces a
     * resync.
     */
    private static final long MAX_ALLOWED_DRIFT_NS = 20000000;
    /**
     * Prediction starts only once this many new frames have been seen since the last sync.
     */
    private static final long MIN_FRAMES_FOR_ADJUSTMENT = 6;
    private long adjustedReleaseTimeNs;
    private long consecutiveFrames;
    private boolean isSynced;
    private long lastAdjustedReleaseTimeNs;
    private long lastUnadjustedReleaseTimeNs;
    private long previousFrameIndex;
    private long previousFrameTimeNs;
    private final long vsyncDurationNs;
    private final long vsyncOffsetNs;
    private final VsyncSampler vsyncSampler;
    private final boolean vsyncEnabled;

    public VideoFrameReleaseTimeHelper() {
        // Without display information, vsync snapping is off and times are only smoothed.
        this(-1.0, false);
    }

    public VideoFrameReleaseTimeHelper(Context context) {
        this(getDisplayRefreshRate(context), true);
    }

    private VideoFrameReleaseTimeHelper(double windowRefreshRate, boolean calculateVSyncOffset) {
        vsyncEnabled = calculateVSyncOffset;
        if (vsyncEnabled) {
            this.vsyncSampler = VsyncSampler.getInstance();
            // Example: 60 Hz gives 1e9/60 = 16,666,666 ns per vsync, and an offset of 80% of that,
            // 13,333,332 ns.
            this.vsyncDurationNs = (long) (1.0E9d / windowRefreshRate);
            this.vsyncOffsetNs = (this.vsyncDurationNs * 80) / 100;
            return;
        }
        vsyncSampler = null;
        vsyncDurationNs = -1;
        vsyncOffsetNs = -1;
    }

    private static float getDisplayRefreshRate(Context context) {
        // Reads the refresh rate of the default display through the window service.
        Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();

        return display.getRefreshRate();
    }

    /**
     * Returns whichever vsync grid point is closer. Example with a 16 ns period and a sampled
     * vsync at 0: time 37 gives count 2 and grid 32. Since 37 > 32 the neighbours are 32 and 48,
     * at distances 5 and 11, so 32 wins. Ties go to the earlier point.
     */
    private static long snapToVsync(long adjustedReleaseTimeNs, long sampledVsyncTimeNs, long vsyncDurationNs) {
        long vsyncCount = (adjustedReleaseTimeNs - sampledVsyncTimeNs) / vsyncDurationNs;
        long snappedTimeNs = sampledVsyncTimeNs + (vsyncDurationNs * vsyncCount);

        long snappedBeforeNs;
        long snappedAfterNs;

        if (adjustedReleaseTimeNs <= snappedTimeNs) {
            snappedBeforeNs = snappedTimeNs - vsyncDurationNs;
            snappedAfterNs = snappedTimeNs;
        }
        else {
            snappedBeforeNs = snappedTimeNs;
            snappedAfterNs = snappedTimeNs + vsyncDurationNs;
        }

        long snappedAfterDiff = snappedAfterNs - adjustedReleaseTimeNs;
        long snappedBeforeDiff = adjustedReleaseTimeNs - snappedBeforeNs;

        return snappedAfterDiff < snappedBeforeDiff ? snappedAfterNs : snappedBeforeNs;
    }

    public void enable() {
        // Clearing isSynced makes the next adjustReleaseTime call start a fresh sync.
        isSynced = false;
        if (vsyncEnabled) {
            vsyncSampler.register();
        }
    }

    public void disable() {
        if (vsyncEnabled) {
            vsyncSampler.unregister();
        }
    }

    /**
     * Takes the frame's presentation time in microseconds and its wall-clock release time in
     * nanoseconds. Returns a release time in nanoseconds, smoothed and possibly snapped.
     */
    public long adjustReleaseTime(long framePresentationTimeUs, long unadjustedReleaseTimeNs) {
        long framePresentationTimeNs = framePresentationTimeUs * 1000;
        long adjustedFrameTimeNs = framePresentationTimeNs;
        long adjustedReleaseTimeNs = unadjustedReleaseTimeNs;
        if (isSynced) {
            // A repeated presentation time doesn't advance the frame count or the last adjusted
            // time.
            if (framePresentationTimeUs != this.previousFrameIndex) {
                this.consecutiveFrames++;
                this.lastAdjustedReleaseTimeNs = this.adjustedReleaseTimeNs;
            }
            if (this.consecutiveFrames >= MIN_FRAMES_FOR_ADJUSTMENT) {
                // Example: the sync frame was at 0 and the sixth new frame is at 200,000,000 ns,
                // so the average spacing is 33,333,333 ns. The prediction is the last adjusted
                // time plus that.
                long averageFrameDurationNs = (framePresentationTimeNs - this.previousFrameTimeNs) / this.consecutiveFrames;
                adjustedFrameTimeNs = this.lastAdjustedReleaseTimeNs + averageFrameDurationNs;
                if (isDriftLarge(adjustedFrameTimeNs, unadjustedReleaseTimeNs)) {
                    adjustedFrameTimeNs = framePresentationTimeNs;
                    adjustedReleaseTimeNs = unadjustedReleaseTimeNs;
                    isSynced = false;
                } else {
                    // The wall-clock time of the sync frame, plus how far the predicted frame time
                    // lies past the sync frame.
                    adjustedReleaseTimeNs = this.lastUnadjustedReleaseTimeNs + (adjustedFrameTimeNs - this.previousFrameTimeNs);
                }
            } else if (isDriftLarge(framePresentationTimeNs, unadjustedReleaseTimeNs)) {
                isSynced = false;
            }
        }
        // At a resync this frame becomes the base for both spacings and the counter restarts.
        if (!isSynced) {
            this.previousFrameTimeNs = framePresentationTimeNs;
            this.lastUnadjustedReleaseTimeNs = unadjustedReleaseTimeNs;
            this.consecutiveFrames = 0;
            this.isSynced = true;
            onReset();
        }
        this.previousFrameIndex = framePresentationTimeUs;
        this.adjustedReleaseTimeNs = adjustedFrameTimeNs;

        // Snapping waits until the sampler has recorded a vsync; 0 means no sample yet or the
        // sampler has stopped.
        if (vsyncSampler != null && vsyncSampler.sampledVsyncTimeNs != 0) {
            long snappedReleaseTimeNs = snapToVsync(adjustedReleaseTimeNs,
                    vsyncSampler.sampledVsyncTimeNs, vsyncDurationNs);
            // Subtracting vsyncOffsetNs puts the release 80% of a period ahead of the chosen
            // vsync.
            adjustedReleaseTimeNs = snappedReleaseTimeNs - vsyncOffsetNs;
        }
        return adjustedReleaseTimeNs;
    }

    protected void onReset() {
    }

    /**
     * Compares the spacing since the sync frame in presentation time with the spacing in
     * wall-clock time.
     */
    private boolean isDriftLarge(long adjustedReleaseTimeNs, long unadjustedReleaseTimeNs) {
        long frameDiff = adjustedReleaseTimeNs - this.previousFrameTimeNs;
        long realTimeDiff = unadjustedReleaseTimeNs - this.lastUnadjustedReleaseTimeNs;
        return Math.abs(realTimeDiff - frameDiff) > MAX_ALLOWED_DRIFT_NS;
    }

    /**
     * One sampler per process. It owns a handler thread on which the Choreographer is created, so
     * its frame callbacks arrive on that thread.
     */
    private static final class VsyncSampler implements Handler.Callback, Choreographer.FrameCallback {
        public volatile long sampledVsyncTimeNs;
        private static final int CREATE_CHOREOGRAPHER = 0;
        private static final int ADD_OBSERVER = 1;
        private static final int REMOVE_OBSERVER = 2;
        private Choreographer choreographer;
        private int startCount;
        private final HandlerThread handlerThread;
        private final Handler handler;
        private static final VsyncSampler INSTANCE = new VsyncSampler();

        private VsyncSampler() {
            this.handlerThread = new HandlerThread("ChoreographerOwner:Handler");
            this.handlerThread.start();
            this.handler = new Handler(this.handlerThread.getLooper(), this);
            // Choreographer.getInstance is per thread and needs a Looper, so it is created by a
            // message handled on the handler thread.
            this.handler.sendEmptyMessage(CREATE_CHOREOGRAPHER);
        }

        public static VsyncSampler getInstance() {
            return INSTANCE;
        }

        private void initChoreographer() {
            choreographer = Choreographer.getInstance();
        }

        private void addFrameCallback() {
            // Reference count: only the first observer posts the frame callback, and only the last
            // removal stops it.
            startCount++;
            if (startCount == 1) {
                choreographer.postFrameCallback(this);
            }
        }

        private void removeFrameCallback() {
            startCount--;
            if (startCount == 0) {
                choreographer.removeFrameCallback(this);
                // Zero marks "no sample", which adjustReleaseTime checks before snapping.
                sampledVsyncTimeNs = 0;
            }
        }

        public void register() {
            // register and unregister only post messages, so counting and Choreographer calls all
            // run in order on the handler thread.
            handler.sendEmptyMessage(ADD_OBSERVER);
        }

        public void unregister() {
            handler.sendEmptyMessage(REMOVE_OBSERVER);
        }

        @Override
        public void doFrame(long vsyncTimeNs) {
            sampledVsyncTimeNs = vsyncTimeNs;
            // Resamples about every 500 ms instead of on every frame.
            choreographer.postFrameCallbackDelayed(this, 500L);
        }

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case CREATE_CHOREOGRAPHER:
                    initChoreographer();
                    return true;
                case ADD_OBSERVER:
                    addFrameCallback();
                    return true;
                case REMOVE_OBSERVER:
                    removeFrameCallback();
                    return true;
                default:
                    break;
            }

            return false;
        }
    }
}
