/*
 * Fixed-length indexed store of Picture references; every slot is null until setImage fills it.
 */
package com.dornetor.theatre3.graphics;

public class ImageArray {
    
    private Picture[] images = null;
    
    public ImageArray(int length) {
        images = new Picture[length];
    }
    
    public Picture getImage(int index) {
        return images[index];
    }
    
    public void setImage(int index, Picture image) {
        images[index] = image;
    }
    
}
