/*
 * Wraps an InputConnection so that IME content commits go to an InputDispatcher first, falling
 * back to the wrapped connection only when the dispatcher declines them; all other calls pass
 * straight through.
 */
package app.input;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.inputmethod.InputContentInfoCompat;

public final class ContentInputConnection extends InputConnectionWrapper {
    public final InputDispatcher listener;

    public ContentInputConnection(InputConnection inputConnection, InputDispatcher inputDispatcher) {
        // Passing false makes the wrapper non-mutable, so the wrapped connection stays the one
        // given here.
        super(inputConnection, false);
        this.listener = inputDispatcher;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int i, Bundle bundle) {
        InputContentInfoCompat contentInfoWrapper = null;
        // Only non-null info on API 25 or later is wrapped; otherwise the dispatcher receives
        // null.
        if (!(inputContentInfo == null || Build.VERSION.SDK_INT < 25)) {
            contentInfoWrapper = InputContentInfoCompat.wrap(inputContentInfo);
        }
        if (this.listener.onCommitContent(contentInfoWrapper, i, bundle)) {
            return true;
        }
        return super.commitContent(inputContentInfo, i, bundle);
    }
}
