/*
 * Key-value store that ConfigLoader reads settings from and writes them to.
 */
package com.dornetor.theatre3.loading;

public interface ValueStore {
	public void setValue(String key, String value);
	public String getValue(String key, String def);
}
