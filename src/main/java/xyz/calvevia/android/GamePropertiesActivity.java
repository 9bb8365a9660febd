/*
 * Opens the properties screen for one game. The game path comes from the "path" intent extra, the
 * entry is looked up through NativeLibrary, and a GamePropertiesFragment for it fills
 * R.id.settings in the settings layout. A missing path or a failed lookup finishes the activity
 * before any layout is set. The action bar's up arrow behaves like Back.
 */
package xyz.calvevia.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import app.ui.listeners.LocaleAwareActivity;

import xyz.calvevia.cturnip.R;

/** Activity for editing a game's properties. */
public class GamePropertiesActivity extends LocaleAwareActivity
{
	/**
	 * Set only when onCreate succeeds; it stays null if the activity finished early.
	 */
	public GameListEntry gameEntry;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Saved state is not restored; the settings fragment is created anew below.
		super.onCreate(null);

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

		FragmentManager fragmentManager = getSupportFragmentManager();
		androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.settings, new GamePropertiesFragment(gameEntry));
		transaction.commit();

		androidx.appcompat.app.ActionBar ab = getSupportActionBar();
		if (ab != null)
			ab.setDisplayHomeAsUpEnabled(true);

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
