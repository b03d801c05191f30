/*
 * Rewrites the vertical bounds passed to the view area constructor when compiled geometry is
 * invalidated, giving cubic levels a section window around the camera. Other levels keep the
 * original arguments.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.CubicClientState;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
	// In cubic levels, the view area's vertical section window is centered on the camera.
	@ModifyArgs(
			method = "invalidateCompiledGeometry",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/client/renderer/ViewArea;<init>(Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher;IIIIILnet/minecraft/client/renderer/SectionOcclusionGraph;)V"
			)
	)
	private void mc3$cubicViewAreaYWindow(
			Args args,
			ClientLevel level,
			Options options,
			Camera camera,
			BlockColors blockColors
	) {
		if (!CubicClientState.isCubic(level)) return;

		int renderDistance = args.get(5);
		// The radius is the effective vertical distance plus one section; for example, an
		// effective distance of 8 gives a radius of 9.
		int yRadius = CubicClientState.effectiveVerticalViewDistance(level, renderDistance) + 1;
		int cameraSectionY = SectionPos.of(camera.position()).y();
		// Arguments 3 and 4 become the lowest and highest section Y; a camera section of 4 with
		// radius 9 gives -5 to 13.
		args.set(3, cameraSectionY - yRadius);
		args.set(4, cameraSectionY + yRadius);
	}
}
