/*
 * Checks ConfigLoader's two sources in one temporary working folder. First game.properties alone
 * is read as int, pair and four-number values; then game.xml beside it takes over and leaves
 * getProperties null. The XML is edited through XmlSetup, saved to a copy and reopened, and the
 * copy keeps the changed value, the untouched boolean and the parameter's max.
 */
package com.dornetor.theatre3.loading;

import com.dornetor.theatre3.loading.xml.XmlSetup;
import com.dornetor.theatre3.math.Vector4;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.*;

public class ConfigLoaderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetWorkingDir()
    {
        // The working folder is static, so it is cleared after each test.
        MediaLoader.setStaticWorkingDir(null);
    }

    static void write(File f, String text) throws Exception
    {
        FileWriter w = new FileWriter(f);
        w.write(text);
        // Closing flushes the text to disk before ConfigLoader opens the file.
        w.close();
    }

    @Test
    public void readsPropertiesThenXmlAndXmlSetupSavesAndLoadsBack() throws Exception
    {
        File dir = folder.getRoot();
        MediaLoader.setStaticWorkingDir(dir.getPath());
        write(new File(dir, "game.properties"), "SPEED=7\nFRAME_SIZE=320,240\nGRAVITY=0,-2,0,1\n");

        ConfigLoader props = new ConfigLoader("game", null);
        assertEquals(7, props.getInt("SPEED", 0));
        // "320,240" is read as a pair, so y is the second number.
        assertEquals(240f, props.getFontSpec("FRAME_SIZE", null).y, 0f);
        Vector4 gravity = props.getColorValue("GRAVITY", null);
        // Four comma-separated numbers; y is the second, -2.
        assertEquals(-2f, gravity.y, 0f);
        assertTrue(props.getProperties().containsKey("SPEED"));

        // Once game.xml exists it wins over game.properties.
        write(new File(dir, "game.xml"), "<configuration><video description=\"Video\">"
                + "<param name=\"SPEED\" value=\"9\" type=\"int\" min=\"0\" max=\"20\"/>"
                + "<param name=\"ON\" value=\"true\" type=\"boolean\"/></video></configuration>");
        ConfigLoader xml = new ConfigLoader("game", null);
        assertEquals(9, xml.getInt("SPEED", 0));
        assertTrue(xml.getBoolean("ON", false));
        assertNull(xml.getProperties());

        XmlSetup setup = new XmlSetup(new File(dir, "game.xml").getPath());
        // The key is the group element's name, a dot, then the parameter name.
        setup.set("video.SPEED", "11");
        File copy = new File(dir, "copy.xml");
        setup.saveTo(copy.getPath());
        XmlSetup back = new XmlSetup(copy.getPath());
        assertEquals(11, back.getInt("SPEED", 0));
        assertTrue(back.getBoolean("ON", false));
        assertEquals(20, ((Integer) back.getParameter("SPEED").getMax()).intValue());
    }
}
