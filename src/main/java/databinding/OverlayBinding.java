package databinding;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Views of fragment_emulation_activity_overlay, the pause menu. */
public final class OverlayBinding {
    public final LinearLayout rootView;
    public final ImageButton closeButton;
    public final ImageButton controllerSettingsButton;
    public final ImageView coverImage;
    public final ImageButton gameInfoButton;
    public final ImageButton menuButton;
    public final ImageButton settingsButton;
    public final TextView subtitleView;
    public final TextView titleView;

    public OverlayBinding(LinearLayout rootView, ImageButton closeButton, ImageButton controllerSettingsButton,
            ImageView coverImage, ImageButton gameInfoButton, ImageButton menuButton, ImageButton settingsButton,
            TextView subtitleView, TextView titleView) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.controllerSettingsButton = controllerSettingsButton;
        this.coverImage = coverImage;
        this.gameInfoButton = gameInfoButton;
        this.menuButton = menuButton;
        this.settingsButton = settingsButton;
        this.subtitleView = subtitleView;
        this.titleView = titleView;
    }
}
