/*
 * Keeps one static Vector of every registered holder. getHolders returns that live Vector, not a
 * copy, so callers see later registrations and removals.
 */
package com.dornetor.theatre3.loading.holder;

import java.util.Vector;

public class HolderRegistry
{
	private static Vector holders = new Vector();

	public static void register(AbstractHolder holder)
	{
		holders.add(holder);
	}

	public static void unregister(AbstractHolder holder)
	{
		holders.remove(holder);
	}

	public static Vector getHolders()
	{
		return holders;
	}
}
