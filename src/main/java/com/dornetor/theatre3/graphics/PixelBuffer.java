/*
 * BufferedImage subclass that keeps its width and height and, for int-backed types, the raster's
 * own int array, so callers can read and write packed pixels directly. Static helpers convert a
 * tint to packed RGB and multiply or blend packed RGB colors channel by channel; all three ignore
 * alpha.
 */
package com.dornetor.theatre3.graphics;

import com.dornetor.theatre3.model.Rgba;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;

public class PixelBuffer extends BufferedImage {
    public int width;
    public int height;
    public int pixels[];

    public static int channelMasks[] = {0x000000FF, 0x0000FF00, 0x00FF0000};

    public PixelBuffer(int width, int height, int imgType) {
        super(width, height, imgType);
        
        this.width = width;
        this.height = height;
        
        Graphics2D g = this.createGraphics();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.0f));
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, width, height);
        g.dispose();
        
        DataBuffer buffer = this.getRaster().getDataBuffer();
        // For other data types pixels stays null, which LightMap checks for.
        if (buffer.getDataType() == DataBuffer.TYPE_INT)
            pixels = ((DataBufferInt)buffer).getData();
    }


    public static PixelBuffer fromImage(Image image, int imageType) {
        PixelBuffer newBuffer = new PixelBuffer(image.getWidth(null), image.getHeight(null), imageType);
        Graphics2D g = newBuffer.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();

        return newBuffer;
    }
    
    public static int tintToRgb(Rgba tint) {
       int hex[] = new int[3];

        // Components are expected in 0 to 1; (1, 0.5, 0) becomes 255, 127, 0, packed as 0xFF7F00.
        hex[0] = (int)(tint.components[0] * 255);
        hex[1] = (int)(tint.components[1] * 255);
        hex[2] = (int)(tint.components[2] * 255);

        return (hex[0] << 16) + (hex[1] << 8) + hex[2];
    }

    // Multiplies two colors channel by channel
    public static int multiplyColors(int c1, int c2) {
        // Each channel is the product of the two channel values shifted right 8, so 0xFF times
        // 0x80 gives 127. White leaves the other color almost unchanged, with each channel
        // dropping by at most one.
        int c = ((
                (((c1 & channelMasks[2]) >> 16) * ((c2 & channelMasks[2]) >> 16)) >> 8
                ) << 16)+
            ((
                (((c1 & channelMasks[1]) >> 8) * ((c2 & channelMasks[1]) >> 8)) >> 8
                ) << 8)+
            ((
                (((c1 & channelMasks[0])) * ((c2 & channelMasks[0]))) >> 8
                ));

        return c;
    }

    // Returns dest blended with source
    public static int blendColors(int dest, int source, int weight) {
        int col[] = new int[3];
        col[0] = (dest >> 16) & 0xFF;
        col[1] = (dest >> 8) & 0xFF;
        col[2] = dest & 0xFF;

        int blend[] = new int[3];
        blend[0] = (source >> 16) & 0xFF;
        blend[1] = (source >> 8) & 0xFF;
        blend[2] = source & 0xFF;

        // Moves each channel from dest toward source by weight/256. Weight 0 keeps dest and 256
        // gives source; dest 200, source 100 and weight 128 give 150.
        col[0] = (col[0] - ((weight * (col[0] - blend[0])) >> 8)) & 0xFF;
        col[1] = (col[1] - ((weight * (col[1] - blend[1])) >> 8)) & 0xFF;
        col[2] = (col[2] - ((weight * (col[2] - blend[2])) >> 8)) & 0xFF;

        return (col[0] << 16) | (col[1] << 8) | (col[2]);
    }
}
