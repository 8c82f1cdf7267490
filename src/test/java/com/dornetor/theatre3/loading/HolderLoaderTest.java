/*
 * Builds LWO2 IFF data and DDS files byte by byte in a temporary working folder and checks the
 * loaders that read them. chunk and data write big-endian values through DataOutputStream, and
 * model nests them into a FORM with two triangles, two surfaces and a PNG clip. The first test
 * loads that model and the PNG through HolderLoader, draws the mesh into a 64x64 PixelBuffer and
 * samples pixels. The DDS tests write a 128-byte header plus counted data bytes and read mip sizes
 * and depth back from DdsLoader.
 */
package com.dornetor.theatre3.loading;

import com.dornetor.theatre3.graphics.PixelBuffer;
import com.dornetor.theatre3.loading.dds.DdsLoader;
import com.dornetor.theatre3.loading.holder.BitmapHolder;
import com.dornetor.theatre3.loading.holder.HolderRegistry;
import com.dornetor.theatre3.loading.holder.PolygonObjectSetHolder;
import com.dornetor.theatre3.model.Scene;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Canvas;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

public class HolderLoaderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void reset()
    {
        MediaLoader.setStaticWorkingDir(null);
        // The holder registry is static and the holders built in a test end up in it, so it is
        // emptied between tests.
        HolderRegistry.getHolders().clear();
    }

    /** IFF chunk with a 4-byte (long) or 2-byte (short) length, padded to even size. */
    static byte[] chunk(String id, boolean shortLength, byte[] body) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes(id);
        // The length counts only the body; the pad byte below is not included.
        if (shortLength)
            out.writeShort(body.length);
        else
            out.writeInt(body.length);
        out.write(body);
        // Keeps each chunk an even length: a 3-byte body is written as its 3 bytes plus one zero.
        if (body.length % 2 == 1)
            out.write(0);
        return bytes.toByteArray();
    }

    static byte[] data(Object... items) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object o : items)
        {
            // The boxed type picks the width: byte arrays go out as they are, Float 4 bytes, Short
            // 2, Integer 4, and anything else must be a String.
            if (o instanceof byte[])
                out.write((byte[]) o);
            else if (o instanceof Float)
                out.writeFloat((Float) o);
            else if (o instanceof Short)
                out.writeShort((Short) o);
            else if (o instanceof Integer)
                out.writeInt((Integer) o);
            else
            {
                // zero-terminated string padded to an even length
                String s = (String) o;
                out.writeBytes(s);
                out.write(0);
                // Worked case: "uv" is written as u, v and two zeros, 4 bytes; "tex" as t, e, x
                // and one zero, also 4; an empty string gives two zeros.
                if (s.length() % 2 == 0)
                    out.write(0);
            }
        }
        return bytes.toByteArray();
    }

    static short s(int v)
    {
        // The cast makes data write 2 bytes instead of the 4 an Integer gets.
        return (short) v;
    }

    /** Two triangles: face 0 flat red (surface 0), face 1 textured with the CLIP image (surface 1). */
    static byte[] model() throws IOException
    {
        float[][] pts = {{4, 4}, {30, 4}, {4, 30}, {34, 34}, {60, 34}, {34, 60}};
        List<Object> points = new ArrayList<Object>();
        for (float[] p : pts)
        {
            // the parser negates x and y and scales by 100
            points.add(-p[0] / 100f);
            // Negating and dividing here undoes that, so each listed point lands at the same
            // coordinates the pixel checks below sample.
            points.add(-p[1] / 100f);
            points.add(0f);
        }
        // Polygon 0 uses points 0 to 2 and tags surface 0, polygon 1 uses points 3 to 5 and tags
        // surface 1; the UV map gives points 3, 4 and 5 the coordinates (0,0), (0.9,0) and
        // (0,0.9), and the textured surface's image block names clip 1, the PNG.
        byte[] form = data("LWO2".getBytes(),
                chunk("CLIP", false, data(1, chunk("STIL", true, data("tex.png")))),
                chunk("LAYR", false, data(s(0), 0f, 0f, 0f, "")),
                chunk("PNTS", false, data(points.toArray())),
                chunk("POLS", false, data("FACE".getBytes(), s(3), s(0), s(1), s(2), s(3), s(3), s(4), s(5))),
                chunk("PTAG", false, data("SURF".getBytes(), s(0), s(0), s(1), s(1))),
                chunk("SURF", false, data("flat", s(0), chunk("COLR", true, data(1f, 0f, 0f, s(0))))),
                chunk("SURF", false, data("tex", s(0), chunk("COLR", true, data(1f, 1f, 1f, s(0))),
                        chunk("BLOK", true, data(chunk("VMAP", true, data("uv")), chunk("IMAG", true, data(s(1))))))),
                chunk("VMAP", false, data("TXUV".getBytes(), s(2), "uv",
                        s(3), 0f, 0f, s(4), 0.9f, 0f, s(5), 0f, 0.9f)));
        return chunk("FORM", false, form);
    }

    @Test
    public void loadsHoldersInOneBatchAndRendersLwoModelIntoPixels() throws Exception
    {
        File dir = folder.getRoot();
        MediaLoader.setStaticWorkingDir(dir.getPath());
        BufferedImage tex = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
                tex.setRGB(x, y, 0x0000ff);
        ImageIO.write(tex, "png", new File(dir, "tex.png"));
        FileOutputStream out = new FileOutputStream(new File(dir, "model.lwo"));
        out.write(model());
        out.close();

        // The loader is given only the registry's list, just cleared, so the two holders reach it
        // by being constructed and nothing else is in the batch.
        HolderRegistry.getHolders().clear();
        PolygonObjectSetHolder modelHolder = new PolygonObjectSetHolder("model.lwo");
        BitmapHolder bitmapHolder = new BitmapHolder("tex.png");
        final List<Integer> stages = new ArrayList<Integer>();
        ProgressTracker progress = new ProgressTracker(new LoadListener() {
            public void onLoadProgress(ProgressTracker p)
            {
                stages.add(p.stage);
            }
        });
        new HolderLoader(new Canvas(), progress).loadHolders(HolderRegistry.getHolders());

        // Two holders give two of two stages, with the listener called at least twice.
        assertEquals(2, progress.stage);
        assertEquals(2, progress.maxStages);
        assertTrue(stages.size() >= 2);
        assertEquals(4, bitmapHolder.bitmap.size.getIntX());
        Scene scene = modelHolder.polygonObjectSet;
        assertEquals(1, scene.meshCount());
        assertEquals(2, scene.getMesh(0).faces.length);

        PixelBuffer screen = new PixelBuffer(64, 64, BufferedImage.TYPE_INT_RGB);
        scene.getMesh(0).draw(screen);
        // Pixels are row-major, index y*64+x; (10,10) lies inside the first triangle, corners
        // (4,4), (30,4) and (4,30), since 6+6 is within its 26-pixel legs.
        assertEquals(0xff0000, screen.pixels[10 * 64 + 10] & 0xffffff);
        // (40,40) lies inside the second triangle in the same way and takes the texture's blue.
        assertEquals(0x0000ff, screen.pixels[40 * 64 + 40] & 0xffffff);
        // (10,50) lies in neither triangle, so it stays zero.
        assertEquals(0, screen.pixels[50 * 64 + 10] & 0xffffff);
    }

    @Test
    public void uncompressedDdsLoadsItsBytes() throws Exception
    {
        // 4x4 32-bit uncompressed: 64 data bytes after the 128-byte header
        DdsLoader loader = loadDds("tex.dds", 4, 4, 1, 1, 64);
        assertEquals(64, loader.getMipData(0).length);
        assertEquals(63, loader.getMipData(0)[63]);
    }

    @Test
    public void nonSquareDdsMipLevelsTakeTheirOwnSizes() throws Exception
    {
        // 8x2 32-bit uncompressed with 4 mip levels: 64, 16, 8 and 4 data bytes
        DdsLoader loader = loadDds("mips.dds", 8, 2, 1, 4, 92);
        assertEquals(8, loader.getMipData(2).length);
        assertEquals(4, loader.getMipData(3).length);
    }

    @Test
    public void volumeDdsSlicesShareTheirLevelsBytes() throws Exception
    {
        // 4x4x2 32-bit uncompressed: 128 data bytes, 64 for each slice
        DdsLoader loader = loadDds("volume.dds", 4, 4, 2, 1, 128);
        assertEquals(2, loader.getHeader().getDepth());
    }

    /**
     * Writes and loads a 32-bit uncompressed DDS whose data bytes count 0, 1, 2 and on; a depth
     * above 1 makes it a volume.
     */
    private DdsLoader loadDds(String name, int width, int height, int depth, int mipCount, int dataBytes) throws Exception
    {
        // The 128-byte header comes first, and every field is little-endian.
        ByteBuffer b = ByteBuffer.allocate(128 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        // After the magic the fields run: header size 124, flags 0, height, width, a row pitch of
        // four bytes per pixel, depth and mip count.
        b.put("DDS ".getBytes()).putInt(124).putInt(0).putInt(height).putInt(width).putInt(width * 4).putInt(depth).putInt(mipCount);
        b.position(76);
        // These fields are written from offset 76 onward; bytes skipped in between stay zero from
        // allocate.
        b.putInt(32).putInt(0x40).put(new byte[4]).putInt(32);
        // An absolute put that leaves the position alone; the value is nonzero only for volumes.
        b.putInt(112, depth > 1 ? 0x200000 : 0);
        b.position(128);
        for (int i = 0; i < dataBytes; i++)
            b.put((byte) i);
        // newFile fails on a name already in the folder, so each test passes its own.
        File f = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(b.array());
        out.close();

        DdsLoader loader = new DdsLoader();
        loader.load(f.getPath());
        return loader;
    }
}
