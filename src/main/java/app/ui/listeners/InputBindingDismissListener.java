/*
 * Refreshes the summary of an InputBindingPreference when one of its dialogs is dismissed.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.InputBindingPreference;

public final class InputBindingDismissListener implements DialogInterface.OnDismissListener {
	public final int kind;
	public final InputBindingPreference preference;

	public InputBindingDismissListener(InputBindingPreference inputBindingPreference, int kind) {
		this.kind = kind;
		this.preference = inputBindingPreference;
	}

	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
		// Every kind runs the same refresh, so kind does not change the outcome.
		switch (this.kind) {
			case 0:
				this.preference.refreshSummary();
				return;
			case 1:
				this.preference.refreshSummary();
				return;
			default:
				this.preference.refreshSummary();
				return;
		}
	}
}
