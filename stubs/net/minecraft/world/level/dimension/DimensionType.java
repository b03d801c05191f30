// Stand-in for Minecraft (dimension type): the fixed properties of a kind of dimension.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;

import java.nio.file.Path;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType(boolean hasSkyLight, int minY, int height) {
	/** The folder of a dimension's data under the world folder: the world folder itself for the overworld, else dimensions/<namespace>/<path>. */
	public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
		if (dimension == Level.OVERWORLD) {
			return worldFolder;
		}
		Identifier id = dimension.identifier();
		return worldFolder.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
	}

	/** A type over the overworld's band, Y -64 to 319. */
	public DimensionType(boolean hasSkyLight) {
		this(hasSkyLight, -64, 384);
	}

	/** A registered dimension type, written as its identifier. */
	public static final Codec<Holder<DimensionType>> CODEC = RegistryFixedCodec.create(Registries.DIMENSION_TYPE);
}
