/*
 * Records which dimensions the server declared cubic and their vertical view distance;
 * onLevelConfig fills the map and clear empties it. Lookups try the dimension id, then the
 * dimension type id, before falling back to Cubic.isCubic or a caller-supplied distance, and
 * isWithinCubeView tests a section against a box around the local player.
 */
package dev.mc3.client;

import dev.mc3.api.Cubic;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.server.CubeTrackingView;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.DimensionType;

import org.jspecify.annotations.Nullable;

public final class CubicClientState {
    /**
     * Cubic dimension or dimension type id to the server's vertical view
     * distance.
     */
    private static final Map<Identifier, Integer> CUBIC_LEVELS = new ConcurrentHashMap<>();

    private CubicClientState() {
    }

    /**
     * Compares cubic state and effective vertical distance before and after storing, reloading
     * only if the level ends cubic and was not cubic before or its distance changed; a cubic level
     * moving from 8 to 12 reloads, while a payload for another dimension does nothing.
     */
    public static void onLevelConfig(final Minecraft minecraft, final CubicLevelConfigPayload payload) {
        final ClientLevel level = minecraft.level;
        final boolean wasCubic = isCubic(level);
        final int horizontalDistance = minecraft.options.getEffectiveRenderDistance();
        // Without a level the default is reused below, so nothing compares as changed.
        final int previousVerticalDistance = level == null
            ? Cubic.verticalViewDistance(horizontalDistance)
            : effectiveVerticalViewDistance(level, horizontalDistance);
        // A repeated id overwrites its distance; entries last until clear.
        CUBIC_LEVELS.put(payload.dimension(), payload.verticalViewDistance());
        final boolean isCubic = isCubic(level);
        final int verticalDistance = level == null
            ? previousVerticalDistance
            : effectiveVerticalViewDistance(level, horizontalDistance);
        if (isCubic && (!wasCubic || previousVerticalDistance != verticalDistance)) {
            minecraft.levelExtractor.allChanged();
            ClientPlayerReadiness.onJoin();
        }
    }

    public static void clear() {
        CUBIC_LEVELS.clear();
    }

    public static boolean isCubic(@Nullable final ClientLevel level) {
        if (level == null || level.dimension() == null) {
            return false;
        }
        // Dimension id first, then the dimension type id, then the shared check.
        if (CUBIC_LEVELS.containsKey(level.dimension().identifier())) {
            return true;
        }
        final Optional<? extends ResourceKey<DimensionType>> typeKey = level
            .dimensionTypeRegistration()
            .unwrapKey();
        if (typeKey.isPresent() && CUBIC_LEVELS.containsKey(typeKey.get().identifier())) {
            return true;
        }
        // No server entry matched, so the shared check decides.
        return Cubic.isCubic(level);
    }

    /**
     * Needs a non-null level; a dimension entry beats a type entry, so with only a type entry of 6
     * the result is 6, and with neither it is the fallback.
     */
    public static int verticalViewDistance(final ClientLevel level, final int fallback) {
        Integer configured = CUBIC_LEVELS.get(level.dimension().identifier());
        if (configured == null) {
            final Optional<? extends ResourceKey<DimensionType>> typeKey = level
                .dimensionTypeRegistration()
                .unwrapKey();
            configured = typeKey.map(k -> CUBIC_LEVELS.get(k.identifier())).orElse(null);
        }
        return configured != null ? configured : fallback;
    }

    public static int effectiveVerticalViewDistance(
        final ClientLevel level,
        final int horizontalViewDistance
    ) {
        return verticalViewDistance(level, Cubic.verticalViewDistance(horizontalViewDistance));
    }

    public static boolean isWithinCubeView(final ClientLevel level, final long sectionNode) {
        final Minecraft minecraft = Minecraft.getInstance();
        // With no player, or a player in another level, every section counts as in view.
        if (minecraft.player == null || minecraft.player.level() != level) {
            return true;
        }
        final int horizontalDistance = minecraft.options.getEffectiveRenderDistance();
        final int verticalDistance = effectiveVerticalViewDistance(level, horizontalDistance);
        // sectionNode is a packed section position, unpacked with SectionPos.x, y and z.
        final SectionPos playerSection = SectionPos.of(minecraft.player.position());
        return CubeTrackingView.contains(
            playerSection.x(),
            playerSection.y(),
            playerSection.z(),
            horizontalDistance,
            verticalDistance,
            SectionPos.x(sectionNode),
            SectionPos.y(sectionNode),
            SectionPos.z(sectionNode)
        );
    }
}
