// Stand-in for Minecraft (BiomeManager): biome lookups of a level with its hashed zoom seed.
package net.minecraft.world.level.biome;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

/** Biome access over a noise biome source. */
public class BiomeManager {
	private final NoiseBiomeSource noiseBiomeSource;
	private final long biomeZoomSeed;

	public BiomeManager(NoiseBiomeSource noiseBiomeSource, long biomeZoomSeed) {
		this.noiseBiomeSource = noiseBiomeSource;
		this.biomeZoomSeed = biomeZoomSeed;
	}

	/** The first eight bytes of the SHA-256 of the seed, both little-endian. */
	/** The biome of the quart holding the position (the stand-in does not fuzz quart borders). */
	public Holder<Biome> getBiome(BlockPos pos) {
		return this.noiseBiomeSource.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
	}

	public static long obfuscateSeed(long seed) {
		try {
			byte[] bytes = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(seed).array();
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
			return ByteBuffer.wrap(hash).order(ByteOrder.LITTLE_ENDIAN).getLong();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is unavailable", e);
		}
	}

	/** Biomes by quart position. */
	public interface NoiseBiomeSource {
		Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
	}
}
