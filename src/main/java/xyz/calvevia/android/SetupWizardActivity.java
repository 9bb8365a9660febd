/*
 * Runs a six-page ViewPager2 wizard whose pages come from WizardPagerAdapter: message pages at 0
 * and 5, with settings, BIOS, folder and preset fragments between. Swiping is off, so only the
 * back and next buttons move between pages, through their listeners. updateButtons reads the
 * current page and sets the buttons to match, so it has to run after every page change as well as
 * once in onCreate.
 */
package xyz.calvevia.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import app.ui.listeners.ActionClickListener;
import app.ui.listeners.DirectoryPickerFragment;
import app.ui.listeners.GenericClickListener;
import app.ui.listeners.LocaleAwareActivity;
import app.ui.listeners.StateSlotListener;
import xyz.calvevia.cturnip.R;

/**
 * First-run wizard: welcome, general settings, BIOS, game folder, settings preset, done (pages 0
 * to 5).
 */
public class SetupWizardActivity extends LocaleAwareActivity {
    public ViewPager2 viewPager;
    public Button backButton;
    public Button nextButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wizard);
        viewPager = findViewById(R.id.view_pager);
        // Pages change only through the buttons, so they always match the page.
        viewPager.setUserInputEnabled(false);
        viewPager.setAdapter(new WizardPagerAdapter(this));
        backButton = findViewById(R.id.back);
        nextButton = findViewById(R.id.next);
        // Back gets ActionClickListener with -1 and next gets GenericClickListener with 5; both
        // receive this activity, whose pager and buttons are public fields.
        backButton.setOnClickListener(new ActionClickListener(this, -1));
        nextButton.setOnClickListener(new GenericClickListener(this, 5));
        updateButtons();
    }

    public final void updateButtons() {
        int page = viewPager.getCurrentItem();
        // Back is disabled on page 0; on page 5, the last one, next reads as finish instead.
        backButton.setEnabled(page > 0);
        nextButton.setText(page == 5 ? R.string.setup_wizard_finish : R.string.setup_wizard_next);
    }

    public static final class WizardPagerAdapter extends FragmentStateAdapter {
        public WizardPagerAdapter(SetupWizardActivity activity) {
            super(activity);
        }

        @Override
        public final int getItemCount() {
            // Must stay in step with createFragment and with page 5 in updateButtons, the last
            // index for this count.
            return 6;
        }

        @Override
        public final Fragment createFragment(int position) {
            switch (position) {
                case 1:
                    return new SettingsFragment.PreferenceScreenFragment(R.xml.general_preferences);
                case 2:
                    return new SettingsFragment.BiosSettingsFragment();
                case 3:
                    return new DirectoryPickerFragment();
                case 4:
                    return new SettingsPage();
                // Position 0 and any position without a case land here; 0 gets the welcome text
                // and every other one the done text.
                default:
                    return MessagePage.newInstance(position == 0 ? R.string.setup_wizard_welcome : R.string.setup_wizard_done);
            }
        }
    }

    public static final class MessagePage extends Fragment {
        public static MessagePage newInstance(int textRes) {
            MessagePage page = new MessagePage();
            Bundle args = new Bundle();
            // The text id travels in the arguments bundle, which the fragment manager keeps, so a
            // re-created page still shows its text.
            args.putInt("text", textRes);
            page.setArguments(args);
            return page;
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_setup_wizard_page, container, false);
            ((TextView) view.findViewById(R.id.text)).setText(requireArguments().getInt("text"));
            return view;
        }
    }

    /**
     * The settings preset page: its text above the safe and unsafe radio rows.
     */
    public static final class SettingsPage extends Fragment {
        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Reuses the message page layout; its content container receives the preset radio
            // rows.
            View view = inflater.inflate(R.layout.fragment_setup_wizard_page, container, false);
            ((TextView) view.findViewById(R.id.text)).setText(R.string.setup_wizard_settings);
            // On re-creation the child fragment manager restores the preference fragment itself;
            // adding it again would stack a second copy.
            if (savedInstanceState == null) {
                getChildFragmentManager().beginTransaction().replace(R.id.content, new SettingsPreferenceFragment()).commit();
            }
            return view;
        }

        public static final class SettingsPreferenceFragment extends PreferenceFragmentCompat {
            /**
             * Holds the two radio rows in insertion order, safe first and unsafe second.
             */
            public ArrayList<RadioButtonPreference> radioPreferences = new ArrayList<>();

            @Override
            public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
                setPreferenceScreen(screen);
                // The main screen has already written the safe defaults before the wizard opened.
                addRadio(screen, R.string.setup_wizard_settings_safe, R.string.setup_wizard_settings_safe_summary, false);
                addRadio(screen, R.string.setup_wizard_settings_unsafe, R.string.setup_wizard_settings_unsafe_summary, true);
            }

            public final void addRadio(PreferenceScreen screen, int title, int summary, boolean unsafe) {
                RadioButtonPreference preference = new RadioButtonPreference(getContext(), null);
                preference.setTitle(title);
                preference.setSummary(summary);
                // Not persistent, so checking a row writes nothing to the shared preferences by
                // itself; the click listener receives this fragment and the unsafe flag.
                preference.setPersistent(false);
                // The safe row (unsafe false) starts checked and the unsafe row unchecked.
                preference.setChecked(!unsafe);
                preference.setOnPreferenceClickListener(new StateSlotListener(this, unsafe));
                screen.addPreference(preference);
                radioPreferences.add(preference);
            }
        }
    }
}
