/*
 * Holds one public AppDialog slot, which stays null until a caller assigns it; AppDialog adds
 * nothing to Dialog.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;

// Holds the lock screen's dialog
public class DialogHelper {
    public AppDialog dialog;

    public static class AppDialog extends Dialog {
        public AppDialog(Context context) {
            super(context);
        }
    }
}
