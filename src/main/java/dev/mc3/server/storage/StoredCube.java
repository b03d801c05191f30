/*
 * Holds one cube's complete saved state, including terrain payload, light, block entities, tick
 * lists, status and provenance. The compact constructor validates every input and copies arrays
 * and lists, and the array accessors hand out copies, so an instance cannot be changed after
 * construction. equals and hashCode compare arrays by content rather than by identity.
 * encodeSection and decodeSection convert between a runtime LevelChunkSection and the payload
 * bytes, and withDirty changes only the dirty flag.
 */
package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable full persistence snapshot for one cube.
 *
 * <p>It binds section terrain, block entities, both tick queues, and the chunk
 * lifecycle status that describes those structures.
 */
public record StoredCube(
    CubePos position,
    byte[] sectionPayload,
    short[] postProcessing,
    @Nullable byte[] skyLight,
    @Nullable byte[] blockLight,
    List<StoredBlockEntity> blockEntities,
    List<StoredTick> blockTicks,
    List<StoredTick> fluidTicks,
    ChunkStatus status,
    CubeTerrainProvenance terrainProvenance,
    boolean dirty,
    long inhabitedTime,
    long lastUpdate) {
  /**
   * 16 * 1024 * 1024 = 16,777,216 bytes, the upper bound quoted in the constructor's error
   * message.
   */
  public static final int MAX_SECTION_PAYLOAD_BYTES = 16 * 1024 * 1024;

  /** Compatibility constructor that records legacy/unknown terrain provenance. */
  public StoredCube(
      final CubePos position,
      final byte[] sectionPayload,
      final short[] postProcessing,
      @Nullable final byte[] skyLight,
      @Nullable final byte[] blockLight,
      final List<StoredBlockEntity> blockEntities,
      final List<StoredTick> blockTicks,
      final List<StoredTick> fluidTicks,
      final ChunkStatus status,
      final boolean dirty,
      final long inhabitedTime,
      final long lastUpdate) {
    this(
        position,
        sectionPayload,
        postProcessing,
        skyLight,
        blockLight,
        blockEntities,
        blockTicks,
        fluidTicks,
        status,
        CubeTerrainProvenance.legacyUnknown(),
        dirty,
        inhabitedTime,
        lastUpdate);
  }

  /**
   * Parameters are reassigned to validated copies before the compiler assigns the fields, so later
   * changes to the caller's arrays or lists do not reach this record.
   */
  public StoredCube {
    Objects.requireNonNull(position, "position");
    Objects.requireNonNull(sectionPayload, "sectionPayload");
    if (sectionPayload.length == 0 || sectionPayload.length > MAX_SECTION_PAYLOAD_BYTES) {
      throw new IllegalArgumentException(
          "Section payload must contain 1..16777216 bytes, got " + sectionPayload.length);
    }
    sectionPayload = sectionPayload.clone();
    Objects.requireNonNull(postProcessing, "postProcessing");
    // At most 4096 offsets, each of which must fit in 12 bits (0..4095) when read as unsigned.
    if (postProcessing.length > 4096) {
      throw new IllegalArgumentException("A cube cannot contain more than 4096 post-processing offsets");
    }
    // Cloning before the loop means the values checked are exactly the ones stored. Worked
    // example: short -1 reads unsigned as 65535 and is rejected, while 0x0FFF reads as 4095 and
    // passes.
    postProcessing = postProcessing.clone();
    for (final short offset : postProcessing) {
      if (Short.toUnsignedInt(offset) > 4095) {
        throw new IllegalArgumentException(
            "Cube-local post-processing offset uses more than 12 bits: "
                + Short.toUnsignedInt(offset));
      }
    }
    // Either light array may be null; a non-null array must have DataLayer.SIZE bytes.
    skyLight = copyLight(skyLight, "skyLight");
    blockLight = copyLight(blockLight, "blockLight");
    // List.copyOf produces unmodifiable lists and rejects null elements.
    blockEntities = List.copyOf(Objects.requireNonNull(blockEntities, "blockEntities"));
    blockTicks = List.copyOf(Objects.requireNonNull(blockTicks, "blockTicks"));
    fluidTicks = List.copyOf(Objects.requireNonNull(fluidTicks, "fluidTicks"));
    Objects.requireNonNull(status, "status");
    Objects.requireNonNull(terrainProvenance, "terrainProvenance");
    // Only inhabitedTime is range-checked; lastUpdate accepts any value.
    if (inhabitedTime < 0L) {
      throw new IllegalArgumentException("Inhabited time must not be negative");
    }
  }

  @Override
  public byte[] sectionPayload() {
    // Returning a copy keeps the stored array immutable; each call allocates a new array.
    return this.sectionPayload.clone();
  }

  @Override
  public short[] postProcessing() {
    return this.postProcessing.clone();
  }

  @Override
  public @Nullable byte[] skyLight() {
    return this.skyLight == null ? null : this.skyLight.clone();
  }

  @Override
  public @Nullable byte[] blockLight() {
    return this.blockLight == null ? null : this.blockLight.clone();
  }

  /** Serializes a section with its own buffer codec. */
  public static byte[] encodeSection(final LevelChunkSection section) {
    Objects.requireNonNull(section, "section");
    // The serialized size is only the initial capacity; the Netty buffer grows if write needs
    // more.
    final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer(section.getSerializedSize()));
    try {
      section.write(buffer);
      // Copies exactly the bytes written; the finally block releases the buffer even when write
      // throws.
      final byte[] payload = new byte[buffer.readableBytes()];
      buffer.readBytes(payload);
      return payload;
    } finally {
      buffer.release();
    }
  }

  /**
   * Reconstructs a runtime section from the stored payload, rejecting trailing bytes.
   */
  public LevelChunkSection decodeSection(final PalettedContainerFactory containerFactory) throws IOException {
    Objects.requireNonNull(containerFactory, "containerFactory");
    // wrappedBuffer reads the internal array in place, which is acceptable because decoding only
    // reads from it.
    final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(this.sectionPayload));
    try {
      final LevelChunkSection section = new LevelChunkSection(containerFactory);
      section.read(buffer);
      // Leftover bytes mean the payload holds more than one section's data, so it is rejected
      // rather than partly used.
      if (buffer.isReadable()) {
        throw new IOException("Cube section payload has " + buffer.readableBytes()
            + " trailing bytes at " + this.position);
      }
      return section;
    } catch (final RuntimeException failure) {
      throw new IOException("Could not decode cube section at " + this.position, failure);
    } finally {
      buffer.release();
    }
  }

  public StoredCube withDirty(final boolean nextDirty) {
    // Returns this instance unchanged when the flag already matches; otherwise the canonical
    // constructor copies the arrays again.
    if (this.dirty == nextDirty) {
      return this;
    }
    return new StoredCube(
        this.position,
        this.sectionPayload,
        this.postProcessing,
        this.skyLight,
        this.blockLight,
        this.blockEntities,
        this.blockTicks,
        this.fluidTicks,
        this.status,
        this.terrainProvenance,
        nextDirty,
        this.inhabitedTime,
        this.lastUpdate);
  }

  @Override
  public boolean equals(final Object candidate) {
    if (this == candidate) {
      return true;
    }
    if (!(candidate instanceof StoredCube other)) {
      return false;
    }
    return this.dirty == other.dirty
        && this.inhabitedTime == other.inhabitedTime
        && this.lastUpdate == other.lastUpdate
        && this.position.equals(other.position)
        && Arrays.equals(this.sectionPayload, other.sectionPayload)
        && Arrays.equals(this.postProcessing, other.postProcessing)
        && Arrays.equals(this.skyLight, other.skyLight)
        && Arrays.equals(this.blockLight, other.blockLight)
        && this.blockEntities.equals(other.blockEntities)
        && this.blockTicks.equals(other.blockTicks)
        && this.fluidTicks.equals(other.fluidTicks)
        && this.status == other.status
        && this.terrainProvenance.equals(other.terrainProvenance);
  }

  @Override
  public int hashCode() {
    int result = Objects.hash(
        this.position,
        this.blockEntities,
        this.blockTicks,
        this.fluidTicks,
        this.status,
        this.terrainProvenance,
        this.dirty,
        this.inhabitedTime,
        this.lastUpdate);
    // Array hashes are folded in separately, and Arrays.hashCode gives 0 for a null light array,
    // matching how equals treats two null arrays as equal.
    result = 31 * result + Arrays.hashCode(this.sectionPayload);
    result = 31 * result + Arrays.hashCode(this.postProcessing);
    result = 31 * result + Arrays.hashCode(this.skyLight);
    return 31 * result + Arrays.hashCode(this.blockLight);
  }

  /**
   * Validates the length of a non-null light array and returns a copy of it; null stays null.
   */
  private static @Nullable byte[] copyLight(@Nullable final byte[] light, final String name) {
    if (light == null) {
      return null;
    }
    if (light.length != DataLayer.SIZE) {
      throw new IllegalArgumentException(name + " must contain exactly 2048 bytes, got " + light.length);
    }
    return light.clone();
  }
}
