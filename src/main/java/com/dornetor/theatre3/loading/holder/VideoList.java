package com.dornetor.theatre3.loading.holder;

import java.util.Vector;

/**
 * The video inputs ChromaKeyVideo switches between in multi video mode, by index.
 */
public class VideoList extends Vector
{
}
