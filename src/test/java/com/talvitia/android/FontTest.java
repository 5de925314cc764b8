/*
 * Measures and renders the glyph "W" with Robolectric's native graphics, checking that the size is
 * in a plausible range, that the buffer has one int per pixel, and that every pixel with nonzero
 * alpha is pure white.
 */
package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontTest
{
	@Test
	public void glyphIsMeasuredAndRenderedInWhite()
	{
		N3vFont font = N3vFont.getInstance();
		N3vFont.GlyphData size = font.measureGlyph("W");
		assertTrue(size.width > 8 && size.width < 20);
		assertTrue(size.height > 12 && size.height < 24);

		N3vFont.RawTexture glyph = font.renderGlyph("W", size.width, size.height);
		assertEquals(size.width * size.height, glyph.data.length);
		int inked = 0;
		for (int pixel : glyph.data)
		{
			// The top byte of each ARGB int is alpha; fully transparent pixels are not checked for
			// colour.
			if ((pixel >>> 24) != 0)
			{
				assertEquals(0xFFFFFF, pixel & 0xFFFFFF);
				inked++;
			}
		}
		assertTrue(inked > 10);
	}
}
