/*
 * Shows a dialog where cover image URLs are typed, binding its views by hand and keeping the
 * download button disabled until the URL box holds text. onCreateView looks up each child view and
 * stores them in a CoverDownloadBinding on the fragment; onViewCreated then wires the text watcher
 * and both buttons through that binding, so it relies on onCreateView having succeeded first.
 */
package app.ui.listeners;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import databinding.CoverDownloadBinding;
import xyz.calvevia.android.CoverDownloadHost;
import xyz.calvevia.cturnip.R;

public final class CoverDownloadFragment extends DialogFragment
{
    public CoverDownloadBinding binding;
    public CoverDownloadHost host;

    public CoverDownloadFragment(CoverDownloadHost activity)
    {
        this.host = activity;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_download_covers, parent, false);
        // viewId always holds the ID being looked up, so when a lookup returns null the exception
        // below names that view.
        int viewId = R.id.buttonPanel;
        LinearLayout buttonPanel = (LinearLayout) util.ViewBinder.findChildViewById(rootView, R.id.buttonPanel);
        // Each required view is checked in turn; the first one missing stops the chain and falls
        // through to the throw.
        if (buttonPanel != null) {
            viewId = R.id.cancel;
            MaterialButton cancel = (MaterialButton) util.ViewBinder.findChildViewById(rootView, R.id.cancel);
            if (cancel != null) {
                viewId = R.id.download;
                MaterialButton download = (MaterialButton) util.ViewBinder.findChildViewById(rootView, R.id.download);
                if (download != null) {
                    viewId = R.id.panel;
                    LinearLayout panel = (LinearLayout) util.ViewBinder.findChildViewById(rootView, R.id.panel);
                    if (panel != null) {
                        viewId = R.id.title;
                        TextView title = (TextView) util.ViewBinder.findChildViewById(rootView, R.id.title);
                        if (title != null) {
                            viewId = R.id.url_list;
                            EditText urlList = (EditText) util.ViewBinder.findChildViewById(rootView, R.id.url_list);
                            if (urlList != null) {
                                // The root view must be a FrameLayout for this cast; all six child
                                // views are handed to the binding in this order.
                                this.binding = new CoverDownloadBinding((FrameLayout) rootView, buttonPanel, cancel, download, panel, title, urlList);
                                return rootView;
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a required view is missing; getResourceName turns the saved ID into
        // its resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(viewId)));
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        ((EditText)this.binding.urlList).addTextChangedListener(new TextWatcher()
        {
            @Override
            public final void afterTextChanged(Editable s)
            {
                // TextUtils.isEmpty only checks length, so text made of spaces still enables the
                // button, and clearing the box disables it again.
                CoverDownloadFragment.this.binding.downloadButton.setEnabled(!TextUtils.isEmpty(s.toString()));
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        // Starts disabled because the watcher fires only on later edits, not for the text present
        // when the view is created.
        this.binding.downloadButton.setEnabled(false);
        // Download and cancel clicks go to shared listener classes, in modes 4 and 2, with this
        // fragment as their owner.
        this.binding.downloadButton.setOnClickListener(new ActionClickListener(this, 4));
        this.binding.cancelButton.setOnClickListener(new GenericClickListener(this, 2));
    }
}
