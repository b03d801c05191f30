package dev.mc3.mixin.lighting;

import dev.mc3.lighting.DirectSkyExposureCache;
import dev.mc3.server.CanonicalChunkSections;

import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Reports the canonical all-air sections shared between columns as shared empty, so no column's
 * {@link DirectSkyExposureCache} tracks them. On the client the sparse-shell section mixin, of
 * higher priority, answers instead and covers both kinds of shared section.
 */
@Mixin(value = LevelChunkSection.class, priority = 900)
public abstract class LevelChunkSectionSharedEmptyMixin implements DirectSkyExposureCache.SharedEmptySection {

    @Override
    public boolean mc3$isSharedEmpty() {
        return CanonicalChunkSections.isCanonicalShared((LevelChunkSection) (Object) this);
    }
}
