package com.dornetor.theatre3.o3.events;

/**
 * Listens to a scene.
 */
public interface SceneListener {
}
