/*
 * A visitor with one visit overload per node type, each given the current layer; the material
 * overload also receives the leaf node and effect it applies to.
 */
package com.dornetor.theatre3.engine.scene.node.visit;

import com.dornetor.theatre3.engine.scene.node.Effect2;
import com.dornetor.theatre3.engine.scene.node.EffectNode;
import com.dornetor.theatre3.engine.scene.node.GroupNode;
import com.dornetor.theatre3.engine.scene.node.MaterialNode;
import com.dornetor.theatre3.engine.scene.node.WrapperNode;

public interface NodeVisitor {

	void visit(GroupNode groupNode, int currentLayer);

	void visit(WrapperNode wrapperNode, int currentLayer);

	void visit(EffectNode leafNode, int currentLayer);

	void visit(MaterialNode materialNode, EffectNode leafNode, Effect2 leafEffect, int currentLayer);
}
