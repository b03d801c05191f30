package dev.mc3.mixin.lighting;

import dev.mc3.lighting.DirectSkyExposureCache;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives each chunk its {@link DirectSkyExposureCache}, created on the first query, and rebinds
 * sections swapped into the chunk to it once it exists.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkDirectSkyMixin implements DirectSkyExposureCache.Holder {

    @Unique private volatile DirectSkyExposureCache mc3$directSkyExposureCache;

    @Override
    public DirectSkyExposureCache mc3$directSkyExposureCache() {
        DirectSkyExposureCache cache = this.mc3$directSkyExposureCache;
        if (cache == null) {
            synchronized (this) {
                cache = this.mc3$directSkyExposureCache;
                if (cache == null) {
                    cache = new DirectSkyExposureCache((LevelChunk) (Object) this);
                    this.mc3$directSkyExposureCache = cache;
                }
            }
        }
        return cache;
    }

    // Without a cache nothing is cached yet; the first build tracks the sections it reads.
    @Override
    public void mc3$rebindDirectSkySection(LevelChunkSection section, int sectionY) {
        DirectSkyExposureCache cache = this.mc3$directSkyExposureCache;
        if (cache != null) {
            cache.rebindSection(section, sectionY);
        }
    }
}
