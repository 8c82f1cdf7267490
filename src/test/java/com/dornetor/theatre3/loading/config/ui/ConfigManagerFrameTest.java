/*
 * Opens ConfigManagerFrame on an XML settings file, finds its Swing controls by walking the
 * component tree, edits them and saves through the File menu. It then checks the result with a
 * fresh XmlSetup. Component work runs inside SwingUtilities.invokeAndWait, so each change has
 * finished on the event thread before the assertions that follow it. A failed assertion inside is
 * rethrown wrapped in InvocationTargetException.
 */
package com.dornetor.theatre3.loading.config.ui;

import com.dornetor.theatre3.loading.xml.XmlSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import static org.junit.Assert.*;

/**
 * Edits the shipped chroma-key settings (needs a display: run under Xvfb).
 */
public class ConfigManagerFrameTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Depth-first in component order; returns the first match, or null when there is none.
     */
    static Component find(Container root, Class type)
    {
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c))
                return c;
            Component inner = c instanceof Container ? find((Container) c, type) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    /** The control added right after the parameter's label. */
    static Component control(Container root, String name)
    {
        Component[] cs = root.getComponents();
        for (int i = 0; i < cs.length; i++)
        {
            // The control is taken to be the label's next sibling, so a matching label that is
            // last in its container throws ArrayIndexOutOfBoundsException.
            if (cs[i] instanceof JLabel && name.equals(((JLabel) cs[i]).getText()))
                return cs[i + 1];
            Component inner = cs[i] instanceof Container ? control((Container) cs[i], name) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    @Test
    public void editsTypedValuesSavesAndReloads() throws Exception
    {
        final File file = folder.newFile("ChromaKeySettings.xml");
        // The path is relative to the directory the test runs in, so data/example must sit under
        // it.
        Files.copy(new File("data/example/ChromaKeySettings.xml").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        final ConfigManagerFrame frame = new ConfigManagerFrame(file.getPath());
        // An array so the anonymous listener can count into it.
        final int[] changes = new int[1];
        frame.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e)
            {
                changes[0]++;
            }
        });
        final XmlSetup loaded = frame.getConfig();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run()
            {
                frame.setVisible(true);
                JList groups = (JList) find(frame.getContentPane(), JList.class);
                assertEquals(2, groups.getModel().getSize());
                // Selects the second of the two groups; control still searches the whole content
                // pane.
                groups.setSelectedIndex(1);
                ((JTextField) control(frame.getContentPane(), "SMOOTHCHROMAKEY_THRESHOLD")).setText("77");
                ((JCheckBox) control(frame.getContentPane(), "SMOOTHCHROMAKEY_DEINTERLACE")).doClick();
                ((JComboBox) control(frame.getContentPane(), "DEFAULT_COLORKEYER_INDEX")).setSelectedItem("2");
                // File menu: Load, Reload, Save, Save As, Exit
                frame.getJMenuBar().getMenu(0).getItem(2).doClick();
                // Reload after Save reads the file again, which is why getConfig returns a
                // different object afterwards.
                frame.getJMenuBar().getMenu(0).getItem(1).doClick();
            }
        });
        assertTrue(changes[0] > 0);
        assertNotSame(loaded, frame.getConfig());
        assertEquals(77, frame.getConfig().getInt("SMOOTHCHROMAKEY_THRESHOLD", 0));
        XmlSetup saved = new XmlSetup(file.getPath());
        assertEquals(77, saved.getInt("SMOOTHCHROMAKEY_THRESHOLD", 0));
        // doClick toggled the box and false was saved, so it started checked.
        assertFalse(saved.getBoolean("SMOOTHCHROMAKEY_DEINTERLACE", true));
        assertEquals(2, saved.getInt("DEFAULT_COLORKEYER_INDEX", 0));
        // The max of a parameter left untouched must survive the save.
        assertEquals(255, ((Integer) saved.getParameter("COLORKEY_ANTIALIAS").getMax()).intValue());
        frame.dispose();
    }

    @Test
    public void typedFloatIsKeptWhenTheSliderRoundsIt() throws Exception
    {
        File file = folder.newFile("gain.xml");
        Files.write(file.toPath(), "<configuration><audio><param name=\"GAIN\" value=\"0.5\" type=\"float\" min=\"0\" max=\"1\"/></audio></configuration>".getBytes());
        final ConfigManagerFrame frame = new ConfigManagerFrame(file.getPath());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run()
            {
                ((JTextField) control(frame.getContentPane(), "GAIN")).setText("0.12345");
            }
        });
        // The raw value keeps every typed digit; this runs after invokeAndWait returned, so the
        // edit is done.
        assertEquals("0.12345", frame.getConfig().getParameter("GAIN").getRawValue());
        frame.dispose();
    }
}
