package app.web.tasks;

import android.content.DialogInterface;

import com.ixtavan.tv.web.WebBridge;

// Repassa o clique do diálogo ao WebBridge.
public final class DialogClickListener implements DialogInterface.OnClickListener {


    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The dialog and the clicked button index are both passed through unchanged.
        WebBridge.dismissAlert(dialogInterface, i);
    }
}
