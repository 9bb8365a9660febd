package databinding;

import android.widget.FrameLayout;

import xyz.calvevia.android.EmulationSurfaceView;

/** Views of activity_emulation. */
public final class EmulationBinding {
    public final FrameLayout rootView;
    public final FrameLayout rootLayout;
    public final EmulationSurfaceView surfaceView;

    public EmulationBinding(FrameLayout rootView, FrameLayout rootLayout, EmulationSurfaceView surfaceView) {
        this.rootView = rootView;
        this.rootLayout = rootLayout;
        this.surfaceView = surfaceView;
    }
}
