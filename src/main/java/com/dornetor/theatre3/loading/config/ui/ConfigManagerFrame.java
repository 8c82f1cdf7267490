/*
 * Swing window that loads an XmlSetup from a file, lists its parameter groups on the left and
 * shows the selected group's parameters as editable widgets on the right. loadConfig builds one
 * scroll pane per group and stacks them all in a single cell of the detail panel. valueChanged
 * then switches which pane is visible when the list selection moves. Each widget's listener writes
 * the edited value back into its Parameter with setRawValue and then calls fireChangeEvent, so
 * registered ChangeListeners see edits as they are typed. The File menu loads, reloads, saves or
 * saves-as through XmlSetup, and its Exit item goes through confirmExit, which asks whether to
 * save first.
 */
package com.dornetor.theatre3.loading.config.ui;

import com.dornetor.theatre3.model.Rgba;
import com.dornetor.theatre3.loading.xml.Parameter;
import com.dornetor.theatre3.loading.xml.ParamGroup;
import com.dornetor.theatre3.loading.xml.XmlSetup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Window to show/edit the contents of an xml settings file
 */

public class ConfigManagerFrame extends JFrame implements ActionListener,
		ListSelectionListener {

	/**
	 * The loaded setup. It stays null until a loadConfig call gets past XmlSetup.load, and a
	 * failed load leaves the previous one in place.
	 */
	private XmlSetup config;
	/**
	 * Left-hand scroll pane. It starts with an empty panel and gets a fresh group list as its view
	 * on each load.
	 */
	private JScrollPane parameterScroll;
	/**
	 * Right-hand panel that holds every group's scroll pane in the same grid cell, so only the
	 * pane made visible is seen.
	 */
	private JPanel detailPanel;
	/**
	 * List of group names shown inside parameterScroll. It is replaced on every load.
	 */
	private JList groupList;

	private JMenuBar menuBar;
	private JMenu fileMenu;
	/**
	 * actionPerformed compares menu items by identity, so these fields must hold the same objects
	 * that are added to the menu.
	 */
	private JMenuItem loadItem;
	private JMenuItem reloadItem;
	private JMenuItem saveItem;
	private JMenuItem saveAsItem;
	private JMenuItem exitItem;

	/**
	 * Path passed to the last loadConfig that completed. Reload reads it again and the title shows
	 * it.
	 */
	private String currentFile;

	private Hashtable groupPanes; // Maps the names of the groups to the the
									// panes with the parameters

	private JScrollPane visiblePane; // Currently visible pane

	/**
	 * Directory of the last file opened. The next Load dialog starts there.
	 */
	private File openDirectory = null;
	/**
	 * Start directory for Save As. It is taken from the open directory until a Save As sets it.
	 */
	private File saveDirectory = null;

	// List of listeners that use config changed events
	protected LinkedList listeners = new LinkedList();

	/**
	 * @param path
	 *            setup file to load at start, or null
	 */
	public ConfigManagerFrame(final String path) {
		// ---- Build menu

		final Font f = new Font("arial", Font.PLAIN, 12);

		// All five menu items send their actions to this frame's actionPerformed.
		this.menuBar = new JMenuBar();

		this.fileMenu = new JMenu("File");
		this.fileMenu.setFont(f);

		this.loadItem = new JMenuItem("Load...");
		this.loadItem.setFont(f);
		this.loadItem.addActionListener(this);

		this.reloadItem = new JMenuItem("Reload...");
		this.reloadItem.setFont(f);
		this.reloadItem.addActionListener(this);

		this.saveItem = new JMenuItem("Save");
		this.saveItem.setFont(f);
		this.saveItem.addActionListener(this);

		this.saveAsItem = new JMenuItem("Save As...");
		this.saveAsItem.setFont(f);
		this.saveAsItem.addActionListener(this);

		this.exitItem = new JMenuItem("Exit");
		this.exitItem.setFont(f);
		this.exitItem.addActionListener(this);

		this.fileMenu.add(this.loadItem);
		this.fileMenu.add(this.reloadItem);
		this.fileMenu.add(this.saveItem);
		this.fileMenu.add(this.saveAsItem);
		this.fileMenu.add(this.exitItem);

		this.menuBar.add(this.fileMenu);

		// ---- Build frame

		this.setJMenuBar(this.menuBar);

		// Two columns: the group list on the left and the detail panel on the right.
		this.getContentPane().setLayout(new GridBagLayout());

		// Vertical scrolling only. The list can grow long, but its width is held by the 200-pixel
		// sizes below.
		this.parameterScroll = new JScrollPane(new JPanel(),
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		this.parameterScroll.setPreferredSize(new Dimension(200, 300));
		this.parameterScroll.setMinimumSize(new Dimension(200, 200));
		this.parameterScroll.setMaximumSize(new Dimension(200, 1200));

		this.detailPanel = new JPanel();
		this.detailPanel.setLayout(new GridBagLayout());

		this.getContentPane().add(
				this.parameterScroll,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		// Weight 300 against the list's 1.0 gives the detail panel almost all extra width: of 301
		// spare pixels the list gets about 1 and the detail panel about 300.
		this.getContentPane().add(
				this.detailPanel,
				new GridBagConstraints(1, 0, 1, 1, 300.0, 1.0,
						GridBagConstraints.EAST, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		this.setTitle("Configuration Manager v1.0, Copyright (c) 2004- Example Studio");
		// The close button does nothing on its own. Closing is left to the window listener added
		// below.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// A failed start-up load is only printed to the console, so the frame still opens with
		// nothing loaded and a file can be chosen from the menu.
		try {
			if (path != null)
				this.loadConfig(path);
		} catch (final Exception err) {
			System.out.println("Could not load default setup file " + path
					+ ". Exception msg = '" + err.getMessage() + "'");
		}

		this.addWindowListener(new ExitWindowListener(this));
		// pack lays out the components, then setSize replaces the packed size with 800 by 500.
		this.pack();
		this.setSize(800, 500);

		final Rectangle screenRect = this.getGraphicsConfiguration()
				.getBounds();
		// The left edge sits 300 pixels left of the screen centre and the top edge 250 above it.
		// On a 1920 by 1080 screen the frame is placed at (660, 290).
		this.setLocation(screenRect.width / 2 - 300, screenRect.height / 2
				- 250);
	}

	/**
	 * Returns the current setup, which is null before any successful load.
	 */
	public XmlSetup getConfig() {
		return this.config;
	}

	/**
	 * Listeners are kept and called in registration order. A listener added twice is called twice.
	 */
	public void addChangeListener(final ChangeListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Notifies all listeners, with the current configuration as the event
	 * source.
	 */
	protected void fireChangeEvent(final String str) {
		// The str argument is never read, and every call in this class passes null. Each listener
		// gets its own new ChangeEvent.
		final Iterator iterator = this.listeners.iterator();

		while (iterator.hasNext())
			((ChangeListener) iterator.next())
					.stateChanged(new ChangeEvent(this.config));
	}

	/**
	 * Loading into a new XmlSetup first means that a load which throws leaves the old config,
	 * panes and list untouched, because nothing else has been changed yet.
	 */
	public void loadConfig(final String path) throws Exception {
		final XmlSetup s = new XmlSetup();
		s.load(path);
		this.config = s;

		final Font f = new Font("arial", Font.PLAIN, 12);

		// These delays are set on the shared manager, so they apply to every tooltip in the
		// application: tooltips appear after 200 ms and hide after 10 s.
		ToolTipManager.sharedInstance().setDismissDelay(10000);
		ToolTipManager.sharedInstance().setInitialDelay(200);

		this.visiblePane = null;
		this.groupPanes = null;

		final ListIterator groups = this.config.getSortedGroups()
				.listIterator();

		final Vector v = new Vector();

		// The old group panes are removed before the new ones are built, so panes from an earlier
		// file never stay behind.
		this.detailPanel.removeAll();
		this.groupPanes = new Hashtable();

		// Counts groups so that the first one can start visible and the rest hidden.
		int groupIndex = 0;

		while (groups.hasNext()) {
			final ParamGroup g = (ParamGroup) groups.next();
			// v collects group names in the same sorted order as the panes, so list index 0
			// matches the first pane.
			v.add(g.getName());

			final JPanel gp = new JPanel();
			gp.setLayout(new GridBagLayout());

			final ListIterator iter = g.getSortedParameters().listIterator();
			// i is the next free grid row in this group's panel. A parameter with a slider takes
			// two rows.
			int i = 0;

			while (iter.hasNext()) {
				final Parameter param = (Parameter) iter.next();
				final JLabel label = new JLabel(param.getName());

				// The tooltip text comes from getValue and is left unset when that returns null.
				final String tip = param.getValue();

				if (tip != null)
					label.setToolTipText(tip);

				label.setFont(f);

				{
					// Each branch below sets tf to the edit widget, slider to an optional range
					// slider and b to an optional side button. A parameter that matches no branch
					// gets no row at all, not even its label.
					final JComponent tf;
					final JSlider slider;
					final JButton b;
					final Vector enumVals = param.getEnumValues();

					// Enumerated values are checked before any type test, so a parameter of any
					// type that has enum values gets a combo box.
					if (enumVals != null && enumVals.size() > 0) {
						final JComboBox cb = new JComboBox(enumVals);
						// The stored raw value is preselected. Rendering is handed to
						// VectorCellRenderer with the visible values, while the items themselves
						// stay the raw values written back.
						cb.setSelectedItem(param.getRawValue());
						final Vector enumVisible = param.getEnumVisibleValues();
						cb.setRenderer(new VectorCellRenderer(enumVisible));
						tf = cb;
						slider = null;
						b = null;
						cb.addItemListener(new ItemListener() {
							private Parameter parameter;

							{
								this.parameter = param;
							}

							public void itemStateChanged(final ItemEvent evt) {
								final JComboBox cb = (JComboBox) evt
										.getSource();
								// The selected item is stored through string concatenation, so the
								// raw value becomes its toString form.
								this.parameter.setRawValue(cb.getSelectedItem()
										+ "");
								ConfigManagerFrame.this.fireChangeEvent(null);
							}
						});
					} else if (param.isString()) {
						slider = null;
						b = null;
						// The action listener runs on Enter and the document listener on every
						// edit. Both store the whole text, so Enter only repeats the latest write.
						tf = new JTextField(param.getRawValue(), 20);
						((JTextField) tf).addActionListener(new ActionListener() {
							private Parameter parameter;

							{
								this.parameter = param;
							}

							public void actionPerformed(final ActionEvent evt) {
								final JTextField tf = (JTextField) evt
										.getSource();
								this.parameter.setRawValue(tf.getText());
								ConfigManagerFrame.this.fireChangeEvent(null);
							}
						});
						((JTextField) tf).getDocument()
								.addDocumentListener(new DocumentListener() {
									private Parameter parameter;

									{
										this.parameter = param;
									}

									private void update(final DocumentEvent e) {
										final javax.swing.text.Document doc = e
												.getDocument();
										// An exception while reading the document is ignored, and
										// the stored value then keeps its previous text.
										try {
											this.parameter.setRawValue(doc.getText(
													0, doc.getLength()));
											ConfigManagerFrame.this
													.fireChangeEvent(null);
										} catch (final Exception err) {
											// Ignore
										}
									}

									public void changedUpdate(
											final DocumentEvent e) {
										this.update(e);
									}

									public void removeUpdate(
											final DocumentEvent e) {
										this.update(e);
									}

									public void insertUpdate(
											final DocumentEvent e) {
										this.update(e);
									}
								});
					} else if (param.isBoolean()) {
						// false is passed as the fallback, so the box starts unchecked when the
						// raw value gives no boolean.
						tf = new JCheckBox("", param.getBoolean(false));
						slider = null;
						b = null;
						((JCheckBox) tf)
								.addActionListener(new ActionListener() {
									private Parameter parameter;

									{
										this.parameter = param;
									}

									public void actionPerformed(
											final ActionEvent evt) {
										final JCheckBox jcb = (JCheckBox) evt
												.getSource();
										// Stores the checkbox state as "true" or "false".
										this.parameter.setRawValue(jcb.isSelected()
												+ "");
										ConfigManagerFrame.this
												.fireChangeEvent(null);
									}
								});
					} else if (param.isInt()) {
						b = null;
						// Sliders work in thousandths, giving float and double ranges 1000 steps
						// per unit. Ints use the same scale, so a range of 0 to 10 becomes 0 to
						// 10000 and a value of 7 starts the slider at 7000.
						tf = new JTextField(param.getRawValue());
						final Object min = param.getMin();
						final Object max = param.getMax();

						// A slider is built only when both min and max are set. Otherwise the text
						// field alone edits the value.
						if (min != null && max != null) {
							int sMin = 0;
							int sMax = 0;
							// min and max are cast to Integer here, so for an int parameter getMin
							// and getMax must return Integer objects or the cast throws.
							final int iMin = ((Integer) min).intValue() * 1000;
							final int iMax = ((Integer) max).intValue() * 1000;

							sMin = iMin;
							sMax = iMax;

							slider = new JSlider(JSlider.HORIZONTAL, sMin,
									sMax, param.getInt(0) * 1000);
							slider
									.addChangeListener(new ChangeListener() {
										private Parameter parameter;
										private JTextField textField;
										private JSlider linkedSlider;

										{
											this.parameter = param;
											this.textField = (JTextField) tf;
											this.linkedSlider = slider;
										}

										public void stateChanged(
												final ChangeEvent evt) {
											final JSlider slider = (JSlider) evt
													.getSource();
											// Integer division truncates toward zero: a slider
											// value of 7999 stores "7" and -7500 stores "-7".
											this.parameter.setRawValue(slider
													.getValue()
													/ 1000 + "");
											// The field is rewritten only while the slider has
											// focus, as during a drag. When the field's own
											// document listener moves the slider, the slider lacks
											// focus and the field is left alone, which also avoids
											// changing a document inside its own notification,
											// something Swing rejects.
											if (this.linkedSlider.isFocusOwner())
												this.textField
														.setText((slider
																.getValue() / 1000)
																+ "");
											ConfigManagerFrame.this
													.fireChangeEvent(null);
										}
									});
						} else
							slider = null;

						((JTextField) tf).addActionListener(new ActionListener() {
							private Parameter parameter;
							private JSlider linkedSlider;

							{
								this.parameter = param;
								this.linkedSlider = slider;
							}

							public void actionPerformed(final ActionEvent evt) {
								final JTextField tf = (JTextField) evt
										.getSource();
								this.parameter.setRawValue(tf.getText());
								// On Enter the slider moves to the typed value times 1000; for
								// example, 4 becomes 4000.
								if (this.linkedSlider != null)
									this.linkedSlider
											.setValue(this.parameter.getInt(0) * 1000);
								ConfigManagerFrame.this.fireChangeEvent(null);
							}
						});
						((JTextField) tf).getDocument()
								.addDocumentListener(new DocumentListener() {
									private Parameter parameter;
									private JSlider linkedSlider;

									{
										this.parameter = param;
										this.linkedSlider = slider;
									}

									private void update(final DocumentEvent e) {
										final javax.swing.text.Document doc = e
												.getDocument();
										try {
											final String str = doc.getText(0,
													doc.getLength());
											this.parameter.setRawValue(str);
											// The slider follows the text only when it does not
											// own focus, so typing and dragging never feed each
											// other in a loop.
											if (this.linkedSlider != null
													&& !this.linkedSlider
															.isFocusOwner())
												this.linkedSlider.setValue(this.parameter
														.getInt(0) * 1000);
											// Moving the slider fires its listener, which stores
											// the slider's truncated or clamped value. Storing str
											// again keeps what was typed: "15" with a max of 10
											// puts the slider at 10000, but the stored value stays
											// "15".
											this.parameter.setRawValue(str);
										} catch (final Exception err) {
											// Errors are printed, and the change event below still
											// fires.
											err.printStackTrace();
										}
										ConfigManagerFrame.this
												.fireChangeEvent(null);
									}

									public void changedUpdate(
											final DocumentEvent e) {
										this.update(e);
									}

									public void removeUpdate(
											final DocumentEvent e) {
										this.update(e);
									}

									public void insertUpdate(
											final DocumentEvent e) {
										this.update(e);
									}
								});
					} else if (param.isFloat()) {
						b = null;
						tf = new JTextField(param.getRawValue());
						final Object min = param.getMin();
						final Object max = param.getMax();

						if (min != null && max != null) {
							int sMin = 0;
							int sMax = 0;
							// Float bounds are rounded to whole thousandths. A min of 0.0 and a
							// max of 1.5 give a slider range of 0 to 1500, and any step finer than
							// 0.001 cannot be reached with the slider.
							final int iMin = Math
									.round(((Float) min).floatValue() * 1000.0f);
							final int iMax = Math
									.round(((Float) max).floatValue() * 1000.0f);

							sMin = iMin;
							sMax = iMax;

							slider = new JSlider(JSlider.HORIZONTAL, sMin,
									sMax, Math.round(param.getFloat(0.0f)
											* 1000.0f));
							slider
									.addChangeListener(new ChangeListener() {
										private Parameter parameter;
										private JTextField textField;
										private JSlider linkedSlider;

										{
											this.parameter = param;
											this.textField = (JTextField) tf;
											this.linkedSlider = slider;
										}

										public void stateChanged(
												final ChangeEvent evt) {
											final JSlider slider = (JSlider) evt
													.getSource();
											// Float division keeps the fraction, so a slider value
											// of 250 stores "0.25".
											this.parameter.setRawValue(slider
													.getValue()
													/ (float) 1000 + "");
											// Same focus rule as the int slider: the text follows
											// only while the slider itself has focus.
											if (this.linkedSlider.isFocusOwner())
												this.textField
														.setText((slider
																.getValue() / 1000.0f)
																+ "");
											ConfigManagerFrame.this
													.fireChangeEvent(null);
										}
									});
						} else
							slider = null;

						((JTextField) tf).addActionListener(new ActionListener() {
							private Parameter parameter;
							private JSlider linkedSlider;

							{
								this.parameter = param;
								this.linkedSlider = slider;
							}

							public void actionPerformed(final ActionEvent evt) {
								final JTextField tf = (JTextField) evt
										.getSource();
								this.parameter.setRawValue(tf.getText());
								if (this.linkedSlider != null)
									this.linkedSlider.setValue(Math
											.round(this.parameter.getFloat(0.0f)
													* 1000.0f));
								ConfigManagerFrame.this.fireChangeEvent(null);
							}
						});
						((JTextField) tf).getDocument()
								.addDocumentListener(new DocumentListener() {
									private Parameter parameter;
									private JSlider linkedSlider;

									{
										this.parameter = param;
										this.linkedSlider = slider;
									}

									private void update(final DocumentEvent e) {
										final javax.swing.text.Document doc = e
												.getDocument();
										try {
											final String str = doc.getText(0,
													doc.getLength());
											this.parameter.setRawValue(str);
											if (this.linkedSlider != null
													&& !this.linkedSlider
															.isFocusOwner())
												this.linkedSlider
														.setValue(Math
																.round(this.parameter
																		.getFloat(0.0f) * 1000.0f));
											// The slider may round or clamp the value, so the typed
											// text is stored again after the slider has moved.
											this.parameter.setRawValue(str);
										} catch (final Exception err) {
											err.printStackTrace();
										}
										ConfigManagerFrame.this
												.fireChangeEvent(null);
									}

									public void changedUpdate(
											final DocumentEvent e) {
										this.update(e);
									}

									public void removeUpdate(
											final DocumentEvent e) {
										this.update(e);
									}

									public void insertUpdate(
											final DocumentEvent e) {
										this.update(e);
									}
								});
					} else if (param.isDouble()) {
						b = null;
						tf = new JTextField(param.getRawValue());
						final Object min = param.getMin();
						final Object max = param.getMax();

						if (min != null && max != null) {
							int sMin = 0;
							int sMax = 0;
							// Math.round on a double returns a long, hence the cast to int. Bounds
							// beyond about 2,147,483 in size no longer fit an int once multiplied
							// by 1000.
							final int iMin = (int) Math
									.round(((Double) min).doubleValue() * 1000.0);
							final int iMax = (int) Math
									.round(((Double) max).doubleValue() * 1000.0);

							sMin = iMin;
							sMax = iMax;

							slider = new JSlider(JSlider.HORIZONTAL, sMin,
									sMax, (int) Math.round(param.getDouble(0)
											* 1000.0));
							slider
									.addChangeListener(new ChangeListener() {
										private Parameter parameter;
										private JTextField textField;
										private JSlider linkedSlider;

										{
											this.parameter = param;
											this.textField = (JTextField) tf;
											this.linkedSlider = slider;
										}

										public void stateChanged(
												final ChangeEvent evt) {
											final JSlider slider = (JSlider) evt
													.getSource();
											// Double division keeps the fraction, so a slider
											// value of 1234 stores "1.234".
											this.parameter.setRawValue(slider
													.getValue()
													/ (double) 1000 + "");
											if (this.linkedSlider.isFocusOwner())
												this.textField
														.setText((slider
																.getValue() / 1000.0)
																+ "");
											ConfigManagerFrame.this
													.fireChangeEvent(null);
										}
									});
						} else
							slider = null;

						((JTextField) tf).addActionListener(new ActionListener() {
							private Parameter parameter;
							private JSlider linkedSlider;

							{
								this.parameter = param;
								this.linkedSlider = slider;
							}

							public void actionPerformed(final ActionEvent evt) {
								final JTextField tf = (JTextField) evt
										.getSource();
								this.parameter.setRawValue(tf.getText());
								if (this.linkedSlider != null)
									this.linkedSlider.setValue((int) Math
											.round(this.parameter.getDouble(0.0) * 1000.0));
								ConfigManagerFrame.this.fireChangeEvent(null);
							}
						});
						((JTextField) tf).getDocument()
								.addDocumentListener(new DocumentListener() {
									private Parameter parameter;
									private JSlider linkedSlider;

									{
										this.parameter = param;
										this.linkedSlider = slider;
									}

									private void update(final DocumentEvent e) {
										final javax.swing.text.Document doc = e
												.getDocument();
										try {
											final String str = doc.getText(0,
													doc.getLength());
											this.parameter.setRawValue(str);
											if (this.linkedSlider != null
													&& !this.linkedSlider
															.isFocusOwner())
												this.linkedSlider
														.setValue((int) Math
																.round(this.parameter
																		.getDouble(0) * 1000.0));
											// Same restore as in the int and float listeners, so
											// the typed text wins over the value the slider wrote.
											this.parameter.setRawValue(str);
										} catch (final Exception err) {
											err.printStackTrace();
										}
										ConfigManagerFrame.this
												.fireChangeEvent(null);
									}

									public void changedUpdate(
											final DocumentEvent e) {
										this.update(e);
									}

									public void removeUpdate(
											final DocumentEvent e) {
										this.update(e);
									}

									public void insertUpdate(
											final DocumentEvent e) {
										this.update(e);
									}
								});
					} else if (param.isVec2() || param.isVec4()) {
						// Vector parameters are edited as plain text, with no slider.
						tf = new JTextField(param.getRawValue());
						slider = null;
						b = null;
						((JTextField) tf).addActionListener(new ActionListener() {
							private Parameter parameter;

							{
								this.parameter = param;
							}

							public void actionPerformed(final ActionEvent evt) {
								final JTextField tf = (JTextField) evt
										.getSource();
								this.parameter.setRawValue(tf.getText());
								ConfigManagerFrame.this.fireChangeEvent(null);
							}
						});
						((JTextField) tf).getDocument()
								.addDocumentListener(new DocumentListener() {
									private Parameter parameter;
									private JSlider linkedSlider;

									{
										this.parameter = param;
										this.linkedSlider = slider;
									}

									private void update(final DocumentEvent e) {
										final javax.swing.text.Document doc = e
												.getDocument();
										// Read errors are ignored here, and the change event below
										// fires regardless.
										try {
											final String str = doc.getText(0,
													doc.getLength());
											this.parameter.setRawValue(str);
										} catch (final Exception err) {
										}
										ConfigManagerFrame.this
												.fireChangeEvent(null);
									}

									public void changedUpdate(
											final DocumentEvent e) {
										this.update(e);
									}

									public void removeUpdate(
											final DocumentEvent e) {
										this.update(e);
									}

									public void insertUpdate(
											final DocumentEvent e) {
										this.update(e);
									}
								});
					} else if (param.isColor()) {
						// Color rows get a text field plus a "..." button whose background
						// previews the stored color.
						b = new JButton("...");
						tf = new JTextField(param.getRawValue());
						((JTextField) tf).addActionListener(new ActionListener() {
							private Parameter parameter;
							private JButton colorButton;

							{
								this.parameter = param;
								this.colorButton = b;
							}

							public void actionPerformed(final ActionEvent evt) {
								final JTextField tf = (JTextField) evt
										.getSource();
								this.parameter.setRawValue(tf.getText());

								// The fallback passed here is opaque white, Rgba(1, 1, 1, 1).
								// It is read through the captured param, which is the same object
								// as this.parameter.
								final Rgba rgba = param
										.getColor(new Rgba(1, 1, 1, 1));
								// After Enter, the button repaints in the color read back from the
								// new text.
								this.colorButton.setBackground(rgba
										.toColorWithAlpha());
								ConfigManagerFrame.this.fireChangeEvent(null);
							}
						});
						slider = null;
						// The button starts in the stored color, or opaque white when none can be
						// read.
						b
								.setBackground(param.getColor(
										new Rgba(1, 1, 1, 1)).toColorWithAlpha());
						b.addActionListener(new ActionListener() {
							private Parameter parameter;
							private JTextField textField;
							private JButton colorButton;

							{
								this.parameter = param;
								this.textField = (JTextField) tf;
								this.colorButton = b;
							}

							public void actionPerformed(final ActionEvent evt) {
								// The chooser opens on the stored color. Cancelling returns null,
								// and then nothing changes.
								final Rgba rgba = this.parameter
										.getColor(new Rgba(1, 1, 1, 1));
								final Color color = JColorChooser.showDialog(
										ConfigManagerFrame.this,
										"Choose color", rgba
												.toColorWithAlpha());
								if (color != null) {
									// The English locale gives a dot as the decimal separator, so
									// commas only separate components. At most three fraction
									// digits are kept.
									final NumberFormat nf = NumberFormat
											.getNumberInstance(new Locale("en"));
									nf.setMaximumFractionDigits(3);

									// The chooser's 0 to 255 RGB values are scaled to 0 to 1,
									// while alpha is copied from the previous value. Red 255,
									// green 128 and blue 0 with an old alpha of 1 give
									// "1,0.502,0,1".
									final String value = nf.format(color
											.getRed()
											/ (float) 255)
											+ ","
											+ nf.format(color.getGreen()
													/ (float) 255)
											+ ","
											+ nf.format(color.getBlue()
													/ (float) 255)
											+ "," + nf.format(rgba.components[3]);
									this.parameter.setRawValue(value);
									// The field, button and stored value are updated together, so
									// all three show the picked color.
									this.textField.setText(value);
									this.colorButton.setBackground(color);
									ConfigManagerFrame.this.fireChangeEvent(null);
								}
							}
						});
					} else {
						tf = null;
						slider = null;
						b = null;
					}
					// Label and widget are placed only for a recognised type. i advances only
					// here, so skipped parameters leave no empty rows.
					if (tf != null) {
						int yp = 0;
						tf.setFont(f);
						gp.add(
								label,
								new GridBagConstraints(0, i, 1, 1, 1.0, 1.0,
										GridBagConstraints.WEST,
										GridBagConstraints.BOTH,
										new Insets(2, 10, 2, 0), 0, 0));
						// With a button, the field takes column 1 and the button column 2.
						// Otherwise the field spans both columns.
						if (b != null) {
							gp.add(tf, new GridBagConstraints(1, i, 1, 1, 1.0,
									1.0, GridBagConstraints.WEST,
									GridBagConstraints.HORIZONTAL, new Insets(2, 0,
											2, 10), 0, 0));
							gp.add(b, new GridBagConstraints(2, i, 1, 1, 1.0,
									1.0, GridBagConstraints.WEST,
									GridBagConstraints.HORIZONTAL, new Insets(2, 0,
											2, 10), 0, 0));
						} else
							gp.add(tf, new GridBagConstraints(1, i, 2, 1, 1.0,
									1.0, GridBagConstraints.WEST,
									GridBagConstraints.HORIZONTAL, new Insets(2, 0,
											2, 10), 0, 0));
						i++;
						if (slider != null) {
							// The slider goes on the row below its field, spanning columns 1 and 2
							// and leaving column 0 empty.
							gp.add(
									slider,
									new GridBagConstraints(1, i++, 2, 1, 1.0,
											1.0, GridBagConstraints.WEST,
											GridBagConstraints.HORIZONTAL, new Insets(
													2, yp, 2, 10), 0, 0));
						}
					}
				}
			}

			// A filler panel with weighty 1000 takes nearly all spare height, which keeps the
			// parameter rows packed at the top of the pane.
			gp.add(new JPanel(), new GridBagConstraints(1, i, 1, 1, 1.0,
					1000.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			final JScrollPane pane = new JScrollPane(gp,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

			// Every group pane goes into cell (0,0) of the detail panel. Visibility alone decides
			// which one is seen.
			this.detailPanel
					.add(pane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
							GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(0, 0, 0,
									0), 0, 0));

			// A later group with the same name replaces the earlier entry in the map, and the list
			// can then no longer bring the earlier pane back.
			this.groupPanes.put(g.getName(), pane);

			// Only the first group starts visible, matching the list selection of index 0 set
			// below.
			if (groupIndex == 0)
				this.visiblePane = pane;

			if (groupIndex > 0)
				pane.setVisible(false);

			groupIndex++;
		}

		// Unhooking the old list before it is replaced stops it from sending selection events to
		// this frame.
		if (this.groupList != null) {
			this.groupList.removeListSelectionListener(this);
			this.groupList = null;
		}

		this.groupList = new JList(v);
		this.groupList.setFont(f);
		// The selection is set before the listener is added, so no selection event reaches this
		// frame during loading. The first pane was already made visible above.
		this.groupList.setSelectedIndex(0);
		this.groupList.addListSelectionListener(this);

		this.parameterScroll.setViewportView(this.groupList);

		// updateUI reinstalls each UI delegate, which revalidates and repaints the components now
		// that their children have changed.
		this.parameterScroll.updateUI();
		this.detailPanel.updateUI();

		// currentFile is set only after everything has been built, so a load that throws keeps the
		// old path for Reload.
		this.currentFile = path;

		this.setTitle(this.currentFile);
	}

	/**
	 * Asks whether to save before this frame is closed with dispose.
	 */
	public void confirmExit() {
		final int selection = JOptionPane.showOptionDialog(this,
				"Save file(s) before quitting?", "Confirm exit",
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, null, null);

		// Cancel or closing the dialog returns another value and keeps the window open.
		if (selection == JOptionPane.YES_OPTION) {
			// The frame is disposed only if saving succeeded. A failure is reported in a dialog
			// and the window stays open.
			if (this.saveConfig())
				this.dispose();
		} else if (selection == JOptionPane.NO_OPTION)
			this.dispose();
	}

	/**
	 * Returns false only when save throws. With no config loaded there is nothing to save, and it
	 * returns true.
	 */
	public boolean saveConfig() {
		if (this.config != null)
			try {
				this.config.save();
			} catch (final Exception err) {
				// The dialog has a null parent, so it appears centred on the screen rather than
				// over this window.
				JOptionPane.showOptionDialog(null, "Could not save file '"
						+ err.getMessage() + "'", "Error",
						JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
						null, null, null);
				return false;
			}
		return true;
	}

	/**
	 * Dispatches menu actions by comparing the source with each stored item. This method is
	 * registered only on the five menu items.
	 */
	public void actionPerformed(final ActionEvent e) {
		final Object o = e.getSource();

		if (o instanceof JMenuItem) {
			final JMenuItem mi = (JMenuItem) o;

			if (mi == this.exitItem)
				this.confirmExit();
			else if (mi == this.saveItem)
				this.saveConfig();
			else if (mi == this.loadItem) {
				JFileChooser fc = null;
				if (this.openDirectory != null)
					fc = new JFileChooser(this.openDirectory);
				else
					fc = new JFileChooser();

				fc.setFileFilter(new OpenFileFilter(this));

				if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
					// The parent directory is remembered so the next Load starts there, and Save
					// As inherits it until a Save As sets its own directory.
					this.openDirectory = fc.getSelectedFile().getParentFile();
					if (this.saveDirectory == null)
						this.saveDirectory = this.openDirectory;

					final String pathName = fc.getSelectedFile()
							.getAbsolutePath();

					try {
						this.loadConfig(pathName);
					} catch (final Exception err) {
						JOptionPane.showOptionDialog(null, "Could not open file '"
								+ pathName + "'", "Error",
								JOptionPane.DEFAULT_OPTION,
								JOptionPane.ERROR_MESSAGE, null, null, null);
					}
				}
			} else if (mi == this.reloadItem)
				try {
					// Reload builds a new XmlSetup from currentFile, so edits not yet saved are
					// dropped. A failed reload keeps the current settings, because loadConfig
					// changes nothing until XmlSetup.load succeeds.
					this.loadConfig(this.currentFile);
				} catch (final Exception err) {
					JOptionPane.showOptionDialog(null, "Could not reload file '"
							+ this.currentFile + "'", "Error",
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.ERROR_MESSAGE, null, null, null);
				}
			else if (mi == this.saveAsItem) {
				JFileChooser fc = null;
				if (this.saveDirectory != null)
					fc = new JFileChooser(this.saveDirectory);
				else
					fc = new JFileChooser();

				fc.setFileFilter(new SaveFileFilter(this));

				if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
					this.saveDirectory = fc.getSelectedFile().getParentFile();

					String pathName = fc.getSelectedFile().getAbsolutePath();

					// The suffix check is case sensitive: "setup" becomes "setup.xml" and
					// "setup.XML" becomes "setup.XML.xml".
					if (!pathName.endsWith(".xml"))
						pathName = pathName + ".xml";

					try {
						// currentFile and the title are not changed here, so Reload still reads
						// the file that was loaded.
						this.config.saveTo(pathName);
					} catch (final Exception err) {
						JOptionPane.showOptionDialog(null, "Could not save file '"
								+ pathName + "'", "Error",
								JOptionPane.DEFAULT_OPTION,
								JOptionPane.ERROR_MESSAGE, null, null, null);
					}
				}
			}
		}
		// Fires after every menu action, including Exit and dialogs that were cancelled, so
		// listeners also see a newly loaded config.
		this.fireChangeEvent(null);
	}

	/**
	 * Shows the pane of the group named by the list selection. The value-is-adjusting flag is not
	 * checked, so this can run several times during one selection gesture.
	 */
	public void valueChanged(final ListSelectionEvent e) {
		final JList source = (JList) e.getSource();
		final String currentGroup = (String) source.getSelectedValue();

		if (this.groupPanes != null) {
			final JScrollPane pane = (JScrollPane) this.groupPanes
					.get(currentGroup);
			// A name with no pane in the map leaves the current pane showing.
			if (pane != null) {
				// The old pane must be hidden first, because all panes share one grid cell and
				// would otherwise overlap.
				if (this.visiblePane != null)
					this.visiblePane.setVisible(false);

				this.visiblePane = pane;
				pane.setVisible(true);
				pane.updateUI();
			}
			// Refreshes the detail panel so the newly shown pane is laid out and painted.
			this.detailPanel.updateUI();
		}
	}
}
