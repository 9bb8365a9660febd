/*
 * Takes one slot through its whole life on the save and load grids. It saves into empty slot 2,
 * reads it back on the load grid, refuses to load empty slot 3, and deletes slot 2 from its
 * long-press menu. The steps must stay in order because each acts on what the previous one left.
 * ShadowNativeLibrary.frames marks the saved content: it is 5000 when saving and reset to 0 before
 * loading, so a count of at least 5000 afterwards shows the state was restored.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static xyz.calvevia.android.EmulationTestGame.*;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import xyz.calvevia.cturnip.R;

/** Saving to a slot of the grid, loading it back, and deleting it from the slot's long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class EmulationSaveStateTest {
    @Test
    public void saveLoadAndDeleteASlot() throws Exception {
        final String path = install();
        final EmulationActivity activity = start(path, null).get();
        // Derived from the serial and CRC, the same path the grid writes slot 2 to.
        final File slot2 = NativeLibrary.getSaveStatePath(SERIAL, crc(path), 2).toFile();

        chooseFromGameMenu(activity, R.string.emulation_menu_save_state);
        // An empty slot shows save_slot_not_present in place of a timestamp.
        assertEquals(app().getString(R.string.save_slot_not_present), ((TextView) slotTile(activity, 2).findViewById(R.id.timestamp)).getText().toString());
        ShadowNativeLibrary.frames = 5000;
        slotTile(activity, 2).performClick();
        idle();
        assertTrue(slot2.isFile());
        assertFalse(NativeLibrary.isVMPaused());
        // A save closes the grid fragment and resumes the VM.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SaveStateGridFragment") == null);

        // The load grid shows the slot's date and screenshot; picking it restores the state.
        chooseFromGameMenu(activity, R.string.emulation_menu_load_state);
        final View tile = slotTile(activity, 2);
        assertNotEquals(app().getString(R.string.save_slot_not_present), ((TextView) tile.findViewById(R.id.timestamp)).getText().toString());
        final ImageView image = tile.findViewById(R.id.image);
        // The screenshot loads asynchronously, so the test polls until a 320-pixel-wide bitmap is
        // shown.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320);
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        ShadowNativeLibrary.frames = 0;
        tile.performClick();
        idle();
        assertTrue(ShadowNativeLibrary.frames >= 5000);
        assertFalse(NativeLibrary.isVMPaused());

        // An empty slot cannot be loaded: the grid stays.
        chooseFromGameMenu(activity, R.string.emulation_menu_load_state);
        // Tapping an empty slot does nothing, so the grid is still open for the long press below.
        slotTile(activity, 3).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SaveStateGridFragment"));

        // Long press on slot 2, Delete, Yes.
        assertTrue(slotTile(activity, 2).performLongClick());
        idle();
        // The long-press menu is the newest window: its background holds the item list.
        final List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(WindowManager.class))).getViews();
        // Walks from the newest window to its first child and then to that child's first child,
        // which must be a ListView; a different popup layout would break these casts.
        final ListView popup = (ListView) ((ViewGroup) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0)).getChildAt(0);
        // Item 1 of the long-press menu is Delete; a confirmation follows.
        popup.performItemClick(null, 1, 1);
        idle();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(slot2.exists());
        // The tile must go back to the empty-slot text once the file is gone.
        assertEquals(app().getString(R.string.save_slot_not_present), ((TextView) slotTile(activity, 2).findViewById(R.id.timestamp)).getText().toString());
    }
}
