package com.caltanex.muzammilhasballah;

import android.media.MediaPlayer;

/**
 * The media player of AudioService; it knows whether it is prepared and whether its source is a
 * live stream, which decides the commands it accepts.
 */
class AudioPlayer extends MediaPlayer
{
    /**
     * Set by AudioService.startPlayer, and false until then.
     */
    boolean prepared;
    final boolean live;

    AudioPlayer(boolean live)
    {
        super();
        this.live = live;
    }

    boolean supports(PlayerCommand command)
    {
        // SEEK_TO is the only command ever supported, and only on a prepared source that is not
        // live.
        return (command == PlayerCommand.SEEK_TO) && prepared && !live;
    }
}
