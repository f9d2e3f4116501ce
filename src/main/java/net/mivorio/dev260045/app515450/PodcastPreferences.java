package net.mivorio.dev260045.app515450;

import android.content.Context;

/** The screens' player settings. There is only one way to play, so there is nothing to store. */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
