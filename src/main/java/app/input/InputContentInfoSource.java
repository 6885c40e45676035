package app.input;

import android.content.ClipDescription;
import android.net.Uri;

/**
 * Content committed by an IME: a content URI, its description and an optional link.
 */
public interface InputContentInfoSource {
    Object getInfo();

    Uri getContentUri();

    void requestPermission();

    Uri getLinkUri();

    ClipDescription getDescription();
}
