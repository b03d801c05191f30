/*
 * Exposes ClientLevel's private tintCaches map, keyed by ColorResolver, so other code can reach
 * each resolver's BlockTintCache directly instead of through the level's colour lookups.
 */
package dev.mc3.mixin.client;

import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;

import net.minecraft.client.color.block.BlockTintCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ColorResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientLevel.class)
public interface ClientLevelAccessor {
    @Accessor("tintCaches")
    Object2ObjectArrayMap<ColorResolver, BlockTintCache> mc3$getTintCaches();
}
