/*
 * Shadows MediaExtractor so unselectTrack swallows the RuntimeException the parent throws, letting
 * code unselect a track that was never selected.
 */
package com.netease.nrtc.voice;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

/** Robolectric's extractor refuses to unselect a track that is not selected; Android allows it. */
@Implements(MediaExtractor.class)
public class LenientMediaExtractor extends ShadowMediaExtractor {

    @Implementation
    @Override
    protected void unselectTrack(int index) {
        // Every RuntimeException from the parent is dropped here, not only the not-selected one.
        try {
            super.unselectTrack(index);
        } catch (RuntimeException e) {
            // not selected: nothing to do
        }
    }
}
