/*
 * Adapts a platform InputContentInfo to the InputContentInfoSource interface by forwarding each
 * accessor and requestPermission to the held object.
 */
package app.input;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContentHolder implements InputContentInfoSource {
    public final InputContentInfo info;

    /**
     * Builds a new platform object from the content URI, its clip description and the second URI,
     * which getLinkUri later returns.
     */
    public InputContentHolder(Uri uri, ClipDescription clipDescription, Uri uri2) {
        this.info = new InputContentInfo(uri, clipDescription, uri2);
    }

    @Override
    public final Object getInfo() {
        return this.info;
    }

    @Override
    public final Uri getContentUri() {
        return this.info.getContentUri();
    }

    @Override
    public final void requestPermission() {
        this.info.requestPermission();
    }

    @Override
    public final Uri getLinkUri() {
        return this.info.getLinkUri();
    }

    @Override
    public final ClipDescription getDescription() {
        return this.info.getDescription();
    }

    /**
     * Adopts an existing platform object; anything other than an InputContentInfo fails the cast
     * with ClassCastException.
     */
    public InputContentHolder(Object obj) {
        this.info = (InputContentInfo) obj;
    }
}
