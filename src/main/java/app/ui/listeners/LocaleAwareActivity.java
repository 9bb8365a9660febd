/*
 * Applies the language in the UI/Language preference to every activity extending this class, by
 * wrapping the base context before it is attached. Static fields hold the first-seen system
 * locales and the current override, shared across all such activities. Because of that shared
 * state, switching the preference back to none restores the system default locale.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import androidx.preference.PreferenceManager;

import java.util.Locale;

import base.BaseActivity;

public class LocaleAwareActivity extends BaseActivity {
  public static LocaleList mSystemLocales = null;
  public static LocaleList mAppLocales = null;
  public static boolean mLocaleOverridden = false;

  @Override
  public final void attachBaseContext(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String selectedLanguage = prefs.getString("UI/Language", "none");

    Resources res = context.getResources();
    Configuration config = res.getConfiguration();

    // Recorded only on the first attach and kept for the life of the process.
    if (mSystemLocales == null) {
      mSystemLocales = config.getLocales();
    }

    if (selectedLanguage.equals("none")) {
      // The system locale is restored only after an earlier override, so with no preference and no
      // prior override nothing changes.
      if (mLocaleOverridden) {
        if (!mSystemLocales.isEmpty()) {
          Locale.setDefault(mSystemLocales.get(0));
        }

        mLocaleOverridden = false;
        mAppLocales = null;
      }
    } else {
      // The value must be in language-region form: en-US gives new Locale("en", "US"), while a
      // value without a hyphen yields one part and is ignored.
      String[] parts = selectedLanguage.split("-");
      if (parts.length >= 2) {
        Locale locale = new Locale(parts[0], parts[1]);

        // A new LocaleList is built and the default changed only when the language differs, so
        // repeated attaches reuse the shared list.
        if (mAppLocales == null || !mAppLocales.get(0).equals(locale)) {
          mAppLocales = new LocaleList(locale);
          Locale.setDefault(locale);
          mLocaleOverridden = true;
        }

        // The copy is changed, leaving the incoming context's own configuration untouched.
        config = new Configuration(config);
        config.setLocales(mAppLocales);

        // The wrapped context makes resources loaded by this activity use the chosen locale.
        context = context.createConfigurationContext(config);
      }
    }

    super.attachBaseContext(context);
  }
}
