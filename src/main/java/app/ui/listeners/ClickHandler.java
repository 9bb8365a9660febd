/*
 * Dialog button listener whose behaviour is fixed by an integer kind: most kinds just dismiss the
 * dialog, kinds 6 and 10 return without touching it, and kind 7 hands the dialog and button index
 * to NativeLibrary.dismissBiosWriteErrorDialog. Sixteen shared instances for kinds 0 to 15 are
 * built once at class load, so callers can pass them to dialog builders directly.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.NativeLibrary;

public final class ClickHandler implements DialogInterface.OnClickListener{
    /**
     * kind is the only field and it is final, so one instance can serve any number of dialogs.
     */
    public static final ClickHandler CLICK_0 = new ClickHandler(0);
    public static final ClickHandler CLICK_1 = new ClickHandler(1);
    public static final ClickHandler CLICK_2 = new ClickHandler(2);
    public static final ClickHandler CLICK_3 = new ClickHandler(3);
    public static final ClickHandler CLICK_4 = new ClickHandler(4);
    public static final ClickHandler CLICK_5 = new ClickHandler(5);
    public static final ClickHandler CLICK_6 = new ClickHandler(6);
    public static final ClickHandler CLICK_7 = new ClickHandler(7);
    public static final ClickHandler CLICK_8 = new ClickHandler(8);
    public static final ClickHandler CLICK_9 = new ClickHandler(9);
    public static final ClickHandler CLICK_10 = new ClickHandler(10);
    public static final ClickHandler CLICK_11 = new ClickHandler(11);
    public static final ClickHandler CLICK_12 = new ClickHandler(12);
    public static final ClickHandler CLICK_13 = new ClickHandler(13);
    public static final ClickHandler CLICK_14 = new ClickHandler(14);
    public static final ClickHandler CLICK_15 = new ClickHandler(15);
    public final int kind;

    public ClickHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The listed cases have no body and fall through to default, as do 15 and any kind not
        // listed, so all of them dismiss the dialog.
        switch(kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 13:
            case 14:
            default:
                dialog.dismiss();
                return;
            // The dialog stays open here because dismiss is never called.
            case 6:
                return;
            case 7:
                NativeLibrary.dismissBiosWriteErrorDialog(dialog, which);
                return;
            case 10:
                return;
            case 11:
                dialog.dismiss();
                return;
            case 12:
                dialog.dismiss();
                return;
        }
    }
}
