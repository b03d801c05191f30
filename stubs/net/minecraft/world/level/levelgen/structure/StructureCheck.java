// Stand-in for Minecraft (StructureCheck): whether a structure can start in a column; inert here.
package net.minecraft.world.level.levelgen.structure;

/** Structure presence checks. */
public class StructureCheck {
}
