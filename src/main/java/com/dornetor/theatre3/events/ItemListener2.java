/*
 * Callbacks for an item being added or removed and for a reset.
 */
package com.dornetor.theatre3.events;

import com.dornetor.theatre3.o3.events.model.Item;

public interface ItemListener2 {
    
    public void onReset();
    
    public void onAdded(Item item);
    
    public void onRemoved(Item item);
}
