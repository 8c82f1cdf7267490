/*
 * Writes a VistaP.properties into a temporary working folder, builds a VistaRunner that reads it,
 * and logs one info and one debug line while System.out is captured. The tests then check the
 * console text and the LOG_FILE contents, including rotation of a stale log. Log keeps its writers
 * and rotation in static state, so reset puts back a single console writer.
 */
package com.dornetor.theatre3.log;

import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.vistap.VistaRunner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;

import static org.junit.Assert.*;

/**
 * The LOG_* settings of VistaP.properties as VistaRunner applies them.
 */
public class LogSettingsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void reset()
    {
        Log.clearWriters();
        Log.addWriter(new ConsoleLogWriter());
        Log.rotation = 0;
        MediaLoader.setStaticWorkingDir(null);
    }

    private String start(String settings) throws Exception
    {
        File dir = folder.getRoot();
        FileWriter w = new FileWriter(new File(dir, "VistaP.properties"));
        w.write(settings);
        w.close();
        MediaLoader.setStaticWorkingDir(dir.getPath());
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Autoflush so each line reaches the buffer; the original stream is restored in the
        // finally block even if construction throws.
        System.setOut(new PrintStream(console, true));
        try
        {
            // Constructing the runner applies the LOG_* settings; setUpApplication is left empty.
            new VistaRunner(null)
            {
                public void setUpApplication()
                {
                }
            };
            Log.info("logged line");
            Log.debug("debug line");
        }
        finally
        {
            System.setOut(out);
        }
        return console.toString();
    }

    @Test
    public void logsToConsoleAndFile() throws Exception
    {
        File log = new File(folder.getRoot(), "app.log");
        String console = start("LOG_FILE=" + log.getPath() + "\nLOG_PRINT_LEVEL=true\n");
        assertTrue(console.contains("logged line"));
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("INFO"));
        assertTrue(text.contains("logged line"));
        // The debug line is kept out of the file at these settings.
        assertFalse(text.contains("debug line"));
    }

    @Test
    public void rotatesAnOldLogFile() throws Exception
    {
        File log = new File(folder.getRoot(), "app.log");
        Files.write(log.toPath(), "old month\n".getBytes());
        // The L keeps the product in long: 40 days is 3,456,000,000 ms, beyond int's
        // 2,147,483,647.
        log.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
        start("LOG_FILE=" + log.getPath() + "\nLOG_APPEND=true\nLOG_ROTATION_DELAY=4\nLOG_FILE_COUNT=2\n");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("logged line"));
        assertFalse(text.contains("old month"));
        // Rotation moved the old content to app.log.1 and started app.log afresh, even with
        // LOG_APPEND set.
        assertTrue(new String(Files.readAllBytes(new File(log.getPath() + ".1").toPath())).contains("old month"));
    }
}
