/*
 * Makes RenderSectionRegion implement DirectSkyLevelProvider by returning the client level it was
 * built with. The level is read through a shadowed private final field.
 */
package dev.mc3.mixin.client;

import dev.mc3.lighting.DirectSkyLevelProvider;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(RenderSectionRegion.class)
public abstract class RenderSectionRegionDirectSkyMixin implements DirectSkyLevelProvider {
	@Shadow
	@Final
	private ClientLevel level;

	@Override
	public ClientLevel mc3$directSkyLevel() {
		return this.level;
	}
}
