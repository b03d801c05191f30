// Stand-in for Minecraft (JigsawJunction): where two jigsaw pieces connect.
package net.minecraft.world.level.levelgen.structure.pools;

/** A jigsaw connection: its source position, ground Y, vertical delta and destination projection. */
public class JigsawJunction {
	private final int sourceX;
	private final int sourceGroundY;
	private final int sourceZ;
	private final int deltaY;
	private final StructureTemplatePool.Projection destProjection;

	public JigsawJunction(int sourceX, int sourceGroundY, int sourceZ, int deltaY, StructureTemplatePool.Projection destProjection) {
		this.sourceX = sourceX;
		this.sourceGroundY = sourceGroundY;
		this.sourceZ = sourceZ;
		this.deltaY = deltaY;
		this.destProjection = destProjection;
	}

	public int getSourceX() {
		return this.sourceX;
	}

	public int getSourceGroundY() {
		return this.sourceGroundY;
	}

	public int getSourceZ() {
		return this.sourceZ;
	}

	public int getDeltaY() {
		return this.deltaY;
	}

	public StructureTemplatePool.Projection getDestProjection() {
		return this.destProjection;
	}
}
