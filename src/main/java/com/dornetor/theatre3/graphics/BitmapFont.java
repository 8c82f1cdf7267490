/*
 * Cuts a font sheet image into per-character rectangles and uses them to measure and draw text.
 * The constructor runs parseGlyphs, which reads all pixels once and moves a cursor down column 0
 * and along marker rows to find each glyph. It fills six glyph tables in order: A-Z, a-z, 0-9, the
 * 15 characters '!' to '/', the 7 characters ':' to '@', and ÅÄÖåäö. Measuring and drawing map
 * each character to one of those tables and advance by the glyph width plus one pixel. Only a
 * fully parsed sheet sets loaded; until then every query returns 0 or draws nothing.
 */
package com.dornetor.theatre3.graphics;

import com.dornetor.theatre3.math.Vector2;

import java.awt.Graphics;

// All fonts should contain at least:

// - Characters A-Z
// - Characters a-z
// - Numbers 0-9
// - Characters ! ” # ¤ % & ‘ ( ) * + , - . /
// - Characters : ; < = > ? @
// - The characters åÅäÄöÖ

// The font image should have the following layout:

// ABCDEFGHIJKLMNOPQRSTUVWXYZ
// abcdefghijklmnopqrstuvwxyz
// 0123456789
// !"#¤%&'()*+,-./
// :;<=>?@
// ÅÄÖåäö

// with separator pixels between each rows, and separator pixels
// between each letter

// The color which should denote 'empty space' between letters and
// rows are white (0x00FFFFFF). This color can be changed using 
// the global keyColor 


public class BitmapFont {
    /**
     * Static, so a value passed to the two-argument constructor stays in effect for every font
     * parsed afterwards, including ones made with the one-argument constructor. Only the low 24
     * bits of each pixel are compared against it.
     */
    protected static int keyColor = 0x00FFFFFF;
    /**
     * Set true only after all six tables are filled; getLineHeight, getTextWidth and drawText
     * check it before touching the tables.
     */
    public boolean loaded = false;
    public Picture image = null;

    /**
     * Table sizes match the character ranges used by the lookups below, e.g. '!' to '/' spans 15
     * codes and ':' to '@' spans 7.
     */
    protected Glyph[] upperGlyphs = new Glyph[26];
    protected Glyph[] lowerGlyphs = new Glyph[26];
    protected Glyph[] digitGlyphs = new Glyph[10];
    protected Glyph[] punctuationGlyphs = new Glyph[15];
    protected Glyph[] symbolGlyphs = new Glyph[7];
    protected Glyph[] umlautGlyphs = new Glyph[6];

    public BitmapFont(Picture image) {
        this.image = image;
        parseGlyphs();
    }

    public BitmapFont(Picture image, int keyColor) {
        this.image = image;
        BitmapFont.keyColor = keyColor;
        parseGlyphs();
    }


