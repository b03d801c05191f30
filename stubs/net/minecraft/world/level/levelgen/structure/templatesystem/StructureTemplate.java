// Stand-in for Minecraft (structure template): a saved structure's palettes of block and jigsaw infos.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
	/** One palette of the template's blocks, with its cached per-block and jigsaw lists. */
	public static final class Palette {
	}

	/** One block of a palette. */
	public static class StructureBlockInfo {
	}

	/** One jigsaw block of a palette. */
	public static class JigsawBlockInfo {
	}
}
