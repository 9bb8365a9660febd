/*
 * Starts emulation from an entry in the save-state list. It takes the slot name as the serial,
 * parses the CRC from the save file's name, and asks the native library for a matching game path.
 * If a path comes back, it launches EmulationActivity with bootPath and saveStatePath extras and
 * request code 1. Each failure shows a toast and returns without launching anything.
 */
package app.ui.listeners;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.nio.file.Paths;
import java.util.Objects;
import java.util.regex.Matcher;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.SaveSlot;
import xyz.calvevia.android.SaveStateManagerActivity;
import xyz.calvevia.cturnip.R;

public final class SaveStateLoadClickListener implements View.OnClickListener {
    public final SaveStateManagerActivity.SaveStateAdapter host;
    public final SaveSlot entry;

    public SaveStateLoadClickListener(SaveStateManagerActivity.SaveStateAdapter host, SaveSlot entry) {
        this.host = host;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        SaveStateManagerActivity.SaveStateAdapter adapter = this.host;
        SaveSlot saveSlot = this.entry;
        Objects.requireNonNull(adapter);
        String slotName = saveSlot.getSlotName();
        int crc = 0;
        // The CRC is the second group of the save file name, in hex.
        Matcher matcher = SaveSlot.savePattern.matcher(Paths.get(saveSlot.path).getFileName().toString());
        if (matcher.matches()) {
            try {
                // parseUnsignedInt accepts hex values up to FFFFFFFF and wraps the larger ones to
                // negative ints, so "FFFFFFFF" gives -1 instead of throwing. Malformed hex leaves
                // crc at 0.
                crc = Integer.parseUnsignedInt(matcher.group(2), 16);
            } catch (NumberFormatException unused) {
            }
        }
        // A file name that does not match, or whose CRC group fails to parse, leaves crc at 0 and
        // is rejected here together with an empty slot name.
        if (TextUtils.isEmpty(slotName) || crc == 0) {
            Toast.makeText(adapter.activity, R.string.save_state_load_failed_to_parse_filename, Toast.LENGTH_LONG).show();
            return;
        }
        // A null or empty result means no known game matches this serial and CRC.
        String pathForSerialAndCRC = NativeLibrary.getPathForSerialAndCRC(slotName, crc);
        if (TextUtils.isEmpty(pathForSerialAndCRC)) {
            Toast.makeText(adapter.activity, R.string.save_state_load_failed_to_find_game, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(adapter.activity, EmulationActivity.class);
        intent.putExtra("bootPath", pathForSerialAndCRC);
        intent.putExtra("saveStatePath", saveSlot.path);
        adapter.activity.startActivityForResult(intent, 1);
    }
}
