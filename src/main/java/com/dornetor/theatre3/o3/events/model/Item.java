package com.dornetor.theatre3.o3.events.model;

/**
 * An item that item listeners are told about.
 */
public interface Item {
}
