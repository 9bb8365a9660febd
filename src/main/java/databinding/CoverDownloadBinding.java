package databinding;

import android.view.View;
import android.widget.FrameLayout;

/**
 * Views of layout fragment_download_covers.
 */
public final class CoverDownloadBinding {
    public final FrameLayout rootView;
    public final View buttonPanel;
    public final View cancelButton;
    public final View downloadButton;
    public final View panel;
    public final View title;
    public final View urlList;

    public CoverDownloadBinding(FrameLayout rootView, View buttonPanel, View cancelButton, View downloadButton,
                                View panel, View title, View urlList) {
        this.rootView = rootView;
        this.buttonPanel = buttonPanel;
        this.cancelButton = cancelButton;
        this.downloadButton = downloadButton;
        this.panel = panel;
        this.title = title;
        this.urlList = urlList;
    }
}
