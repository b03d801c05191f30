package dev.mc3.mixin.worldgen;

import com.llamalad7.mixinextras.sugar.Local;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.server.CanonicalChunkSections;
import dev.mc3.server.ElidedColumnSections;
import dev.mc3.server.ExactSectionYs;
import dev.mc3.server.LevelCubeRepository;
import dev.mc3.server.StubCoveredColumns;
import dev.mc3.server.WindowedColumnSections;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SerializableChunkData.class)
public abstract class SerializableChunkDataWindowedSectionsMixin {

    /**
     * Opens the {@link StubCoveredColumns} plan for this column before its sections are copied, so the
     * per-section copy redirect below can recognize covered slots.
     */
    @Inject(method = "copyOf", at = @At("HEAD"))
    private static void mc3$beginStubPlan(
        final ServerLevel level, final ChunkAccess chunk, final CallbackInfoReturnable<SerializableChunkData> cir) {
        // The plan opened here stays open until finishPlan at RETURN, so the copy redirect in
        // between can ask isCoveredSlot about each slot of this column.
        StubCoveredColumns.beginPlan(level, chunk);
    }

    /**
     * Records on the returned snapshot which section Ys are windowed. A stub-covered column replaces its
     * covered sections, schedules the saves of its content cubes and marks itself as stub-covered; any
     * other tall column records the windowed section Ys reported by
     * {@link WindowedColumnSections#columnWindowedSectionYs}.
     */
    @Inject(method = "copyOf", at = @At("RETURN"))
    private static void mc3$recordWindowedSections(
        final ServerLevel level, final ChunkAccess chunk, final CallbackInfoReturnable<SerializableChunkData> cir
    ) {
        // Finished before any early return, so the plan opened at HEAD is consumed even when the
        // config is off, the level is not cubic or the column is not tall.
        final var stubScan = StubCoveredColumns.finishPlan(chunk);
        if (Mc3Config.get().windowedColumnSections && Cubic.isCubic(level)) {
        if (!CanonicalChunkSections.isTallLevel(chunk)) {
            return;
        }
        // The cast through Object reaches the fields this mixin adds to SerializableChunkData.
        final var self = (SerializableChunkDataWindowedSectionsMixin) (Object) cir.getReturnValue();
        if (stubScan != null) {
            final var covered = cir.getReturnValue();
            StubCoveredColumns.replaceCoveredSections(
                covered.containerFactory(), covered.sectionData(), stubScan.sectionYs());
            if (stubScan.hasFlushWork()) {
                // schedule the content cube saves; write() awaits them before marking the column.
                final var repository = LevelCubeRepository.getIfPresentOrNull(level);
                if (repository == null) {
                    // Failing the save here means no stub marker is written for content cubes that
                    // were never flushed.
                    throw new IllegalStateException("Stub-covered column save of " + chunk.getPos()
                        + " cannot flush its content cubes: the level has no cube repository");
                }
                self.mc3$stubCubeSaves = StubCoveredColumns.scheduleCubeSaves(repository, stubScan);
            }
            // sectionYs must be non-empty here, or the write-time check on mc3$windowedSectionYs
            // returns early and neither the windowed marker nor the stub marker is written.
            self.mc3$stubCoveredColumn = true;
            self.mc3$windowedLevel = level;
            self.mc3$windowedSectionYs = stubScan.sectionYs();
        } else {
            final var windowedYs = WindowedColumnSections.columnWindowedSectionYs(chunk);
            // With no windowed Ys the fields stay null, so write leaves the tag unpatched.
            if (windowedYs.length == 0) {
                return;
            }
            self.mc3$windowedLevel = level;
            self.mc3$windowedSectionYs = windowedYs;
        }
        }
    }

