/*
 * Checks that the Glide instance built for the application decodes images as ARGB_8888, reading
 * Glide's private decodeFormat field through reflection.
 */
package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFromTheManifestDecodesAtFullColourDepth() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The format is held in a private field, so it is read through reflection.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
