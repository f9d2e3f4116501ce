/*
 * Handles the outcome of a MetadataTask for one audio item: a result opens the track info view on
 * Radio131357, and some error codes record the given string as its last requested URL.
 */
package net.mivorio.dev260045.app515450;

import android.app.Dialog;

final class Radio131357$15 implements MetadataTask.ResultListener {
    final Radio131357 radio;
    final AudioItem item;

	Radio131357$15(Radio131357 radio, AudioItem audioItem){
        this.radio = radio;
        item = audioItem;
    }
	
    // Implements MetadataTask.ResultListener
    @Override
    public void onResult(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    /**
     * The String parameter item shadows the field; it is stored only for BUTTON_NEUTRAL or
     * BUTTON_POSITIVE.
     */
    @Override
    public void onError(String item, int dialog) {
        if ((dialog == Dialog.BUTTON_NEUTRAL) ||
            (dialog == Dialog.BUTTON_POSITIVE)) {
            radio.lastRequestedUrl = item;
        }
    }
}
