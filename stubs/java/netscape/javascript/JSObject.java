package netscape.javascript;

import java.applet.Applet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the browser's JavaScript bridge (netscape.javascript.JSObject): one in-memory page
 * window whose member "document" keeps document.cookie like a browser cookie jar. Setting
 * "name=value; expires=..." adds or replaces that cookie; reading gives "a=1; b=2".
 */
public class JSObject {
	private static final JSObject window = new JSObject();
	static { window.setMember("document", new Document()); }

	private final Map<String, Object> members = new HashMap<String, Object>();

	public static JSObject getWindow(Applet applet) { return window; }

	public synchronized Object getMember(String name) { return members.get(name); }

	public synchronized void setMember(String name, Object value) { members.put(name, value); }

	/** Runs a member assignment of a string literal, such as document.cookie="a=1". */
	public Object eval(String script) {
		Matcher m = Pattern.compile("(\\w+)\\.(\\w+)\\s*=\\s*\"(.*)\"", Pattern.DOTALL).matcher(script.trim());
		if (!m.matches()) throw new UnsupportedOperationException("Cannot run script: " + script);
		((JSObject) getMember(m.group(1))).setMember(m.group(2), m.group(3).replaceAll("\\\\(.)", "$1"));
		return null;
	}

	private static class Document extends JSObject {
		private final Map<String, String> cookies = new LinkedHashMap<String, String>();

		public synchronized Object getMember(String name) {
			if (!name.equals("cookie")) return super.getMember(name);
			return String.join("; ", cookies.values());
		}

		public synchronized void setMember(String name, Object value) {
			if (!name.equals("cookie")) { super.setMember(name, value); return; }
			String pair = value.toString().split(";")[0].trim();
			cookies.put(pair.split("=")[0].trim(), pair);
		}
	}
}
