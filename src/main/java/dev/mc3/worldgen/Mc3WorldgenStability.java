package dev.mc3.worldgen;

import com.mojang.serialization.Lifecycle;

import dev.mc3.api.Cubic;

import java.util.Optional;

import net.minecraft.core.RegistrationInfo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

/**
 * Registry-lifecycle rules that promote MC3-owned worldgen from experimental to stable.
 */
public final class Mc3WorldgenStability {

	/** Namespace of the known pack that MC3's own data is loaded through. */
	private static final String FABRIC_MOD_PACK_NAMESPACE = "fabric";

	private Mc3WorldgenStability() {
	}

	/**
	 * Promotes an experimental registration in the {@code mc3} namespace to stable when it was loaded through the
	 * MC3 mod pack; every other registration is returned unchanged.
	 */
	public static RegistrationInfo promoteOwnedRegistration(ResourceKey<?> key, RegistrationInfo registrationInfo) {
		// Identity check against the shared experimental instance; stable and deprecated
		// lifecycles fall through unchanged.
		if (registrationInfo.lifecycle() == Lifecycle.experimental()
				&& "mc3".equals(key.identifier().getNamespace())
				&& isMc3ModPack(registrationInfo.knownPackInfo())) {
			// Keeps the original known-pack info so only the lifecycle changes.
			return new RegistrationInfo(registrationInfo.knownPackInfo(), Lifecycle.stable());
		}
		return registrationInfo;
	}

	/**
	 * Promotes an experimental overworld stem to stable when it uses a {@link LayeredChunkGenerator} and the cubic
	 * dimension type; any other stem keeps its lifecycle.
	 */
	public static Lifecycle promoteLayeredOverworld(ResourceKey<LevelStem> key, LevelStem dimension, Lifecycle lifecycle) {
		return promoteLayeredOverworld(key, dimension.type().unwrapKey(),
				dimension.generator() instanceof LayeredChunkGenerator, lifecycle);
	}

	/**
	 * Takes the already extracted pieces so the rule can be checked without building a LevelStem.
	 */
	static Lifecycle promoteLayeredOverworld(
			ResourceKey<LevelStem> key,
			Optional<ResourceKey<DimensionType>> dimensionType,
			boolean layeredGenerator,
			Lifecycle lifecycle) {
		if (lifecycle == Lifecycle.experimental()
				&& LevelStem.OVERWORLD.equals(key)
				&& layeredGenerator
				&& !dimensionType.filter(Cubic.CUBIC_DIMENSION_TYPE::equals).isEmpty()) {
			return Lifecycle.stable();
		}
		return lifecycle;
	}

	/**
	 * Both parts must match, fabric namespace and mc3 id; registrations with no known pack are
	 * never promoted.
	 */
	private static boolean isMc3ModPack(Optional<KnownPack> knownPackInfo) {
		return knownPackInfo
				.filter(pack -> FABRIC_MOD_PACK_NAMESPACE.equals(pack.namespace())
						&& "mc3".equals(pack.id()))
				.isPresent();
	}
}