    protected void parseGlyphs() {
        // Shared cursor: parseGlyphSet moves it along x and resets x to 0 when done, and seekRow
        // moves it down along y in column 0.
        Vector2 pos = new Vector2(0f, 0f);
        
        try {
            int[] pixels = image.grabAllPixels();
            
            // The first key pixel in column 0 marks the bottom row of the first glyph line, so its
            // y doubles as that line's height and the glyph top is 0.
            seekRow(pixels, pos);
            
            parseGlyphSet(pos, pos.getIntY(), 26, pixels, upperGlyphs);
            // Steps past the current marker row, finds the next key pixel below it, and steps one
            // past that to get the new line's top y, then seeks the marker that ends the line.
            // Example: marker at 10 and next key at 12 give top 13; if the following marker is at
            // 23, height is 10 and the glyphs cover rows 13 to 23.
            pos.y += 1;
            seekRow(pixels, pos);
            pos.y += 1;
            int y = pos.getIntY();
            seekRow(pixels, pos);
            
            parseGlyphSet(pos, pos.getIntY() - y, 26, pixels, lowerGlyphs);
            pos.y += 1;
            seekRow(pixels, pos);
            pos.y += 1;
            y = pos.getIntY();
            seekRow(pixels, pos);
            parseGlyphSet(pos, pos.getIntY() - y, 10, pixels, digitGlyphs);
            pos.y += 1;
            seekRow(pixels, pos);
            pos.y += 1;
            y = pos.getIntY();
            seekRow(pixels, pos);
            parseGlyphSet(pos, pos.getIntY() - y, 15, pixels, punctuationGlyphs);
            pos.y += 1;
            seekRow(pixels, pos);
            pos.y += 1;
            y = pos.getIntY();
            seekRow(pixels, pos);
            parseGlyphSet(pos, pos.getIntY() - y, 7, pixels, symbolGlyphs);
            
            pos.y += 1;
            seekRow(pixels, pos);
            pos.y += 1;
            y = pos.getIntY();
            seekRow(pixels, pos);
            parseGlyphSet(pos, pos.getIntY() - y, 6, pixels, umlautGlyphs);
            
            // Reached only when every set parsed without throwing.
            loaded = true;
        } catch (Exception ex) {
            // Any exception during parsing leaves loaded false, so the font then measures and
            // draws as empty.
            ex.printStackTrace(System.out);
            return;
        }
    }
    
    
    /**
     * Scans the marker row at position.y from left to right. For each glyph, the run of non-key
     * pixels starting one past the cursor gives its width, ending at a key pixel, and the glyph
     * box spans height+1 rows ending on the marker row. Example: cursor at 0 and a key pixel at 6
     * give offset (1, y - height) and width 5. Throws if the row ends before all count glyphs are
     * found.
     */
    protected void parseGlyphSet(Vector2 position, int height, int count, int[] pixels, Glyph[] glyphs)
    	throws Exception
    {
        int glyphIndex = 0;
        int x;
        
        for (int i = 0; i < count; i++) {
            position.x += 1;
            x = position.getIntX();
            while (position.x < image.size.x - 1 && !isKeyPixel(pixels, position)) {
                position.x += 1;
            }

            if (position.x >= image.size.x - 1) {
                throw new Exception("Font parse error, X:" + position.x + "  Y:" + position.y);
            }

            int width = position.getIntX() - x;
            glyphs[i] = new Glyph(new Vector2(x, position.getIntY() - height), 
                    new Vector2(width, height + 1));

            // Steps past the key pixel and, for every glyph but the last, advances to the next key
            // pixel; the next iteration starts one pixel beyond it. The last glyph skips this, so
            // no key pixel is needed after it.
            position.x += 1;
            if (i < count - 1) {
                while (position.x < image.size.x - 1 && 
                        !isKeyPixel(pixels, position)) 
                {
                    position.x += 1;
                }
            }
            
            if (position.x >= image.size.x - 1 && i < count -1) {
                throw new Exception("Font parse error, X:" + position.x + "  Y:" + position.y);            
                
            }
        }
        
        // Returning x to 0 lets the following seekRow scan down column 0.
        position.x = 0;
    }

    
    /**
     * Walks down the current column until a key pixel; throws if it reaches the last row first,
     * which also keeps the scan inside the pixel array.
     */
    protected void seekRow(int[] pixels, Vector2 position) throws Exception {
        while (position.y < image.size.y - 1 && !isKeyPixel(pixels, position))
        {
            position.y += 1;
        }

        if (position.y >= image.size.y - 1)
        {
            throw new Exception("Font parse error, X:" + position.x + "  Y:" + position.y);            
            
        }
        
    }

