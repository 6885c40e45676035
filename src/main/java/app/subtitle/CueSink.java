/*
 * A callback for whatever consumes Media3 subtitle cues along with their timing.
 */
package app.subtitle;

import androidx.media3.extractor.text.CuesWithTiming;

/**
 * Receives subtitle cues.
 */
public interface CueSink {
    void onCues(CuesWithTiming cuesWithTiming);
}
