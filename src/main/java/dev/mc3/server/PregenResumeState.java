package dev.mc3.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * The NBT resume record for one pregeneration request, kept at {@code <dimension>/mc3/pregen.dat}.
 *
 * <p>{@link #resumeColumnPacked()} names the first column a resumed request does <em>not</em> treat as
 * already complete.</p>
 */
record PregenResumeState(int centerChunkX, int centerChunkZ, int radiusChunks, int minCubeY, int maxCubeY,
        int resumeChunkX, int resumeChunkZ, long doneColumns, long failedColumns, long cubesGenerated,
        long bandsCompleted) {
    /** Format version written to and required from the {@code v} tag. */
    static final int FORMAT_VERSION = 1;
    static final String FILE_NAME = "pregen.dat";

    /** The resume state's path inside the dimension directory, in the mc3-owned {@code mc3/} area. */
    static Path stateFile(Path dimensionRoot) {
        return dimensionRoot.resolve("mc3").resolve(FILE_NAME);
    }

    long resumeColumnPacked() {
        return ChunkPos.pack(resumeChunkX, resumeChunkZ);
    }

    CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("v", FORMAT_VERSION);
        tag.putInt("centerX", centerChunkX);
        tag.putInt("centerZ", centerChunkZ);
        tag.putInt("radius", radiusChunks);
        tag.putInt("minCubeY", minCubeY);
        tag.putInt("maxCubeY", maxCubeY);
        tag.putInt("resumeX", resumeChunkX);
        tag.putInt("resumeZ", resumeChunkZ);
        tag.putLong("done", doneColumns);
        tag.putLong("failed", failedColumns);
        tag.putLong("cubes", cubesGenerated);
        tag.putLong("bands", bandsCompleted);
        return tag;
    }

    /** The decoded state, or {@code null} for any missing field or unknown format version. */
    @Nullable
    static PregenResumeState fromNbt(CompoundTag tag) {
        if (tag.getInt("v").orElse(-1) != FORMAT_VERSION) {
            return null;
        }
        Optional<Integer> centerX = tag.getInt("centerX");
        Optional<Integer> centerZ = tag.getInt("centerZ");
        Optional<Integer> radius = tag.getInt("radius");
        Optional<Integer> minCubeY = tag.getInt("minCubeY");
        Optional<Integer> maxCubeY = tag.getInt("maxCubeY");
        Optional<Integer> resumeX = tag.getInt("resumeX");
        Optional<Integer> resumeZ = tag.getInt("resumeZ");
        Optional<Long> done = tag.getLong("done");
        Optional<Long> failed = tag.getLong("failed");
        Optional<Long> cubes = tag.getLong("cubes");
        Optional<Long> bands = tag.getLong("bands");
        if (centerX.isEmpty() || centerZ.isEmpty() || radius.isEmpty() || minCubeY.isEmpty()
                || maxCubeY.isEmpty() || resumeX.isEmpty() || resumeZ.isEmpty() || done.isEmpty()
                || failed.isEmpty() || cubes.isEmpty() || bands.isEmpty()) {
            return null;
        }
        return new PregenResumeState(centerX.get(), centerZ.get(), radius.get(),
                minCubeY.get(), maxCubeY.get(), resumeX.get(), resumeZ.get(),
                done.get(), failed.get(), cubes.get(), bands.get());
    }

    /**
     * Writes the record durably: gzipped NBT to a temporary file in the same directory, then a move
     * over {@code file}, so a failed write leaves the previous record in place.
     */
    static void save(Path file, PregenResumeState state) throws IOException {
        Path parent = file.getParent();
        Files.createDirectories(parent);
        Path temporary = Files.createTempFile(parent, "." + file.getFileName(), ".tmp");
        boolean moved = false;
        try {
            NbtIo.writeCompressed(state.toNbt(), temporary);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            moved = true;
        } finally {
            if (!moved) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    /** The stored record, or {@code null} when none exists or its format is unrecognized. */
    @Nullable
    static PregenResumeState load(Path file) throws IOException {
        if (!Files.exists(file)) {
            return null;
        }
        return fromNbt(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
    }

    /** Removes a completed record. A missing file is already the completed state. */
    static void delete(Path file) throws IOException {
        Files.deleteIfExists(file);
    }
}
