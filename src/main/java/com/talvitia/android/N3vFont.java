/*
 * Measures and draws single text glyphs through one eagerly created shared instance. Both methods
 * build the same 14-unit sans-serif, kerned, anti-aliased, centre-aligned paint. A caller can size
 * a bitmap with measureGlyph and pass those dimensions to renderGlyph, which returns the pixels as
 * ARGB ints.
 */
package com.talvitia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class N3vFont {
    private static N3vFont instance = new N3vFont();
    public static N3vFont getInstance()
    {
        return instance;
    }
    
    private final static float fontSize = 14;
    
    public class GlyphData
    {
        public int width;
        public int height;
    }
    
    GlyphData measureGlyph(String text)
    {
        Paint p = new Paint();
        p.setTypeface(Typeface.SANS_SERIF);
        p.setTextSize(fontSize);
        p.setFlags(p.getFlags()|Paint.DEV_KERN_TEXT_FLAG);
        p.setTextAlign(Paint.Align.CENTER);
        p.setAntiAlias(true);
        GlyphData ret = new GlyphData();
        
        Paint.FontMetrics fm = p.getFontMetrics();
        // Height runs from the font's ascent to its descent, not the given text's, so every glyph
        // gets the same height; the float is truncated, e.g. 16.7 becomes 16.
        ret.height = (int)(fm.descent - fm.ascent);
        ret.width  = (int)p.measureText(text);
        
        return ret;
    }
    
    public boolean IsWhitespace(int codepoint)
    {
        return Character.isWhitespace(codepoint);
    }
    
    public class RawTexture
    {
        public int width;
        public int height;
        public int length;
        public int[] data;
    };
    
    RawTexture renderGlyph(String text, int width, int height)
    {
        RawTexture ret = new RawTexture();
        
        Paint p = new Paint();
        p.setTypeface(Typeface.SANS_SERIF);
        p.setTextSize(fontSize);
        p.setFlags(p.getFlags()|Paint.DEV_KERN_TEXT_FLAG);

        // Create a bitmap that we can render in.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        // We will use the alpha only for lookup
        canvas.drawARGB(0, 255, 255, 255);
        
        p.setAntiAlias(true);
        // White text keeps the colour channels constant, so only alpha varies with coverage.
        p.setColor(0xFFFFFFFF);
        p.setTextAlign(Paint.Align.CENTER);
        
        // Measure the center
        Paint.FontMetrics fm = p.getFontMetrics();
        float center_x = width * 0.5f;
        // The baseline sits fm.bottom above the bottom edge so descenders fit, e.g. height 20 and
        // bottom 4 give a baseline at 16.
        float baseline_y = height - fm.bottom;
        
        // Only the first code point is drawn, so a surrogate pair counts as one character and any
        // later characters are ignored; empty text makes offsetByCodePoints throw.
        canvas.drawText(text, 0, text.offsetByCodePoints(0, 1), center_x, baseline_y, p);
        
        // Pass the contents out
        ret.width = width;
        ret.height = height;
        ret.length = width*height;
        ret.data = new int[ret.length];
        // The stride equals width, so row y starts at index y*width in data.
        bitmap.getPixels(ret.data, 0, width, 0, 0, width, height);
        
        return ret;
    }
}
