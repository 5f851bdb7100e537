/*
 * Defines the callbacks a video renderer reports through, plus EventDispatcher, which forwards
 * each event to a listener on a given Handler's thread. Each dispatch method captures its
 * arguments as final values in a Runnable and posts it. With no listener, every dispatch does
 * nothing. Renderer code can therefore call the dispatcher from its own thread while the listener
 * runs on the handler's thread.
 */
package com.google.android.exoplayer2.video;

import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.b.d_2;

public interface VideoRendererEventListener {
    void onVideoEnabled(d_2 counters);

    /**
     * Both values are in milliseconds: when the decoder finished initializing and how long that
     * took.
     */
    void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    void onVideoInputFormatChanged(Format format);

    void onDroppedFrames(int count, long elapsedMs);

    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    void onRenderedFirstFrame(Surface surface);

    void onVideoDisabled(d_2 counters);

    public static final class EventDispatcher  {
        public EventDispatcher(Handler handler, VideoRendererEventListener listener) {
            // The handler is kept only when a listener exists. The listener null check in each
            // dispatch method therefore also guards every use of the handler.
            this.handler = listener != null ? com.google.android.exoplayer2.i.a_2.a(handler) : null;
            this.listener = listener;
        }

        public void dispatchVideoEnabled(final d_2 decoderCounters) {
            if (listener != null) {
                handler.post(new Runnable() {
                    public void run() {
                        EventDispatcher.this.listener.onVideoEnabled(decoderCounters);
                    }
                });
            }
        }

        public void dispatchVideoDecoderInitialized(final String decoderName,
                                                    final long initializedTimestampMs, final long initializationDurationMs) {
            if (listener != null) {
                handler.post(new Runnable() {
                    public void run() {
                        EventDispatcher.this.listener.onVideoDecoderInitialized(decoderName,
                                initializedTimestampMs, initializationDurationMs);
                    }
                });
            }
        }

        public void dispatchInputFormatChanged(final Format format) {
            if (listener != null) {
                handler.post(new Runnable() {
                    public void run() {
                        EventDispatcher.this.listener.onVideoInputFormatChanged(format);
                    }
                });
            }
        }

        public void dispatchDroppedFrames(final int droppedFrameCount, final long elapsedMs) {
            if (listener != null) {
                handler.post(new Runnable() {
                    public void run() {
                        EventDispatcher.this.listener.onDroppedFrames(droppedFrameCount, elapsedMs);
                    }
                });
            }
        }

        public void dispatchVideoSizeChanged(final int width, final int height, final int
                unappliedRotationDegrees, final float pixelWidthHeightRatio) {
            if (listener != null) {
                handler.post(new Runnable() {
                    public void run() {
                        EventDispatcher.this.listener.onVideoSizeChanged(width, height,
                                unappliedRotationDegrees, pixelWidthHeightRatio);
                    }
                });
            }
        }

        public void dispatchRenderedFirstFrame(final Surface surface) {
            if (listener != null) {
                handler.post(new Runnable() {
                    public void run() {
                        EventDispatcher.this.listener.onRenderedFirstFrame(surface);
                    }
                });
            }
        }

        public void dispatchVideoDisabled(final d_2 decoderCounters) {
            if (listener != null) {
                handler.post(new Runnable() {
                    public void run() {
                        // decoderCounters.a() runs on the handler thread just before the listener
                        // receives the counters.
                        decoderCounters.a();
                        EventDispatcher.this.listener.onVideoDisabled(decoderCounters);
                    }
                });
            }
        }

        /**
         * Both fields are final and set once in the constructor.
         */
        private final Handler handler;
        private final VideoRendererEventListener listener;
    }
}
