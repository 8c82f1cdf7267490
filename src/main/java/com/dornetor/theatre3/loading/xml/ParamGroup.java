/*
 * Holds a named set of Parameter objects, keyed by parameter name, and writes them out as one XML
 * element. Callers add parameters, then change their values by name through setParameterValue, and
 * finally call writeXml. writeXml prints each parameter on its own tab-indented line, in ascending
 * order of the parameters' order fields. Groups compare by their own order field, so a list of
 * groups sorts the same way.
 */
package com.dornetor.theatre3.loading.xml;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

public class ParamGroup implements Comparable {
	protected String name;
	protected Hashtable parameters;
	protected String description;
	protected int order; // used for sorting

	public ParamGroup(String name) {
		this.name = name;
		parameters = new Hashtable();
	}

	public void setOrder(int o) {
		order = o;
	}

	public int compareTo(Object o) {
		if (!(o instanceof ParamGroup)) {
			return 0;
		}
		ParamGroup other = (ParamGroup) o;
		if (order > other.order) {
			return 1;
		} else if (order < other.order) {
			return -1;
		} else {
			return 0;
		}
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public Parameter getParameter(String name) {
		return (Parameter) parameters.get(name);
	}

	public void addParameter(Parameter parameter) {
		if (parameters.contains(parameter.getName())) {
			parameters.remove(parameter.getName());
		}
		// Hashtable.put keyed by the parameter's name replaces any earlier entry with that name,
		// so the last parameter added under a name wins.
		parameters.put(parameter.getName(), parameter);
	}

	/**
	 * Only an existing parameter can be updated; a value that fails to parse is silently ignored
	 * by setRawValue rather than reported here.
	 */
	public void setParameterValue(String name, String value) throws Exception {
		Parameter p = (Parameter) parameters.get(name);

		if (p == null) {
			throw new Exception("Parameter::set(String, String) -> Parameter does not exist");
		}

		p.setRawValue(value);
	}

	/**
	 * Collections.sort is stable, so parameters with equal order end up in the reverse of the
	 * Hashtable's iteration order, which is what addFirst builds.
	 */
	public LinkedList getSortedParameters() {
		LinkedList ll = new LinkedList();

		for (Parameter parameter : (Collection<Parameter>) parameters.values()) {
			ll.addFirst(parameter);
		}

		Collections.sort(ll);

		return ll;
	}

	public void writeXml(PrintWriter xmlOut) throws Exception {
		if (description != null) {
			// The description is XML-encoded, while the group name is written directly as the
			// element name.
			xmlOut.println("<" + name + " description=\"" + XmlEncoder.encode(description) + "\">");
		} else {
			xmlOut.println("<" + name + ">");
		}

		LinkedList sortedParams = getSortedParameters();
		if (sortedParams != null) {
			ListIterator iter = sortedParams.listIterator();

			while (iter.hasNext()) {
				Parameter parameter = (Parameter) iter.next();
				xmlOut.print("\t");
				parameter.writeXml(xmlOut);
			}
		}

		xmlOut.println("</" + name + ">");
	}
}
