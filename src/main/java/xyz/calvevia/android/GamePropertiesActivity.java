package xyz.calvevia.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.y;

import app.ui.listeners.LocaleAwareActivity;

import xyz.calvevia.cturnip.R;

/** Activity for editing a game's properties. */
public class GamePropertiesActivity extends LocaleAwareActivity
{
	/**
	 * Stays null only when onCreate finishes early.
	 */
	public GameListEntry gameEntry;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Saved state is not restored; the settings fragment is created anew below.
		super.onCreate(null);

		// The activity closes without showing anything when the "path" extra is missing or empty,
		// or when no game list entry exists for it.
		String gameFilename = getIntent().getStringExtra("path");
		if (gameFilename == null || gameFilename.isEmpty())
		{
			finish();
			return;
		}

		gameEntry = NativeLibrary.getGameListEntry(gameFilename);
		if (gameEntry == null)
		{
			finish();
			return;
		}

		setContentView(R.layout.settings_activity);

		y fragmentManager = v();
		androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
		transaction.e(R.id.settings, new GamePropertiesFragment(gameEntry));
		transaction.g();

		e.a_2 ab = y();
		if (ab != null)
			ab.m(true);

		setTitle(gameEntry.getTitle());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
