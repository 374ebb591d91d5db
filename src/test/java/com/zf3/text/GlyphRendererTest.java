/*
 * Renders single code points with GlyphRenderer at size 32 and inspects the Android bitmap it
 * exposes. One test checks the bitmap's format and size against the reported metrics and that some
 * pixels are drawn. The other checks that the font name picks the typeface regardless of case,
 * that monospace gives equal widths and that bold draws more pixels than an unknown name.
 */
package com.zf3.text;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GlyphRendererTest {
    private static GlyphRenderer render(String font, int codePoint) {
        GlyphRenderer renderer = new GlyphRenderer(font, 32);
        renderer.render(codePoint);
        return renderer;
    }

    /**
     * Counts pixels with nonzero alpha, which is the only channel an ALPHA_8 bitmap keeps.
     */
    private static int ink(GlyphRenderer renderer) {
        Bitmap bitmap = (Bitmap) renderer.bitmap();
        int lit = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                lit += Color.alpha(bitmap.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        return lit;
    }

    @Test
    public void rendersACodePointWithInk() {
        GlyphRenderer renderer = render("default", 'A');
        Bitmap bitmap = (Bitmap) renderer.bitmap();
        assertEquals(Bitmap.Config.ALPHA_8, bitmap.getConfig());
        // The bitmap is the truncated metric plus one pixel in each direction; for example, a
        // width of 17.6 gives 18 pixels.
        assertEquals((int) renderer.width() + 1, bitmap.getWidth());
        assertEquals((int) renderer.height() + 1, bitmap.getHeight());
        assertTrue(ink(renderer) > 100);
        // Ascent is positive and descent negative, so height equals ascent minus descent.
        assertTrue(renderer.ascent() > 20 && renderer.descent() < 0);
        assertEquals(renderer.height(), renderer.ascent() - renderer.descent(), 0.001f);
        assertTrue(renderer.lineHeight() >= renderer.height());
    }

    @Test
    public void fontNameChoosesTheTypeface() {
        assertEquals(render("monospace", 'W').width(), render("MonoSpace", 'i').width(), 0f);
        // An unknown name still gives a proportional face, so W and i differ in width, and that
        // face also differs from Serif.
        assertNotEquals(render("other", 'W').width(), render("other", 'i').width(), 0f);
        assertNotEquals(render("other", 'W').width(), render("Serif", 'W').width(), 0f);
        assertTrue(ink(render("BOLD", 'W')) > ink(render("other", 'W')));
    }
}
