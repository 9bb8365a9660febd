/*
 * Turns a touch on a view into press, repeat and release callbacks. Touch-down marks the view
 * pressed, calls onPress and schedules the repeat runnable after initialDelay. That runnable
 * reschedules itself every repeatInterval and calls onRepeat, until touch-up or cancel removes it,
 * clears the pressed state and calls onRelease.
 */
package xyz.calvevia.android;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public final class TouchRepeatListener implements View.OnTouchListener {
    /**
     * The no-argument Handler binds to the looper of the thread that builds this listener, so
     * repeats run on that thread.
     */
    public Handler handler = new Handler();
    public Runnable repeatRunnable;
    public View touchedView;
    /**
     * Not final, so a new value applies from the next press onward.
     */
    public int initialDelay = 1000; // Initial delay in milliseconds
    public final int repeatInterval = 100; // Interval for repeating callback in milliseconds

    public final PressListener pressListener;
    public final RepeatListener repeatListener;
    public final ReleaseListener releaseListener;

    public TouchRepeatListener(PressListener pressListener, RepeatListener repeatListener,
                               ReleaseListener releaseListener) {
        repeatRunnable = new Runnable() {
            @Override
            public void run() {
                // Rescheduling comes before the callback. Held for 1350 ms, onRepeat fires at
                // 1000, 1100, 1200 and 1300 ms.
                handler.postDelayed(this, repeatInterval);
                repeatListener.onRepeat();
            }
        };

        this.pressListener = pressListener;
        this.repeatListener = repeatListener;
        this.releaseListener = releaseListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // remove any lingering repeat callbacks
                handler.removeCallbacks(repeatRunnable);

                handler.postDelayed(repeatRunnable, initialDelay);
                // The view is remembered so that the release path can clear its pressed state and
                // know a press is active.
                touchedView = view;
                touchedView.setPressed(true);

                pressListener.onPress();

                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Stop repeating the callback and set the button as not pressed
                if (touchedView != null) {
                    handler.removeCallbacks(repeatRunnable);
                    touchedView.setPressed(false);

                    releaseListener.onRelease();

                    // Clearing it makes a second up or cancel with no new down skip onRelease.
                    touchedView = null;
                }
                return true;
        }

        // Other actions, such as moves, are not consumed.
        return false;
    }

    public interface PressListener {
        public void onPress();
    }

    public interface RepeatListener {
        public void onRepeat();
    }

    public interface ReleaseListener {
        public void onRelease();
    }
}
