package com.caltanex.muzammilhasballah;

/**
 * Whether the playback service holds the audio focus.
 */
enum FocusState
{
    NoFocus,
    Focused
}
