/*
 * Gives read access to a heightmap's private packed BitStorage data through a generated Mixin
 * accessor.
 */
package dev.mc3.mixin.client;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Heightmap.class)
public interface HeightmapAccessor {
	@Accessor("data")
	BitStorage mc3$getData();
}
