/*
 * With USE_3D_VIDEO set to false, an existing file path opens as a DirectShowVideoInput. A path
 * that does not exist throws an exception whose message ends with that path in parentheses.
 */
package com.dornetor.theatre3.video;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.loading.ConfigLoader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Properties;

import static org.junit.Assert.*;

public class VideoInputFactoryTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensFileThroughDirectShowAndNamesAMissingOne() throws Exception
    {
        Properties p = new Properties();
        p.setProperty("USE_3D_VIDEO", "false");
        O3Settings.applySetup(new ConfigLoader(p));
        // An empty file that exists, so that openFile has a real path to open.
        File clip = folder.newFile("clip.avi");

        assertTrue(VideoInputFactory.openFile(clip.getPath(), "argb", true, 160, 120) instanceof DirectShowVideoInput);

        String missing = new File(folder.getRoot(), "none.avi").getPath();
        try {
            VideoInputFactory.openFile(missing, "argb", true, 160, 120);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().endsWith("(" + missing + ")"));
        }
    }
}
