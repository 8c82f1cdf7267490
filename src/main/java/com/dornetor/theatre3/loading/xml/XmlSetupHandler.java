/*
 * SAX handler that turns a configuration document into ParamGroups in the shared table. The root
 * configuration element is ignored, any other non-param element opens a group, and param elements
 * inside a group become Parameters. A Parameter is built in startElement, completed with body text
 * and added to its group in endElement, and each group is stored when its element closes. Names
 * match without regard to case.
 */
package com.dornetor.theatre3.loading.xml;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlSetupHandler extends DefaultHandler {

	private Hashtable groups;
	private ParamGroup currentGroup;
	private Parameter currentParam;
	/**
	 * groupIndex runs through the whole document, while paramIndex restarts at 0 for each group.
	 */
	private int groupIndex = 0;
	private int paramIndex = 0;
	private StringBuffer paramText = new StringBuffer();

	public XmlSetupHandler(Hashtable groups) {
		this.groups = groups;
		currentGroup = null;
		currentParam = null;
	}

	public void characters(char[] cbuf, int start, int len)
			throws SAXException {
		if (currentParam != null) {
			// Non-blank text inside a param replaces the value from its attribute. When SAX
			// delivers the text in several calls, the pieces are joined before use.
			paramText.append(cbuf, start, len);

		}
	}

	public void endDocument() throws SAXException {
	}

	public void endElement(java.lang.String uri, java.lang.String localName,
			java.lang.String qName) throws SAXException {
		if (!qName.equalsIgnoreCase("configuration")) {
			if (qName.equalsIgnoreCase("param")) {
				if (currentGroup != null && currentParam != null) {
					String text = paramText.toString().trim();
					if (text.length() > 0) {
						currentParam.setValue(XmlEncoder.decode(text));
					}
					currentParam.setOrder(paramIndex++);
					currentGroup.addParameter(currentParam);
					currentParam = null;
				}

			} else {
				if (currentGroup != null) {
					currentGroup.setOrder(groupIndex++);
					// Keyed by element name, so a repeated group name replaces the earlier group.
					groups.put(qName, currentGroup);
					currentGroup = null;
				}
			}
		}
	}

	public void startDocument() throws SAXException {
	}

	public void startElement(java.lang.String uri, java.lang.String localName,
			java.lang.String qName, Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase("configuration")) {
			// ignore
		} else if (qName.equalsIgnoreCase("param")) {
			if (currentGroup != null) {
				int j = attributes.getLength();
				String name = null;
				String value = null;
				String type = "string";
				String en = null;
				String ev = null;
				String min = null;
				String max = null;
				for (int i = 0; i < j; ++i) {
					String key = attributes.getQName(i);
					String data = attributes.getValue(i);

					if (key.equalsIgnoreCase("name"))
						name = data;
					if (key.equalsIgnoreCase("value"))
						value = data;
					if (key.equalsIgnoreCase("type"))
						type = data;
					if (key.equalsIgnoreCase("enum"))
						en = data;
					if (key.equalsIgnoreCase("enumvisible"))
						ev = data;
					if (key.equalsIgnoreCase("min"))
						min = data;
					if (key.equalsIgnoreCase("max"))
						max = data;
				}

				// Without both name and value attributes, the param and its body text are dropped.
				if (name != null && value != null) {
					currentParam = new Parameter(name, XmlEncoder.decode(value), type);
					paramText.setLength(0);

					// A missing enumvisible reaches decode as null and comes back null, since
					// decode returns its input when it fails.
					if (en != null) {
						currentParam.setEnumLists(XmlEncoder.decode(en), XmlEncoder.decode(ev));
					}

					if (min != null) {
						// min and max go through undecoded, unlike value and the enum lists.
						currentParam.setMin(min);
					}

					if (max != null) {
						currentParam.setMax(max);
					}
				} else {
					currentParam = null;
				}
			}
		} else {
			paramIndex = 0;
			// A non-param element inside a group replaces currentGroup, so only the inner group is
			// stored and the outer one is never added.
			currentGroup = new ParamGroup(qName);
			int j = attributes.getLength();
			for (int i = 0; i < j; ++i) {
				String key = attributes.getQName(i);
				String data = attributes.getValue(i);

				if (key.equalsIgnoreCase("description")) {
					currentGroup.setDescription(XmlEncoder.decode(data));
				}
			}
		}
	}
}
