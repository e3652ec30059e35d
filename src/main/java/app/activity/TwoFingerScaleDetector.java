/*
 * Turns touch events into scale gestures of three kinds. A regular pinch is measured from how far
 * the pointers spread around their centroid. Two one-finger modes are anchored either at a
 * double-tap point (mode 1) or at the point where a stylus button was pressed (mode 2), and in
 * these the vertical distance from the anchor drives the scale. onTouchEvent must receive every
 * MotionEvent in order. It updates the span fields and calls the listener's begin, scale and end
 * methods, which can then read getScaleFactor. The mode, anchor and span fields are shared by
 * onTouchEvent, the double-tap listener and getScaleFactor.
 */
package app.activity;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TwoFingerScaleDetector {
    /**
     * Damps the anchored modes. A 20% change from initialSpan gives a factor of 1.1 or 0.9.
     */
    private static final float SCALE = 0.5f;
    private final ScaleListener listener;
    /**
     * 0 means a regular pinch, 1 is set by a double tap, and 2 by pressing the stylus primary
     * button. Any nonzero value is an anchored mode.
     */
    private int mode = 0;
    private boolean quickScaleEnabled;
    private boolean doubleTapEnabled;
    private boolean scrollingUp;
    private float anchorX;
    private float anchorY;
    private final Handler handler;
    private GestureDetector gestureDetector;
    private final Context context;

    public interface ScaleListener {
        boolean onScaleBegin(TwoFingerScaleDetector detector);
        boolean onScale(TwoFingerScaleDetector detector);
        void onScaleEnd(TwoFingerScaleDetector detector);
    }

    /**
     * Accepts every begin and ignores the end, so a subclass only has to implement onScale.
     */
    public static abstract class SimpleScaleListener implements ScaleListener {
        @Override
        public boolean onScaleBegin(TwoFingerScaleDetector detector) { return true; }

        @Override
        public void onScaleEnd(TwoFingerScaleDetector detector) {}
    }

    private float focusX;
    private float focusY;
    private boolean inProgress;
    private int minSpan;
    private int spanSlop;
    private float previousSpan;
    private float initialSpan;
    private float currentSpan;
    private long gestureStartTime;
    private float spanX;
    private float spanY;
    private float prevSpanX;
    private float prevSpanY;
    private long eventTime;

    public TwoFingerScaleDetector(Context context, ScaleListener listener) {
        this(context, listener, null);
    }

    private boolean isActive() {
        return this.mode != 0;
    }

    /**
     * In an anchored mode the factor is damped by SCALE, and its direction depends on which side
     * of the anchor the finger is on. With initialSpan 100 and currentSpan 120 below the anchor,
     * the unit is |1-1.2|*0.5=0.1, giving 1.1. Above the anchor the same numbers give 0.9. Moving
     * the finger down therefore enlarges and moving it up shrinks, on either side of the anchor. A
     * pinch returns the plain ratio, or 1 when initialSpan is not positive.
     */
    public float getScaleFactor() {
        if (this.isActive()) {
            boolean bEnlarged = (this.scrollingUp && this.currentSpan < this.initialSpan) || (!this.scrollingUp && this.currentSpan > this.initialSpan);
            float fScaleUnit = Math.abs(1.0F - (this.currentSpan / this.initialSpan)) * SCALE;
            return (this.initialSpan <= 0) ? 1 : (bEnlarged ? (1 + fScaleUnit) : (1 - fScaleUnit));
        }
        return this.initialSpan > 0.0F ? this.currentSpan / this.initialSpan : 1.0F;
    }

    public boolean onTouchEvent(MotionEvent event) {
        this.eventTime = event.getEventTime();
        int action = event.getActionMasked();
        if (doubleTapEnabled) {
            gestureDetector.onTouchEvent(event);
        }

        int count = event.getPointerCount();
        int stylusButtonDown = (event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0 ? 1 : 0;
        // In stylus mode, releasing the button ends the gesture as if the finger had lifted.
        boolean abort = this.mode == 2 && stylusButtonDown == 0;
        boolean pointerUp = (action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL) || abort;
        // A new touch or an ending one closes any running scale and returns to mode 0.
        if ((action == MotionEvent.ACTION_DOWN) || pointerUp) {
            if (this.inProgress) {
                this.listener.onScaleEnd(this);
                this.inProgress = false;
                this.previousSpan = 0.0F;
                this.mode = 0;
            } else if (this.isActive() && pointerUp) {
                this.inProgress = false;
                this.previousSpan = 0.0F;
                this.mode = 0;
            }
            // A lifting event is consumed without computing any span.
            if (pointerUp) {
                return true;
            }
        }
        // Pressing the stylus button while nothing is running enters mode 2, anchored at the press
        // point. previousSpan is zeroed, so the start threshold is measured from zero.
        if (!this.inProgress && quickScaleEnabled && !this.isActive() && !pointerUp && stylusButtonDown != 0) {
            this.anchorX = event.getX();
            this.anchorY = event.getY();
            this.mode = 2;
            this.previousSpan = 0.0F;
        }
        // Down, pointer down, pointer up and abort all change the pointer set, so the span
        // baselines are reset below.
        boolean pointersChanged = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_DOWN || abort;
        boolean liftingPointer = action == MotionEvent.ACTION_POINTER_UP;
        // On POINTER_UP the lifting pointer is still present in the event. Skipping its index and
        // dividing by count-1 averages only the remaining pointers. With three pointers and index
        // 1 lifting, the focus is the mean of pointers 0 and 2.
        int skipIndex = liftingPointer ? event.getActionIndex() : -1;
        float sumX = 0.0F;
        float sumY = 0.0F;
        int div = liftingPointer ? count - 1 : count;

        float devSumX, devSumY;
        float focusX, focusY;
        // Anchored modes use the anchor as the focus instead of the centroid.
        if (this.isActive()) {
            focusX = this.anchorX;
            focusY = this.anchorY;
            //anchorY: initial tap position
            this.scrollingUp = event.getY() < focusY;
            devSumX = devSumY = 0.0F;
        } else {
            for(int i = 0; i < count; ++i) {
                if (skipIndex != i) {
                    sumX += event.getX(i);
                    sumY += event.getY(i);
                }
            }
            focusX = sumX / div;
            focusY = sumY / div;
            devSumX = devSumY = 0.0F;
        }

        // The mean absolute distance from the focus on each axis is doubled to give a span. With
        // fingers at x 100 and 300, the focus is 200, devSumX is 200, devX is 100 and spanX is
        // 200. A pinch uses the hypotenuse of both spans. Anchored modes use only spanY.
        for(int i = 0; i < count; ++i) {
            if (skipIndex != i) {
                devSumX += Math.abs(event.getX(i) - focusX);
                devSumY += Math.abs(event.getY(i) - focusY);
            }
        }

        float devX = devSumX / div;
        float devY = devSumY / div;
        float spanX = devX * 2.0F;
        float spanY = devY * 2.0F;
        float span = this.isActive() ? spanY : (float)Math.hypot(spanX, spanY);
        boolean prevWasInProgress = this.inProgress;
        this.focusX = focusX;
        this.focusY = focusY;

        // A pinch whose span falls below minSpan, or whose pointer set changes, is ended here.
        if (!this.isActive() && this.inProgress && (span < this.minSpan || pointersChanged)) {
            this.listener.onScaleEnd(this);
            this.inProgress = false;
            this.previousSpan = span;
        }

        // Resets the baselines so the next factor starts at 1 after the pointer set changes.
        if (pointersChanged) {
            this.spanX = this.prevSpanX = spanX;
            this.spanY = this.prevSpanY = spanY;
            this.currentSpan = this.initialSpan = this.previousSpan = span;
        }

        // Anchored modes need only spanSlop because a single finger close to its anchor has a
        // small span. A pinch needs minSpan. Scaling begins once the span reaches that threshold
        // and either a scale was running before this event or the span has moved more than
        // spanSlop from previousSpan. If onScaleBegin returns false, no onScale calls follow.
        int spanThreshold = this.isActive() ? this.spanSlop : this.minSpan;
        if (!this.inProgress && span >= spanThreshold && (prevWasInProgress || Math.abs(span - this.previousSpan) > this.spanSlop)) {
            this.spanX = this.prevSpanX = spanX;
            this.spanY = this.prevSpanY = spanY;
            this.currentSpan = this.initialSpan = span;
            this.gestureStartTime = this.eventTime;
            this.inProgress = this.listener.onScaleBegin(this);
        }

        // On MOVE, an accepted step moves initialSpan to the current span. getScaleFactor
        // therefore reports the change since the last accepted move, not since the gesture began.
        if (action == MotionEvent.ACTION_MOVE) {
            this.spanX = spanX;
            this.spanY = spanY;
            this.currentSpan = span;
            // When onScale returns false, the baselines stay put, so the change keeps accumulating
            // until the listener accepts it. While no scale is running, the baselines advance on
            // every move.
            boolean updatePrev = !this.inProgress || this.listener.onScale(this);
            if (updatePrev) {
                this.prevSpanX = this.spanX;
                this.prevSpanY = this.spanY;
                this.initialSpan = this.currentSpan;
                this.gestureStartTime = this.eventTime;
            }
        }

        return true;
    }

    /**
     * Creates the gesture detector the first time it is enabled. Disabling it only stops events
     * from being fed to it. A double tap enters mode 1, anchored at the tap point, and a lift ends
     * that mode.
     */
    public void setDoubleTapEnabled(boolean enabled) {
        this.doubleTapEnabled = enabled;
        if (enabled && gestureDetector == null) {
            GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    anchorX = e.getX();
                    anchorY = e.getY();
                    mode = 1;
                    return true;
                }
            };
            gestureDetector = new GestureDetector(this.context, listener, this.handler);
        }
    }

    public void setQuickScaleEnabled(boolean enable ) {
        this.quickScaleEnabled = enable;
    }

    public TwoFingerScaleDetector(Context context, ScaleListener listener, Handler handler) {
        this.context = context;
        this.listener = listener;
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        // Sets spanSlop to twice the platform touch slop.
        this.spanSlop = 2 * viewConfiguration.getScaledTouchSlop();
        // A pinch needs a span of at least 27 mm, the platform's default minimum scaling span.
        this.minSpan = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 27, context.getResources().getDisplayMetrics());
        this.handler = handler;
        // Double-tap scaling is enabled for apps targeting above API 18, and stylus quick scale
        // for those targeting above API 22.
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        if (targetSdkVersion > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.setDoubleTapEnabled(true);
        }

        if (targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
            this.setQuickScaleEnabled(true);
        }
    }
}
