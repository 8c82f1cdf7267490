/*
 * Creates an object that holds only a private, empty Vector of items.
 */
package com.dornetor.theatre3.engine;

import java.util.Vector;

public class ObjectPool
{
    private Vector items = new Vector();

    public ObjectPool()
    {
    }
}
