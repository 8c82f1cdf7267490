package com.dornetor.theatre3.mesh;

import java.util.Hashtable;

/**
 * Holds bones in a registry
 */
public class BoneRegistry
{
    private Hashtable bones = new Hashtable();

    /**
     * Creates new BoneRegistry
     */
    public BoneRegistry()
    {
    }

    /**
     * Adds bone to this registry
     * 
     * @param bone
     *            Bone to add
     */
    public void addBone(Bone bone)
    {
        // Bones are keyed by name, so a second bone with the same name replaces the first. A null
        // name throws.
        bones.put(bone.getName(), bone);
    }

    /**
     * Returns the bones; the order stays the same while no bone is added
     */
    public Bone[] getBones()
    {
        return (Bone[]) bones.values().toArray(new Bone[bones.size()]);
    }
}