    /**
     * Skips the section copy for slots whose contents are not serialized from the copy: stub-covered
     * slots, and shared canonical air sections without light data whose uniform biome is registry-backed.
     */
    @Redirect(
        method = "copyOf",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/LevelChunkSection;copy()Lnet/minecraft/world/level/chunk/LevelChunkSection;"
        ))
    private static LevelChunkSection mc3$skipCopyForElidableSlot(
        final LevelChunkSection live, final ServerLevel level, final ChunkAccess chunk,
        @Local(ordinal = 2) @Nullable final DataLayer blockLight,
        @Local(ordinal = 3) @Nullable final DataLayer skyLight
    ) {
        // covered slots are replaced on the snapshot after copyOf returns.
        if (StubCoveredColumns.isCoveredSlot(chunk, live)) {
            // The live section is returned uncopied because replaceCoveredSections overwrites this
            // slot on the snapshot at RETURN.
            return live;
        }
        // Only slots with no block light and no sky light qualify, and only when the config is on
        // and the level is cubic.
        if (blockLight == null && skyLight == null
            && Mc3Config.get().elideCanonicalAirSections && Cubic.isCubic(level)
            && CanonicalChunkSections.isCanonicalShared(live) && live.hasOnlyAir()) {
            final var biome = CanonicalChunkSections.uniformBiome(live);
            // the elided marker can only name a registered biome.
            if (biome != null && biome.unwrapKey().isPresent()) {
                // The shared instance is returned uncopied, and mc3$elideCanonicalAirSections then
                // takes elided slots out of the snapshot's section data.
                return live;
            }
        }
        return live.copy();
    }

    /**
     * Elides canonical air sections from the snapshot's section data and remembers them so
     * {@code write} can record the elided marker.
     */
    @Inject(method = "copyOf", at = @At("RETURN"))
    private static void mc3$elideCanonicalAirSections(
        final ServerLevel level, final ChunkAccess chunk, final CallbackInfoReturnable<SerializableChunkData> cir
    ) {
        if (Mc3Config.get().elideCanonicalAirSections && Cubic.isCubic(level)) {
            final var snapshot = cir.getReturnValue();
            final var elided = ElidedColumnSections.elideFromSectionData(chunk, snapshot.sectionData());
            if (!elided.isEmpty()) {
                ((SerializableChunkDataWindowedSectionsMixin) (Object) snapshot).mc3$elidedSections = elided;
            }
        }
    }

    // the byte "Y" key cannot hold every section Y, so the exact value from SectionData.y is written beside it.
    @Redirect(
        method = "write",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/nbt/CompoundTag;putByte(Ljava/lang/String;B)V"
        ))
    private void mc3$writeExactSectionY(
        final CompoundTag tag, final String key, final byte value, @Local final SerializableChunkData.SectionData section
    ) {
        // Every putByte in write passes through here, so the call is always made and only the "Y"
        // key gets the exact marker beside it.
        tag.putByte(key, value);
        if ("Y".equals(key)) {
            ExactSectionYs.writeExactMarker(tag, section.y());
        }
    }

    /**
     * Finishes the windowed sections of the written tag. A stub-covered column waits for its cube saves
     * and verifies coverage before writing the windowed and stub markers; any other windowed column has
     * its serialized sections patched before the windowed marker is written. Failures re-mark the live
     * chunk unsaved so a later save retries.
     */
    @Inject(method = "write", at = @At("RETURN"))
    private void mc3$patchWindowedSections(final CallbackInfoReturnable<CompoundTag> cir) {
        // Snapshots that were neither copied with windowed Ys nor parsed with a windowed marker
        // leave this null, and are written unchanged.
        if (mc3$windowedSectionYs == null || mc3$windowedSectionYs.length == 0) {
            return;
        }
        final var self = (SerializableChunkData) (Object) this;
        final var tag = cir.getReturnValue();
        // This is null on a parsed snapshot, so no authority is passed and the retry callback does
        // nothing.
        final var level = mc3$windowedLevel;
        if (mc3$stubCoveredColumn) {
            // A null list means no flush work was scheduled and is awaited as an empty list. The
            // save, then the check, then the markers: neither marker is written unless
            // awaitCubeSaves and verifyCovered both return.
            StubCoveredColumns.awaitCubeSaves(mc3$stubCubeSaves == null ? List.of() : mc3$stubCubeSaves,
                self.chunkPos(), () -> mc3$remarkUnsaved(level, self.chunkPos()));
            StubCoveredColumns.verifyCovered(self.chunkPos(), mc3$windowedSectionYs,
                level == null ? null : StubCoveredColumns.coverageAuthorityFor(level),
                () -> mc3$remarkUnsaved(level, self.chunkPos()));
            WindowedColumnSections.writeWindowedMarker(tag, mc3$windowedSectionYs);
            StubCoveredColumns.writeStubMarker(tag);
            return;
        }
        WindowedColumnSections.patchSerializedSections(self.containerFactory(), self.chunkPos(),
            mc3$windowedSectionYs, tag, level == null ? null : WindowedColumnSections.authorityFor(level),
            () -> mc3$remarkUnsaved(level, self.chunkPos()));
        WindowedColumnSections.writeWindowedMarker(tag, mc3$windowedSectionYs);
    }

    /**
     * This runs apart from the windowed patch, so a column can carry the elided marker with or
     * without the windowed marker.
     */
    @Inject(method = "write", at = @At("RETURN"))
    private void mc3$writeElidedMarker(final CallbackInfoReturnable<CompoundTag> cir) {
        if (mc3$elidedSections != null && !mc3$elidedSections.isEmpty()) {
            ElidedColumnSections.writeElidedMarker(cir.getReturnValue(), mc3$elidedSections);
        }
    }

    // marks the loaded chunk unsaved again on the server thread.
    @Unique
    private static void mc3$remarkUnsaved(final ServerLevel level, final ChunkPos pos) {
        // The level is null on snapshots produced by parse, so there is no live chunk to re-mark.
        if (level == null) {
            return;
        }
        // Re-marking runs as a task on the server thread. If the chunk is unloaded by then,
        // getChunkNow gives null and the retry is dropped.
        level.getServer().execute(() -> {
            final LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
            if (chunk != null) {
                chunk.markUnsaved();
            }
        });
    }

    @Unique
    private ServerLevel mc3$windowedLevel;
    @Unique
    private int[] mc3$windowedSectionYs;
    // canonical air sections elided from this snapshot; see ElidedColumnSections#writeElidedMarker.
    @Unique
    private List<ElidedColumnSections.ElidedSection> mc3$elidedSections;
    @Unique
    private boolean mc3$stubCoveredColumn;
    // flush futures of the stub-covered path, awaited before the stub marker is written.
    @Unique
    private List<CompletableFuture<Void>> mc3$stubCubeSaves;

    /**
     * Block entities in windowed sections are removed from the tag before parse reads it. This is
     * skipped when the config is off, while the windowed Ys are still recorded at RETURN.
     */
    @Inject(method = "parse", at = @At("HEAD"))
    private static void mc3$stripWindowedBlockEntities(
        final LevelHeightAccessor level, final PalettedContainerFactory factory, final CompoundTag tag,
        final CallbackInfoReturnable<SerializableChunkData> cir
    ) {
        if (!Mc3Config.get().windowedColumnSections) {
            return;
        }
        final var windowedSections = WindowedColumnSections.readWindowedMarker(tag);
        if (windowedSections.length == 0) {
            return;
        }
        WindowedColumnSections.stripBlockEntitiesInWindowedSections(tag, windowedSections);
    }

    @Inject(method = "parse", at = @At("RETURN"))
    private static void mc3$parseWindowedSections(
        final LevelHeightAccessor level, final PalettedContainerFactory factory, final CompoundTag tag,
        final CallbackInfoReturnable<SerializableChunkData> cir
    ) {
        final var data = cir.getReturnValue();
        if (data == null) {
            return;
        }
        final var windowedSections = WindowedColumnSections.readWindowedMarker(tag);
        if (windowedSections.length == 0) {
            return;
        }
        ((SerializableChunkDataWindowedSectionsMixin) (Object) data).mc3$windowedSectionYs = windowedSections;
    }

    @Inject(method = "parse", at = @At("RETURN"))
    private static void mc3$parseElidedSections(
        final LevelHeightAccessor level, final PalettedContainerFactory factory, final CompoundTag tag,
        final CallbackInfoReturnable<SerializableChunkData> cir
    ) {
        final var data = cir.getReturnValue();
        if (data == null) {
            return;
        }
        final var elided = ElidedColumnSections.readElidedMarker(tag);
        if (!elided.isEmpty()) {
            ((SerializableChunkDataWindowedSectionsMixin) (Object) data).mc3$elidedSections = elided;
        }
    }

    @Inject(method = "parse", at = @At("RETURN"))
    private static void mc3$repairExactSectionYs(
        final LevelHeightAccessor level, final PalettedContainerFactory factory, final CompoundTag tag,
        final CallbackInfoReturnable<SerializableChunkData> cir
    ) {
        final var data = cir.getReturnValue();
        if (data == null) {
            return;
        }
        // This runs on every parse, whatever the config, and fixes section Ys from the exact
        // markers written beside the byte "Y".
        ExactSectionYs.repairParsedSectionYs(level, tag, data.sectionData());
    }

    @Inject(method = "read", at = @At("RETURN"))
    private void mc3$installMarkedSections(
        final ServerLevel level, final PoiManager poiManager, final RegionStorageInfo info,
        final ChunkPos chunkPos, final CallbackInfoReturnable<ProtoChunk> cir
    ) {
        final var protoChunk = cir.getReturnValue();
        if (protoChunk == null) {
            return;
        }
        // elided sections are restored whenever the marker is present, independent of the config.
        if (mc3$elidedSections != null && !mc3$elidedSections.isEmpty()) {
            // Restoring needs the biome resolver, which throws on any biome name the registry
            // cannot resolve, so a bad marker fails the load.
            ElidedColumnSections.restoreElidedSections(
                protoChunk, mc3$elidedSections, level.palettedContainerFactory(), mc3$biomeResolver(level));
        }
        // Unlike elided sections, windowed placeholders are installed only while the config is on.
        if (Mc3Config.get().windowedColumnSections && mc3$windowedSectionYs != null && mc3$windowedSectionYs.length != 0) {
            WindowedColumnSections.installMarkedPlaceholders(
                protoChunk, mc3$windowedSectionYs, level.palettedContainerFactory());
        }
    }

    @Unique
    private static Function<String, Holder<Biome>> mc3$biomeResolver(
            final ServerLevel level) {
        final var biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
        return (name) -> {
            final var id = Identifier.tryParse(name);
            // tryParse returns null for a malformed name. That case and an unregistered key both
            // reach the same exception below.
            final var holder = id == null ? null : biomes.get(ResourceKey.create(Registries.BIOME, id))
                .orElse(null);
            if (holder == null) {
                throw new IllegalStateException("Elided-section marker references unknown biome '" + name + "'");
            }
            return holder;
        };
    }
}
