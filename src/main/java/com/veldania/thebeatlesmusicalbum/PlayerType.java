package com.veldania.thebeatlesmusicalbum;

/**
 * How a podcast track is played by default: streamed, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
