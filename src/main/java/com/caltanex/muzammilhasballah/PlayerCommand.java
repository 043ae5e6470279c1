package com.caltanex.muzammilhasballah;

/**
 * Commands a player may or may not accept in its current state.
 */
enum PlayerCommand
{
    /**
     * Only seeking is checked this way.
     */
    SEEK_TO
}
