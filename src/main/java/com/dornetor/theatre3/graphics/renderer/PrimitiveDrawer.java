package com.dornetor.theatre3.graphics.renderer;

/**
 * Draws primitives for a renderer (JoglPrimitiveDrawer).
 */
public interface PrimitiveDrawer {
}
