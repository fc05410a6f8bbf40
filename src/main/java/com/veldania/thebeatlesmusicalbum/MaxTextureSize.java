package com.veldania.thebeatlesmusicalbum;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, as MaxTextureSizeLinearLayout read it.
 */
public class MaxTextureSize {

    /**
     * Both are 0 until read.
     */
    public static int width;
    public static int height;
}
