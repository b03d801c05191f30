/*
 * In cubic levels, replaces the six BoundingBox constructor arguments inside Octree's constructor
 * with a cube centered on the camera section. Other levels keep the vanilla root box.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.CubicClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Octree;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(Octree.class)
public abstract class OctreeMixin {
	// In cubic levels, the root box is a cube centered on the camera section on all three axes.
	@ModifyArgs(
			method = "<init>",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/level/levelgen/structure/BoundingBox;<init>(IIIIII)V"
			)
	)
	private void mc3$cubicVerticalWindow(
			Args args,
			SectionPos cameraSection,
			int renderDistance,
			int sectionsPerChunk,
			int minBlockY
	) {
		if (!CubicClientState.isCubic(Minecraft.getInstance().level)) return;

		int[] bounds = mc3$cubicRootBounds(cameraSection, renderDistance, sectionsPerChunk);
		// Arguments 0 to 5 receive minX, minY, minZ, maxX, maxY, maxZ, matching the order of the
		// BoundingBox(IIIIII) parameters.
		for (int index = 0; index < bounds.length; index++) args.set(index, bounds[index]);
	}

	@Unique
	private static int[] mc3$cubicRootBounds(SectionPos cameraSection, int renderDistance, int sectionsPerChunk) {
		// For example, with render distance 12 the diameter is 25 sections. With 24 sections per
		// chunk, the larger value 25 rounds up to 32, so 16 sections (256 blocks) lie below the
		// origin and the side is 512 blocks. For a camera section origin of (0, 64, 0), the box
		// runs from (-256, -192, -256) to (255, 319, 255).
		int horizontalDiameter = renderDistance * 2 + 1;
		int sideSections = Mth.smallestEncompassingPowerOfTwo(Math.max(horizontalDiameter, sectionsPerChunk));
		// With an even power-of-two side, the camera section sits one section past the center. The
		// box extends 16 sections below it and 15 above in the example.
		int negativeSections = sideSections / 2;
		int sideBlocks = sideSections * 16;
		BlockPos origin = cameraSection.origin();
		int minX = origin.getX() - negativeSections * 16;
		int minY = origin.getY() - negativeSections * 16;
		int minZ = origin.getZ() - negativeSections * 16;
		return new int[] {
				minX,
				minY,
				minZ,
				minX + sideBlocks - 1,
				minY + sideBlocks - 1,
				minZ + sideBlocks - 1
		};
	}
}
