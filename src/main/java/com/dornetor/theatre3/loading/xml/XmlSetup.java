/*
 * Holds an XML configuration as parameter groups keyed by element name, filled by XmlSetupHandler
 * during load. Parameters are read by bare name across all groups, or as "group.name" when
 * searchAllGroups is off, and are set only as "group.name". save rewrites the file that load last
 * read successfully, with groups in sorted order. The typed getters return the default on any
 * failure.
 */
package com.dornetor.theatre3.loading.xml;

import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.model.Rgba;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class XmlSetup {

	/**
	 * Maps each group element name to its ParamGroup; this table is shared with the handler that
	 * fills it.
	 */
	protected Hashtable groups = new Hashtable();
	protected String fileName = null;
	protected boolean autoSave = false;
	protected boolean searchAllGroups = true;

	public XmlSetup(){}
	
	public XmlSetup(String fileName) throws Exception {
		load(fileName);
	}

	public void load(String fileName) throws Exception {
		SAXParserFactory spf;
		try {
			spf = SAXParserFactory.newInstance();
			// Do not resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = spf.newSAXParser();
			saxParser.parse(new File(fileName), new XmlSetupHandler(groups));
		} catch (SAXException e) {
			// A SAXException is logged and rethrown. fileName is not recorded, so a later save
			// cannot overwrite the file with the groups that were read.
			Log.error("Exception occured when trying to create new SAXParser");
			throw e;
		}

		this.fileName = fileName;
	}

	public LinkedList getSortedGroups(){
		LinkedList list = new LinkedList();
		for (Iterator iter = groups.values().iterator(); iter.hasNext();){
			ParamGroup group = (ParamGroup) iter.next();
			list.addFirst(group);
		}
		Collections.sort(list);
		return list;
	}
	
	public void save() throws Exception {
		saveTo(fileName);
	}
	
	public void saveTo(String fileName) throws Exception {
		try {
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "utf-8"));
			writer.println("<?xml version='1.0' encoding='utf-8'?>");
			writer.println("<configuration>");
			for (ListIterator iter = getSortedGroups().listIterator(); iter.hasNext();){
				ParamGroup group = (ParamGroup) iter.next();
				group.writeXml(writer);
			}
			writer.println("</configuration>");
			writer.close();
			// PrintWriter swallows IO errors, so checkError is the only sign that writing failed;
			// any failure becomes one Exception naming the file.
			if ( writer.checkError() ) throw new Exception();
		} catch (Exception e) {
			throw new Exception("Could not write file '" + fileName + "' file not saved!");
		}
	}

	public void set(String name, String value) throws Exception {
		// Exactly one dot is required: "video.width" splits into group and name, while "width" or
		// "a.b.c" throws.
		String[] s = name.split("\\.");
		if ( s.length != 2 ) throw new Exception("Parameter name does not contain group name, cannot set parameter.");

		String group = s[0];
		name = s[1];


		ParamGroup pg = (ParamGroup) groups.get(group);
		if ( pg == null ) throw new Exception("Parameter group does not exist.");

		pg.setParameterValue(name, value);

		// With autoSave, each set rewrites the whole file; a failed save is only logged and the
		// new value stays in memory.
		if ( autoSave ){
			try {
				save();
			} catch (Exception e) {
				Log.warning("XMLSetup::set(Parameter) -> Saving failed! Reason: " + e.getMessage());
			}
		}
	}

	public Parameter getParameter(String name) throws Exception {
		// The name is searched whole in every group, so a dotted name is not split here.
		if ( searchAllGroups ) return findParameter(name);

		
		String[] s = name.split("\\.");
		if ( s.length != 2 ) throw new Exception("Parameter name does not contain group name, cannot set parameter.");

		String group = s[0];
		name = s[1];

		return ((ParamGroup)groups.get(group)).getParameter(name);
	}

	public Parameter findParameter(String name) throws Exception {
		Parameter parameter = null;
		// Stops at the first group holding the name; Hashtable order is unspecified, so a name
		// present in two groups may resolve to either.
		for (Iterator iter = groups.values().iterator(); iter.hasNext() && parameter == null;){
			ParamGroup group = (ParamGroup) iter.next();

			parameter = group.getParameter(name);
		}
		
		return parameter;
	}
	
	public int getInt(String name, int def){
		try {
			// A missing parameter makes getParameter return null or fail, and the catch turns
			// either case into def.
			return getParameter(name).getInt(def); 
		} catch (Exception e) {
			return def;
		}
	}
	
	public boolean getBoolean(String name, boolean def){
		try {
			return getParameter(name).getBoolean(def);
		} catch (Exception e) {
			return def;
		}
	}
	
	public Rgba getObject(String name, Rgba def) {
		try {
			return getParameter(name).getColor(def);
		} catch (Exception e) {
			return def;
		}
	}

}
