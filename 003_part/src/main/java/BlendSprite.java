/*
 * Draws an animation frame blended with the pixels already on screen. Mode 0 hands off to the
 * plain Animation draw. Every other mode works in three steps. First it copies the visible part of
 * the destination from the canvas scratch image into an int array laid out like the frame. Then it
 * changes those pixels by the frame's data: displacement for mode 1, displaced brightening for
 * mode 2 and additive colour for mode 4. Last, it writes the whole frame rectangle back through
 * Util.drawRgb. Frame pixels come from the per-sequence frames cache, or from loadFrame when that
 * entry is missing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Variant of Animation that renders each frame by blending it with the
 * pixels already in the back buffer: a displacement mode, a brightening
 * displacement mode and an additive mode.
 */
public final class BlendSprite extends Animation {

    /**
     * Selects the draw path: 0 is the ordinary draw, and 1, 2 and 4 are the blend modes below. Any
     * other non-zero value still reads and writes back the destination region, but applies no
     * pixel change in between.
     */
    int blendMode;

    /**
     * Draws the frame at (x, y) honouring the vertical flip flag and the
     * active blend mode.  Clipping is computed locally so blending only
     * reads the visible sub-region.
     */
    final void draw( Graphics g, int frameIndex, int x, int y, int flip )
    {
        // Mode 0 draws the frame the ordinary way.
        if ( blendMode == 0 )
        {
            super.draw( g, frameIndex, x, y, flip );
            return;
        }

        // A negative frame index draws nothing.
        if ( frameIndex < 0 )
        {
            return;
        }
        // Full frame size; the clip rectangle is later cut out of this.
        int fullW = frameWidth( frameIndex );
        int fullH = frameHeight( frameIndex );

        // Zero or negative sizes would give an empty pixel area, so nothing is drawn.
        if ( fullW <= 0 || fullH <= 0 )
        {
            return;
        }
        
        // The active clip of g bounds the part of the back buffer read for blending.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        
        // Quick reject for a frame wholly outside the clip. The left and top tests use a strict <,
        // so a frame whose right edge equals cx still passes and clips to width 0.
        if ( ( x + fullW < cx ) ||
             ( y + fullH < cy ) ||
             ( x >= cx + cw  ) ||
             ( y >= cy + ch ) )
        {
            return;
        }
        
        // Bit 2 of the flags flips the frame vertically.
        boolean flipY = ( flip & 2 ) != 0;


                if ( ( x + fullW >= cx ) &&
                     ( y + fullH >= cy ) &&
                     ( x < cx + cw ) &&
                     ( y < cy + ch ) )
                {
                    final int frameOriginX = x;
                    final int frameOriginY = y;
                    // The draw rect starts as the whole frame and is cut to the clip one edge at a
                    // time; the origin stays fixed for indexing.
                    int frameDrawX = frameOriginX;
                    int frameDrawY = frameOriginY;
                    int frameDrawW = fullW;
                    int frameDrawH = fullH;

                    // Clip the frame's draw rect to the active clip region.
                    if ( frameOriginX < cx )
                    {
                        // Example: with cx = 0 and x = -10, fullW = 50, the rect becomes
                        // frameDrawX = 0 and frameDrawW = 40.
                        frameDrawW -= ( cx - frameOriginX );
                        frameDrawX = cx;
                    }
                    if ( frameOriginX + fullW >= cx + cw )
                    {
                        // Example: with clip 0..240, x = 220 and fullW = 50, 270 >= 240 gives
                        // frameDrawW = 240 - 220 = 20. It uses frameDrawX, so a left cut made just
                        // before is respected.
                        frameDrawW = cx + cw - frameDrawX;
                    }
                    if ( frameOriginY < cy )
                    {
                        frameDrawH -= ( cy - frameOriginY );
                        frameDrawY = cy;
                    }
                    if ( frameOriginY + fullH >= cy + ch )
                    {
                        frameDrawH = cy + ch - frameDrawY;
                    }


                    int[] cachedFrame = null;
                    int[] pixelScratch;

                    // The cache is indexed by the inherited current sequence, then by frame index.
                    int seq = sequence;
                    int area = fullW * fullH;
                    if ( ( frames == null || frames[ seq ] == null || frames[ seq ][ frameIndex ] == null ) )
                    {
                        // On a cache miss the frame is loaded directly. The result may be null,
                        // and every later read of cachedFrame checks for that.
                        cachedFrame = (int[])loadFrame( frameIndex );
                        pixelScratch = new int[ fullW * fullH ];
                    }
                    else
                    {
                        cachedFrame = frames[ seq ][ frameIndex ];
                        pixelScratch = new int[ cachedFrame.length ];
                    }
                    // Vertical flip builds a new array, so the cached frame itself is left
                    // unchanged.
                    if ( flipY && cachedFrame != null )
                    {
                        int[] flipped = new int[ fullW * fullH ];
                        for ( int v = 0; v < fullH; ++v )
                        {
                            // Row v moves to row fullH - v - 1. For fullH = 3, rows 0, 1, 2 land
                            // at 2, 1, 0.
                            System.arraycopy( cachedFrame, v * fullW, flipped, ( fullH - v - 1 ) * fullW, fullW );
                        }
                        cachedFrame = flipped;
                    }

                    ((Util)GloftCAOF.canvas).scratch.getRGB( pixelScratch, ( frameDrawY - frameOriginY ) * fullW + ( frameDrawX - frameOriginX ), fullW, frameDrawX, frameDrawY, frameDrawW, frameDrawH );
                    
                    // pixelScratch now holds the destination pixels under the visible rect, each
                    // at its index in the full fullW-wide frame layout. So index idx means the
                    // same screen pixel in both pixelScratch and cachedFrame. Mode 1 replaces each
                    // pixel with the destination pixel some rows below it.
                    if ( blendMode == 1 )
                    {
                        int totalPixels = fullW * fullH;
                        int idx = 0;
                        while ( totalPixels > 0 )
                        {
                            int labels = 0;
                            if ( cachedFrame != null )
                            {
                                // The top three bits of the frame's low byte give a row offset of
                                // 0 to 7. Example: low byte 0xE0 gives 7, so the pixel is taken
                                // from 7 rows below.
                                labels = (cachedFrame[ idx ] & 255) >> 5;
                            }
                            // An offset of 0, or one that would index past the array, leaves the
                            // destination pixel unchanged.
                            if ( labels > 0 && idx + fullW * labels < pixelScratch.length )
                            {
                                pixelScratch[ idx ] = pixelScratch[ idx + fullW * labels ];
                            }

                            ++idx;
                            --totalPixels;
                        }
                    }
                    else if ( blendMode == 2 )
                    {
                        // Mode 2 uses the same 0 to 7 value as mode 1, both to pick the source row
                        // and as a brightening factor.
                        int idx = 0;
                        int totalPixels = area;
                        while ( totalPixels > 0 )
                        {
                            int mask = 0;
                            if ( cachedFrame != null )
                            {
                                mask = cachedFrame[ idx ];
                            }

                            int r = mask & 255;
                            int shiftValue = r >> 5;
                            if ( shiftValue > 0 )
                            {
                                // shiftValue >> 2 is 0 for values 1 to 3 and 1 for values 4 to 7.
                                // So the source is the same pixel or the one a row below, falling
                                // back to the same pixel past the end.
                                int below = idx + ( shiftValue >> 2 ) * fullW;
                                int src = pixelScratch[ below < pixelScratch.length ? below : idx ];
                                int srcR = src & 0xff0000;
                                int srcG = src & 0xff00;
                                int srcB = src & 0xff;
                                // Each channel, still in place, grows by shiftValue/8 of itself.
                                // Example: red 0xC0 with shiftValue 4 gives 0xC00000 + 0x600000 =
                                // 0x1200000, which spills into bit 24.
                                srcR += ( srcR * shiftValue >> 3 );
                                srcG += ( srcG * shiftValue >> 3 );
                                srcB += ( srcB * shiftValue >> 3 );
                                // Shifting left puts the channel's overflow bit (24, 16 or 8) at
                                // bit 31, and the arithmetic shift spreads it into all ones.
                                // OR-ing and masking then saturates the channel to 0xff, while a
                                // channel without overflow passes through unchanged. The largest
                                // possible value, 0xff times 15/8, never reaches a second overflow
                                // bit.
                                int dstR = srcR << 7 >> 31 | srcR;
                                int dstG = srcG << 15 >> 31 | srcG;
                                int dstB = srcB << 23 >> 31 | srcB;
                                pixelScratch[ idx ] = 0xff000000 | ( dstR & 0xff0000 ) | ( dstG & 0xff00 ) | ( dstB & 0xff );
                            }
                            ++idx;
                            --totalPixels;
                        }
                    }
                    else if ( blendMode == 4 )
                    {
                        // Mode 4 adds the frame colour to the destination colour channel by
                        // channel. The frame's alpha byte is ignored.
                        int totalPixels = area;
                        int idx = 0;
                        while ( totalPixels > 0 )
                        {
                            int src = 0;
                            if ( cachedFrame != null )
                            {
                                src = cachedFrame[ idx ];
                            }
                            
                            int srcR = src & 0xff0000;
                            int srcG = src & 0xff00;
                            int srcB = src & 0xff;
                            // src is reused to hold the destination pixel once the frame channels
                            // have been taken out.
                            src = pixelScratch[ idx ];
                            int dstR = src & 0xff0000;
                            int dstG = src & 0xff00;
                            int dstB = src & 0xff;
                            
                            // Each channel sum is clamped to its maximum, so 0xff0000 + 0xff0000
                            // stays 0xff0000. The result is opaque.
                            int sumR = srcR + dstR;
                            if ( sumR > 0xff0000 )
                            {
                                sumR = 0xff0000;
                            }
                            sumR &= 0xff0000;
                            int sumG = srcG + dstG;
                            if ( sumG > 0xff00 )
                            {
                                sumG = 0xff00;
                            }
                            sumG &= 0xff00;
                            int sumB = srcB + dstB;
                            if ( sumB > 0xff )
                            {
                                sumB = 0xff;
                            }
                            pixelScratch[ idx ] = 0xff000000 | sumR | sumG | sumB;
                            ++idx;
                            --totalPixels;
                        }
                    }

                    // Push the blended pixel scratch back to the backbuffer
                    // at the original (pre-clip) coords.
                    Util.drawRgb( pixelScratch, 0, fullW, frameOriginX, frameOriginY, fullW, fullH, true );
                
                }
    }

}