    /**
     * Pixels are row-major with the image width as stride; masking drops the alpha byte so only
     * RGB is compared with keyColor.
     */
    protected boolean isKeyPixel(int[] pixels, Vector2 position) {
        if ((pixels[position.getIntX() + position.getIntY() * image.size.getIntX()] & 0xFFFFFF) 
                == keyColor)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the box height of 'A', which is the first line's height; other lines may differ.
     */
    public int getLineHeight() {
        if (!loaded)
            return 0;

        return upperGlyphs[0].size.getIntY();
    }

    /**
     * Sums glyph width plus one pixel of spacing for each character, so the total includes a
     * trailing pixel. Space uses the width of 'a', and characters outside the tables add nothing.
     * Example: 'A' 5 wide and 'b' 4 wide give 5+1+4+1 = 11.
     */
    public int getTextWidth(String text) {
        if (!loaded)
            return 0;

        float currentWidth = 0;
        char currentChar;
       
        for (int i = 0; i < text.length(); i++) {
            currentChar = text.charAt(i);
            
            if (currentChar >= 'A' && currentChar <= 'Z') {
                currentWidth += upperGlyphs[currentChar - 'A'].size.x + 1.0f;
            }
            else if (currentChar >= 'a' && currentChar <= 'z') {
                currentWidth += lowerGlyphs[currentChar - 'a'].size.x + 1.0f;
            }
            else if (currentChar >= '0' && currentChar <= '9') {
                currentWidth += digitGlyphs[currentChar - '0'].size.x + 1.0f;
            }
            else if (currentChar >= '!' && currentChar <= '/') {
                currentWidth += punctuationGlyphs[currentChar - '!'].size.x + 1.0f;
            }
            else if (currentChar >= ':' && currentChar <= '@') {
                currentWidth += symbolGlyphs[currentChar - ':'].size.x + 1.0f;
            }
            else if (currentChar == 'å' || currentChar == 'Å' || currentChar == 'ä'
                || currentChar == 'Ä' || currentChar == 'ö' || currentChar == 'Ö')
            {
                // Index follows the sheet order Å, Ä, Ö, å, ä, ö; Å keeps the default 0.
                int index = 0;
                
                if (currentChar == 'Ä')
                    index = 1;
                if (currentChar == 'Ö')
                    index = 2;
                if (currentChar == 'å')
                    index = 3;
                if (currentChar == 'ä')
                    index = 4;
                if (currentChar == 'ö')
                    index = 5;
                    
                currentWidth += umlautGlyphs[index].size.x + 1.0f;
            }
            else if (currentChar == ' ') {
                currentWidth += lowerGlyphs[0].size.x + 1.0f;
            }
        }
         
        return (int)currentWidth;
    }
    
    public void drawText(Graphics g, Vector2 tl, String text) {
        if (!loaded)
            return;
        
        char currentChar;
        // Works on a new vector so advancing x leaves the caller's point alone; the given y is
        // treated as the bottom of the line, since the line height is subtracted before drawing.
        Vector2 topLeft = new Vector2(tl);
        topLeft.y -= getLineHeight();
        
        for (int i = 0; i < text.length(); i++) {
            currentChar = text.charAt(i);
            
            if (currentChar >= 'A' && currentChar <= 'Z') {
                upperGlyphs[currentChar - 'A'].draw(g, image, topLeft);
                topLeft.x += upperGlyphs[currentChar - 'A'].size.x + 1.0f;
            }
            else if (currentChar >= 'a' && currentChar <= 'z') {
                lowerGlyphs[currentChar - 'a'].draw(g, image, topLeft);
                topLeft.x += lowerGlyphs[currentChar - 'a'].size.x + 1.0f;
            }
            else if (currentChar >= '0' && currentChar <= '9') {
                digitGlyphs[currentChar - '0'].draw(g, image, topLeft);
                topLeft.x += digitGlyphs[currentChar - '0'].size.x + 1.0f;
            }
            else if (currentChar >= '!' && currentChar <= '/') {
                punctuationGlyphs[currentChar - '!'].draw(g, image, topLeft);
                topLeft.x += punctuationGlyphs[currentChar - '!'].size.x + 1.0f;
            }
            else if (currentChar >= ':' && currentChar <= '@') {
                symbolGlyphs[currentChar - ':'].draw(g, image, topLeft);
                topLeft.x += symbolGlyphs[currentChar - ':'].size.x + 1.0f;
            }
            else if (currentChar == 'å' || currentChar == 'Å' || currentChar == 'ä'
                || currentChar == 'Ä' || currentChar == 'ö' || currentChar == 'Ö')
            {
                int index = 0;
                
                if (currentChar == 'Ä')
                    index = 1;
                if (currentChar == 'Ö')
                    index = 2;
                if (currentChar == 'å')
                    index = 3;
                if (currentChar == 'ä')
                    index = 4;
                if (currentChar == 'ö')
                    index = 5;
                    
                umlautGlyphs[index].draw(g, image, topLeft);
                topLeft.x += umlautGlyphs[index].size.x + 1.0f;
            }
            else if (currentChar == ' ') {
                // Space draws nothing but advances by the width of 'a' plus spacing, matching
                // getTextWidth.
                topLeft.x += lowerGlyphs[0].size.x + 1.0f;
            }
        }
    }

    public void drawTextRight(Graphics g, Vector2 br, String text) {
        // Shifts left by the measured width so the text ends at br.x; y passes through unchanged,
        // and drawText again treats it as the line bottom.
        Vector2 topLeft = new Vector2(br.x - getTextWidth(text), br.y);
        
        drawText(g, topLeft, text);
    }
}
