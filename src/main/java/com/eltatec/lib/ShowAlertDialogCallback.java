/*
 * Callback that Utils.showAlertDialog calls after its button dismisses the dialog.
 */
package com.eltatec.lib;

public interface ShowAlertDialogCallback {
    void onDismiss();
}
