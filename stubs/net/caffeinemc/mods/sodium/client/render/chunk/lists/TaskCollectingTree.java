// Stand-in for Sodium (task collecting tree): the visitor that gathers sections pending a rebuild.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

public class TaskCollectingTree extends AbstractSectionVisitor {
}
