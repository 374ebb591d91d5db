/*
 * Draws single code points into 8-bit alpha bitmaps with a Paint that is set up once from a font
 * name and a pixel size. render must run before width, height and bitmap, which return the results
 * of the last render. The vertical metrics come from the font alone and don't depend on render.
 * Glyphs are drawn in white, so the ALPHA_8 bitmap keeps only their coverage.
 */
package com.zf3.text;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

public class GlyphRenderer
{
    private Canvas canvas;
    private Paint paint;
    private Bitmap glyphBitmap;
    /**
     * Filled once in the constructor; top is negative above the baseline and bottom positive below
     * it.
     */
    private Paint.FontMetrics fontMetrics;
    private float measuredWidth;
    private float measuredHeight;

    public GlyphRenderer(String fontName, int glyphSize)
    {
        Typeface typeface;

        if (fontName.equalsIgnoreCase("bold"))
        {
            typeface = Typeface.DEFAULT_BOLD;
        }
        else if (fontName.equalsIgnoreCase("monospace"))
        {
            typeface = Typeface.MONOSPACE;
        }
        else if (fontName.equalsIgnoreCase("serif"))
        {
            typeface = Typeface.SERIF;
        }
        else if (fontName.equalsIgnoreCase("sans_serif"))
        {
            typeface = Typeface.SANS_SERIF;
        }
        else // any other name
        {
            typeface = Typeface.DEFAULT;
        }

        canvas = new Canvas();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Style.FILL);
        paint.setTextSize(glyphSize);
        paint.setTypeface(typeface);
        paint.setSubpixelText(true);

        fontMetrics = new Paint.FontMetrics();
        paint.getFontMetrics(fontMetrics);
    }

    public void render(int codePoint)
    {
        String codePointStr = codePointToString(codePoint);
        if (codePointStr.isEmpty())
        {
            glyphBitmap = null;
            return;
        }

        measuredWidth = paint.measureText(codePointStr);
        // The height is the full font extent, the same for every glyph, so all glyph bitmaps share
        // one baseline row.
        measuredHeight = fontMetrics.bottom - fontMetrics.top;

        // Truncating and adding one rounds up, with a spare pixel when the width is whole: 7.4
        // gives 8, and 7.0 also gives 8.
        final int bitmapWidth = (int) measuredWidth + 1;
        final int bitmapHeight = (int) measuredHeight + 1;

        glyphBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Config.ALPHA_8);
        // No density keeps the bitmap from being scaled for the screen density.
        glyphBitmap.setDensity(Bitmap.DENSITY_NONE);
        canvas.setBitmap(glyphBitmap);

        // Placing the baseline at -top puts the highest point the font can reach on row 0.
        canvas.drawText(codePointStr, 0.0f, -fontMetrics.top, paint);
    }

    public float width()
    {
        return measuredWidth;
    }

    public float height()
    {
        return measuredHeight;
    }

    public Object bitmap()
    {
        return glyphBitmap;
    }

    public float ascent()
    {
        return -fontMetrics.top;
    }

    public float descent()
    {
        return -fontMetrics.bottom;
    }

    /**
     * Example: with top -30, bottom 8 and leading 2, this is 30 - (-8) + 2 = 40.
     */
    public float lineHeight()
    {
        return ascent() - descent() + fontMetrics.leading;
    }

    private String codePointToString(int codePoint)
    {
        // Code points above U+FFFF become a surrogate pair, so the string can be two chars long.
        return new String(Character.toChars(codePoint));
    }
}
