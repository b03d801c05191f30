/*
 * Checks how the layered biome source picks a layer for a quart Y, and which Y and sampler it
 * hands to that layer's own source, using a recording source per layer.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;

import org.junit.jupiter.api.Test;

class LayeredBiomeSourceTest {
    /** Answers its own biome and records the quart Y and sampler it was asked with. */
    static final class Recording extends BiomeSource {
        final Holder<Biome> biome = Holder.direct(new Biome());
        /**
         * Last quart Y and sampler passed in; each call overwrites them.
         */
        int quartY;
        Climate.Sampler sampler;

        @Override
        protected MapCodec<? extends BiomeSource> codec() {
            throw new UnsupportedOperationException();
        }

        @Override
        protected Stream<Holder<Biome>> collectPossibleBiomes() {
            return Stream.of(this.biome);
        }

        @Override
        public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
            this.quartY = quartY;
            this.sampler = sampler;
            return this.biome;
        }
    }

    @Test
    void answersFromTheOwningLayerOrTheNearestOne() {
        var settings = Holder.direct(new NoiseGeneratorSettings(new NoiseSettings(0, 128)));
        Recording low = new Recording();
        Recording high = new Recording();
        var source = new LayeredBiomeSource(List.of(
                new Layer(0, 63, settings, low, true, LayerVerticalMode.ABSOLUTE, LayerRules.DEFAULT),
                new Layer(128, 191, settings, high, false, LayerVerticalMode.TRANSLATED, LayerRules.DEFAULT)));
        Climate.Sampler shared = new Climate.Sampler();
        Climate.Sampler highSampler = new Climate.Sampler();

        // Quart 4 is block 16, inside the absolute low layer, which receives the quart unchanged.
        assertSame(low.biome, source.getNoiseBiome(0, 4, 0, shared));
        assertEquals(4, low.quartY);
        // Quart 37 is block 148 in the translated high layer; 148 - 128 = 20, so its source sees
        // quart 5.
        assertSame(high.biome, source.getNoiseBiome(0, 37, 0, shared));
        assertEquals(5, high.quartY);
        // Gap 64..127: block 80 is nearer the low layer, block 120 the high one (sampled in its native Y).
        assertSame(low.biome, source.getNoiseBiome(0, 20, 0, shared));
        // Block 120 is sampled as 120 - 128 = -8, which is quart -2, below the high layer's native
        // range.
        assertSame(high.biome, source.getNoiseBiome(0, 30, 0, shared));
        assertEquals(-2, high.quartY);

        // Once per-layer samplers are set, the high layer receives its own sampler instead of the
        // one passed to getNoiseBiome.
        source.setLayerSamplers(List.of(new Climate.Sampler(), highSampler));
        source.getNoiseBiome(0, 40, 0, shared);
        assertSame(highSampler, high.sampler);
    }
}
