/*
 * Exercises the achievements settings tab: opening the login dialog, a sign-in that is refused,
 * and logging out. The tab is found through its tag in the settings pager. settle() moves the main
 * looper's clock so posted and delayed work runs between steps. The logged-in state is set up by
 * writing the username preference directly and then asking the page to refresh.
 */
package app.ui.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.SettingsActivity;
import xyz.calvevia.android.SettingsFragment;
import xyz.calvevia.cturnip.R;

/** The achievements tab: the login dialog, the refused sign-in, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAchievementsTest {
    static void settle() {
        // Moving the clock by 500 ms runs any delayed UI posts, not just those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void loginNeedsBothFieldsIsRefusedAndLogoutClearsTheAccount() {
        // Background work now runs inline on the calling thread, but its result is still posted to
        // the main looper, so the UI stays locked until settle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication(), false);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(7).select();
        settle();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        HotkeySettingsFragment page = (HotkeySettingsFragment) settings.getChildFragmentManager().findFragmentByTag("f7");
        Preference account = page.findPreference("__ACCOUNT__");
        assertEquals(activity.getString(R.string.achievements_not_logged_in), account.getSummary().toString());

        account.performClick();
        settle();
        HotkeySettingsFragment.LoginDialogFragment login =
                (HotkeySettingsFragment.LoginDialogFragment) page.getChildFragmentManager().findFragmentByTag("login");
        ((EditText) login.getView().findViewById(R.id.username)).setText("player");
        login.getView().findViewById(R.id.login).performClick();
        settle();
        TextView error = login.getView().findViewById(R.id.error);
        // With the password empty, login does nothing and shows no error.
        assertEquals("", error.getText().toString());

        ((EditText) login.getView().findViewById(R.id.password)).setText("secret");
        login.getView().findViewById(R.id.login).performClick();
        // While the sign-in runs, the fields and buttons take no input.
        assertFalse(login.getView().findViewById(R.id.password).isEnabled());
        settle();
        assertEquals(activity.getString(R.string.achievements_login_failed), error.getText().toString());
        // Once the refusal arrives, the controls take input again.
        assertTrue(login.getView().findViewById(R.id.login).isEnabled());

        login.getView().findViewById(R.id.cancel).performClick();
        settle();
        // Writing the username directly stands for a finished login, and refreshLoginState reads
        // it back into the summary.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("Achievements/Username", "player").commit();
        page.refreshLoginState();
        assertEquals(activity.getString(R.string.achievements_logged_in_as, "player"), account.getSummary().toString());
        account.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("Achievements/Username", null));
        assertEquals(activity.getString(R.string.achievements_not_logged_in), account.getSummary().toString());
    }
}
