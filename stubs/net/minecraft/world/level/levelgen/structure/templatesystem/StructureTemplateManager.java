// Stand-in for Minecraft (StructureTemplateManager): loads structure templates; inert here.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Structure templates by name. */
public class StructureTemplateManager {
}
