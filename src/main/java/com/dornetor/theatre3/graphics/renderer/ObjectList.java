package com.dornetor.theatre3.graphics.renderer;

import java.util.Vector;

/**
 * A list used by <code>Renderer</code>s to attach temporary objects
 */
public class ObjectList extends Vector {

}
