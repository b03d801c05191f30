/*
 * Gives feature decoration a world view built around one target column. The constructor copies a
 * 5x5 block of columns, limited to the window's cube span, out of a terrain source into private
 * proto chunks. Reads go to those columns, or to a lazily copied read-only ring out to Chebyshev
 * distance 8, and fail past it. Block writes land only in the 5x5 columns: writes into other
 * columns within build height are kept as swallowed writes, and ticks and new entities outside the
 * window are dropped. After decoration the caller reads results back through the target-column
 * accessors, the tick and entity lists and the swallowed writes. Light is stubbed to full sky
 * light, and members that need a server level throw when none was given.
 */
package dev.mc3.worldgen;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

import org.jspecify.annotations.Nullable;

/// Decoration-time world view over a 5x5-column window of cubes around a target column.
public final class CubeWorldGenRegion implements WorldGenLevel {
    /// Radius of the feature origin ring (1 = 3x3 columns around the target).
    public static final int FEATURE_ORIGIN_RADIUS = 1;

    /// Radius of the writable window (2 = 5x5 columns).
    public static final int READ_RADIUS = 2;

    /// Outer radius of the read-only ring of columns beyond the window
    /// (8 = 17x17 columns).
    public static final int READ_ONLY_RING_RADIUS = 8;

    /**
     * Center of the 5x5 window; distance checks and the target-column accessors all key off it.
     */
    private final ChunkPos targetColumn;
    /**
     * Target span of cubes; the constructor requires it to lie inside the window span.
     */
    private final int targetMinCubeY;
    private final int targetMaxCubeY;
    /**
     * Inclusive cube Y bounds of the window; each column holds one section per cube in this range.
     */
    private final int windowMinCubeY;
    private final int windowMaxCubeY;
    /**
     * Lowest block Y of the window, windowMinCubeY times 16.
     */
    private final int minY;
    /**
     * Window height in blocks, 16 per cube.
     */
    private final int height;
    private final TerrainSource terrain;
    private final long seed;
    private final RegistryAccess registryAccess;
    private final PalettedContainerFactory containerFactory;
    private final int seaLevel;
    private final RandomSource random;
    private final @Nullable ServerLevel level;
    private final BiomeManager biomeManager;
    private final LevelLightEngine lightEngine;

    /**
     * The 25 writable window columns keyed by packed chunk position, all filled in the constructor
     * and never added to later.
     */
    private final Long2ObjectMap<ProtoChunk> columns = new Long2ObjectOpenHashMap<>();
    /// Lazily built read-only ring columns; block writes never land here.
    private final Long2ObjectMap<ProtoChunk> readOnlyRing = new Long2ObjectOpenHashMap<>();
    /**
     * Writes into columns outside the window, kept in arrival order.
     */
    private final List<SwallowedWrite> swallowedWrites = new ArrayList<>();

    /**
     * Ticks accepted inside the window, filled through the tick access objects below.
     */
    private final List<ScheduledTick<Block>> blockTicks = new ArrayList<>();
    private final List<ScheduledTick<Fluid>> fluidTicks = new ArrayList<>();
    /**
     * Entities whose block position was inside the window when added.
     */
    private final List<Entity> freshEntities = new ArrayList<>();
    /**
     * Each tick access appends to its own list above, so block and fluid ticks stay separate.
     */
    private final LevelTickAccess<Block> blockTickAccess = new RegionTickAccess<>(blockTicks);
    private final LevelTickAccess<Fluid> fluidTickAccess = new RegionTickAccess<>(fluidTicks);
    /**
     * Running counter given to each created tick to order ticks that share timing.
     */
    private long subTickCount;
    /**
     * Set through setCurrentlyGenerating; null when no feature is named.
     */
    private @Nullable Supplier<String> currentlyGenerating;

    public CubeWorldGenRegion(
            final ChunkPos targetColumn,
            final int targetMinCubeY,
            final int targetMaxCubeY,
            final int windowMinCubeY,
            final int windowMaxCubeY,
            final TerrainSource terrain,
            final long seed,
            final RegistryAccess registryAccess,
            final PalettedContainerFactory containerFactory,
            final int seaLevel,
            final RandomSource random,
            final @Nullable ServerLevel level) {
        // Requires windowMin <= targetMin <= targetMax <= windowMax; for example target [0, 0]
        // with window [-1, 1] passes, while window [1, 3] for the same target throws because it
        // misses cube 0.
        if (targetMinCubeY > targetMaxCubeY || windowMinCubeY > targetMinCubeY || windowMaxCubeY < targetMaxCubeY) {
            throw new IllegalArgumentException("Cube region window [" + windowMinCubeY + ", " + windowMaxCubeY
                    + "] must contain the target span [" + targetMinCubeY + ", " + targetMaxCubeY + "]");
        }
        this.targetColumn = Objects.requireNonNull(targetColumn, "targetColumn");
        this.targetMinCubeY = targetMinCubeY;
        this.targetMaxCubeY = targetMaxCubeY;
        this.windowMinCubeY = windowMinCubeY;
        this.windowMaxCubeY = windowMaxCubeY;
        // Cube to block Y is a multiply by 16: window cubes -2..1 give minY -32 and 4 cubes, so
        // height 64, covering block Y -32..31.
        this.minY = windowMinCubeY << 4;
        this.height = (windowMaxCubeY - windowMinCubeY + 1) << 4;
        this.terrain = Objects.requireNonNull(terrain, "terrain");
        this.seed = seed;
        this.registryAccess = Objects.requireNonNull(registryAccess, "registryAccess");
        this.containerFactory = Objects.requireNonNull(containerFactory, "containerFactory");
        this.seaLevel = seaLevel;
        this.random = Objects.requireNonNull(random, "random");
        this.level = level;
        // The biome manager reads noise biomes back through this region's getUncachedNoiseBiome,
        // using the hashed world seed.
        this.biomeManager = new BiomeManager(this, BiomeManager.obfuscateSeed(seed));
        // The light engine's chunk getter never returns chunks, so no real light data is kept.
        this.lightEngine = new WorldgenLightEngine(new RegionLightChunkGetter());

        // Fills the window columns from target x-2..x+2 and z-2..z+2 up front; every later write
        // check tests membership in this map.
        for (int x = targetColumn.x() - READ_RADIUS; x <= targetColumn.x() + READ_RADIUS; x++) {
            for (int z = targetColumn.z() - READ_RADIUS; z <= targetColumn.z() + READ_RADIUS; z++) {
                final ProtoChunk column = buildColumn(x, z);
                this.columns.put(column.getPos().pack(), column);
            }
        }
    }

    /// Supplies the window's terrain one column x cube at a time.
    @FunctionalInterface
    public interface TerrainSource {
        /**
         * Must return a section for any column and cube asked for; buildColumn and
         * getUncachedNoiseBiome use the result without a null check.
         */
        LevelChunkSection section(int chunkX, int chunkZ, int cubeY);
    }

    /// A block write that fell outside the window, recorded instead of applied.
    public record SwallowedWrite(BlockPos pos, BlockState state) {
    }

    /**
     * Builds one column with one section per window cube, bottom up, each holding copies of the
     * source section's block states and biomes so decoration edits stay out of the terrain source;
     * used for the window and, on demand, for ring columns.
     */
    private ProtoChunk buildColumn(final int chunkX, final int chunkZ) {
        final int sectionCount = this.windowMaxCubeY - this.windowMinCubeY + 1;
        final LevelChunkSection[] sections = new LevelChunkSection[sectionCount];
        for (int i = 0; i < sections.length; i++) {
            final LevelChunkSection source = this.terrain.section(chunkX, chunkZ, this.windowMinCubeY + i);
            sections[i] = new LevelChunkSection(source.getStates().copy(), source.getBiomes().copy());
        }
        final ProtoChunk column = new ProtoChunk(
                new ChunkPos(chunkX, chunkZ),
                UpgradeData.EMPTY,
                sections,
                new ProtoChunkTicks<>(),
                new ProtoChunkTicks<>(),
                new LayerHeightAccessor(this.minY, this.height),
                this.containerFactory,
                null);
        column.setPersistedStatus(ChunkStatus.BIOMES);
        return column;
    }

    /**
     * A position is writable only when its column is one of the 25 window columns and its Y lies
     * in minY..minY+height-1; ring columns never qualify.
     */
    private boolean isInsideWindow(final BlockPos pos) {
        return this.columns.containsKey(ChunkPos.pack(
                SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ())))
                && !this.isOutsideBuildHeight(pos);
    }

    /// The target column's section at a cube Y within the window.
    public LevelChunkSection section(final int cubeY) {
        // Any window cube is accepted, not only the target span; the index is cubeY minus
        // windowMinCubeY, so with window min -2, cube 0 reads index 2.
        if (cubeY < this.windowMinCubeY || cubeY > this.windowMaxCubeY) {
            throw new IllegalArgumentException("Cube " + cubeY + " is outside the window");
        }
        return this.targetColumnChunk().getSection(cubeY - this.windowMinCubeY);
    }

    private ProtoChunk targetColumnChunk() {
        return this.columns.get(this.targetColumn.pack());
    }

    /// Every block entity placed in the target column, live.
    public Map<BlockPos, BlockEntity> placedBlockEntities() {
        // Block entities show up here once getBlockEntity has built them from the placeholder data
        // setBlock leaves; until then they sit in placedBlockEntityNbts.
        return this.targetColumnChunk().getBlockEntities();
    }

    /// Pending block entity data of the target column, live.
    public Map<BlockPos, CompoundTag> placedBlockEntityNbts() {
        // Holds the DUMMY placeholder tags setBlock writes, plus any real tags, until
        // getBlockEntity turns them into block entities.
        return this.targetColumnChunk().getBlockEntityNbts();
    }

    /// Packed section-relative positions pending post-processing in a
    /// cube of the target column; `null` when empty.
    public short @Nullable [] postProcessing(final int cubeY) {
        if (cubeY < this.windowMinCubeY || cubeY > this.windowMaxCubeY) {
            throw new IllegalArgumentException("Cube " + cubeY + " is outside the window");
        }
        // The proto chunk keeps one list per section, indexed like the sections, so the same
        // offset applies; a slot is null when nothing was ever marked there.
        final ShortList packed = this.targetColumnChunk().getPostProcessing()[cubeY - this.windowMinCubeY];
        if (packed == null || packed.isEmpty()) {
            return null;
        }
        // Copies into a fresh array so the result does not change with later marks.
        final short[] result = new short[packed.size()];
        for (int i = 0; i < packed.size(); i++) {
            result[i] = packed.getShort(i);
        }
        return result;
    }

    public List<ScheduledTick<Block>> scheduledBlockTicks() {
        // Snapshot: ticks scheduled after this call do not appear in the returned list.
        return List.copyOf(this.blockTicks);
    }

    public List<ScheduledTick<Fluid>> scheduledFluidTicks() {
        return List.copyOf(this.fluidTicks);
    }

    public List<Entity> freshEntities() {
        return List.copyOf(this.freshEntities);
    }

    /**
     * Adds without any window check and stores the position as given, whereas setBlock stores an
     * immutable copy.
     */
    public void recordOutOfWindowWrite(final BlockPos pos, final BlockState state) {
        this.swallowedWrites.add(new SwallowedWrite(pos, state));
    }

    /// Out-of-window writes swallowed so far.
    public List<SwallowedWrite> swallowedWrites() {
        return List.copyOf(this.swallowedWrites);
    }

    @Override
    public @Nullable ChunkAccess getChunk(final int chunkX, final int chunkZ, final ChunkStatus targetStatus, final boolean loadOrGenerate) {
        // targetStatus and loadOrGenerate are ignored: window columns come first, ring columns are
        // built on first use, and anything past the ring yields null instead of throwing.
        ChunkAccess column = this.columns.get(ChunkPos.pack(chunkX, chunkZ));
        if (column == null && this.isWithinReadOnlyRing(chunkX, chunkZ)) {
            column = this.readOnlyRingColumn(chunkX, chunkZ);
        }
        return column;
    }

    @Override
    public ChunkAccess getChunk(final int chunkX, final int chunkZ) {
        // Same lookup order as the four-argument form, but past the ring it throws; getBlockState,
        // getFluidState, getBlockEntity and getHeight all route through here.
        final ChunkAccess column = this.columns.get(ChunkPos.pack(chunkX, chunkZ));
        if (column != null) {
            return column;
        }
        if (this.isWithinReadOnlyRing(chunkX, chunkZ)) {
            return this.readOnlyRingColumn(chunkX, chunkZ);
        }
        throw new IllegalStateException(
                "Cube decoration read outside the 5x5 window and its read-only ring at " + new ChunkPos(chunkX, chunkZ));
    }

    private boolean isWithinReadOnlyRing(final int chunkX, final int chunkZ) {
        // Chebyshev distance from the target: with target (0, 0), column (5, -2) has distance 5
        // and is in the ring, (2, 1) has distance 2 and is a window column, and (9, 0) is out of
        // reach.
        final int distance = Math.max(
                Math.abs(chunkX - this.targetColumn.x()),
                Math.abs(chunkZ - this.targetColumn.z()));
        return distance > READ_RADIUS && distance <= READ_ONLY_RING_RADIUS;
    }

    private ProtoChunk readOnlyRingColumn(final int chunkX, final int chunkZ) {
        final long packed = ChunkPos.pack(chunkX, chunkZ);
        // Caches each ring column after it is built, so later reads see the same instance.
        ProtoChunk column = this.readOnlyRing.get(packed);
        if (column == null) {
            column = this.buildColumn(chunkX, chunkZ);
            this.readOnlyRing.put(packed, column);
        }
        return column;
    }

    @Override
    public boolean hasChunk(final int chunkX, final int chunkZ) {
        // True for every column within distance 8 even before it is built, since getChunk builds
        // ring columns on demand.
        return this.columns.containsKey(ChunkPos.pack(chunkX, chunkZ))
                || this.readOnlyRing.containsKey(ChunkPos.pack(chunkX, chunkZ))
                || this.isWithinReadOnlyRing(chunkX, chunkZ);
    }

    @Override
    public BlockState getBlockState(final BlockPos pos) {
        // Heights outside the window read as void air without touching any column.
        if (this.isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        return this.getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ())).getBlockState(pos);
    }

    public FluidState getFluidState(final BlockPos pos) {
        if (this.isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState().getFluidState();
        }
        return this.getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ())).getFluidState(pos);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(final BlockPos pos) {
        if (this.isOutsideBuildHeight(pos)) {
            return null;
        }
        final ChunkAccess column = this.getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        // A block entity already built for this spot is returned first.
        BlockEntity blockEntity = column.getBlockEntity(pos);
        if (blockEntity != null) {
            return blockEntity;
        }

        final CompoundTag tag = column.getBlockEntityNbt(pos);
        final BlockState state = column.getBlockState(pos);
        if (tag != null) {
            // DUMMY is the placeholder id setBlock stores: it means build a fresh block entity
            // from the block rather than load saved data, and yields null if the block no longer
            // has one.
            if ("DUMMY".equals(tag.getStringOr("id", ""))) {
                if (!state.hasBlockEntity()) {
                    return null;
                }
                blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
            } else {
                // Any other tag is treated as saved data and loaded through the registries.
                blockEntity = BlockEntity.loadStatic(pos, state, tag, this.registryAccess);
            }
        } else if (state.hasBlockEntity()) {
            blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
        }

        if (blockEntity != null) {
            // Storing the result on the column lets later calls return it from the first lookup.
            column.setBlockEntity(blockEntity);
            return blockEntity;
        }
        return null;
    }

    public boolean isStateAtPosition(final BlockPos pos, final Predicate<BlockState> predicate) {
        return predicate.test(this.getBlockState(pos));
    }

    public boolean isFluidAtPosition(final BlockPos pos, final Predicate<FluidState> predicate) {
        return predicate.test(this.getFluidState(pos));
    }

    @Override
    public boolean ensureCanWrite(final BlockPos pos) {
        // Only positions inside the window are writable.
        return this.isInsideWindow(pos);
    }

    @Override
    public boolean setBlock(final BlockPos pos, final BlockState state, @Block.UpdateFlags final int flags, final int updateLimit) {
        // Writes above or below the window are refused and, unlike out-of-column writes, not
        // recorded.
        if (this.isOutsideBuildHeight(pos)) {
            return false;
        }
        if (!this.columns.containsKey(ChunkPos.pack(
                SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ())))) {
            // Ring and farther columns take no writes; the write is logged with an immutable copy
            // so a mutable position the caller reuses cannot alter the record, and false reports
            // that nothing changed.
            this.swallowedWrites.add(new SwallowedWrite(pos.immutable(), state));
            return false;
        }

        final ChunkAccess column = this.getChunk(pos);
        final BlockState oldState = column.setBlockState(pos, state, flags);
        // Block entities are not built here: a placeholder tag with the coordinates and id DUMMY
        // is stored, and getBlockEntity builds the real one on first read.
        if (state.hasBlockEntity()) {
            final CompoundTag tag = new CompoundTag();
            tag.putInt("x", pos.getX());
            tag.putInt("y", pos.getY());
            tag.putInt("z", pos.getZ());
            tag.putString("id", "DUMMY");
            column.setBlockEntityNbt(tag);
        } else if (oldState != null && oldState.hasBlockEntity()) {
            column.removeBlockEntity(pos);
        }

        // Without UPDATE_KNOWN_SHAPE, the position the new state names is marked for
        // post-processing in whichever column holds it; that lookup goes through getChunk, so it
        // throws past the ring.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            final BlockPos postProcessPos = state.getPostProcessPos(this, pos);
            if (postProcessPos != null) {
                this.getChunk(
                                SectionPos.blockToSectionCoord(postProcessPos.getX()),
                                SectionPos.blockToSectionCoord(postProcessPos.getZ()))
                        .markPosForPostProcessing(postProcessPos);
            }
        }
        return oldState != null;
    }

    @Override
    public boolean destroyBlock(final BlockPos pos, final boolean dropResources, final @Nullable Entity breaker, final int updateLimit) {
        // Drops, breaker and update limit play no part; destroying is just writing air, so outside
        // the window it is swallowed like any other write.
        return this.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS, updateLimit);
    }

    @Override
    public boolean removeBlock(final BlockPos pos, final boolean movedByPiston) {
        // Same as destroyBlock except piston moves add UPDATE_MOVE_BY_PISTON to the flags.
        return this.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean addFreshEntity(final Entity entity) {
        // Entities outside the window are discarded, yet true is returned either way, so the
        // caller sees success.
        if (this.isInsideWindow(entity.blockPosition())) {
            this.freshEntities.add(entity);
        }
        return true;
    }

    public int getHeight(final Heightmap.Types type, final int x, final int z) {
        // Column heightmaps give the top block, so adding 1 gives the first Y above it; local
        // coordinates use x & 15, so x = -3 maps to column -1, local 13.
        return this.getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))
                .getHeight(type, x & 15, z & 15) + 1;
    }

    public Holder<Biome> getUncachedNoiseBiome(final int quartX, final int quartY, final int quartZ) {
        // Reads straight from the terrain source, not the copied columns, so any cube Y works;
        // quart >> 2 picks the column or cube and quart & 3 the spot within it, so quartY = -5
        // gives cube -2, local 3.
        return this.terrain.section(quartX >> 2, quartZ >> 2, quartY >> 2).getNoiseBiome(quartX & 3, quartY & 3, quartZ & 3);
    }

    public BiomeManager getBiomeManager() {
        return this.biomeManager;
    }

    /**
     * getMinY and getHeight set the range isOutsideBuildHeight checks, so the build limits follow
     * the window's cubes.
     */
    public int getMinY() {
        return this.minY;
    }

    public int getHeight() {
        return this.height;
    }

    public int getSeaLevel() {
        return this.seaLevel;
    }

    @Override
    public long getSeed() {
        return this.seed;
    }

    @Override
    public void setCurrentlyGenerating(final @Nullable Supplier<String> currentlyGenerating) {
        // Only stored; it is read back through currentlyGenerating().
        this.currentlyGenerating = currentlyGenerating;
    }

    /// The feature currently being generated, if set.
    public @Nullable Supplier<String> currentlyGenerating() {
        return this.currentlyGenerating;
    }

    @Override
    public ServerLevel getLevel() {
        // The server level is optional; each method needing it throws
        // UnsupportedOperationException without it, except getServer, which returns null.
        if (this.level == null) {
            throw new UnsupportedOperationException("Cube decoration region has no ServerLevel");
        }
        return this.level;
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(final BlockPos pos) {
        if (this.level == null) {
            throw new UnsupportedOperationException("Cube decoration region has no ServerLevel");
        }
        return this.level.getCurrentDifficultyAt(pos);
    }

    @Override
    public LevelData getLevelData() {
        if (this.level == null) {
            throw new UnsupportedOperationException("Cube decoration region has no ServerLevel");
        }
        return this.level.getLevelData();
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return this.level == null ? null : this.level.getServer();
    }

    @Override
    public ChunkSource getChunkSource() {
        if (this.level == null) {
            throw new UnsupportedOperationException("Cube decoration region has no ServerLevel");
        }
        return this.level.getChunkSource();
    }

    public RandomSource getRandom() {
        return this.random;
    }

    /// Reseeds the shared region random source.
    public void reseedRandom(final long seed) {
        // Changes the same source getRandom hands out, so every later draw through this region
        // follows the new seed.
        this.random.setSeed(seed);
    }

    @Override
    public <T> ScheduledTick<T> createTick(final BlockPos pos, final T type, final int tickDelay, final TickPriority priority) {
        // Each created tick takes the next sub-tick count, so earlier-created ticks order first
        // among ticks with the same delay and priority.
        return new ScheduledTick<>(type, pos, tickDelay, priority, this.nextSubTickCount());
    }

    @Override
    public <T> ScheduledTick<T> createTick(final BlockPos pos, final T type, final int tickDelay) {
        return new ScheduledTick<>(type, pos, tickDelay, this.nextSubTickCount());
    }

    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        return this.blockTickAccess;
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return this.fluidTickAccess;
    }

    @Override
    public long nextSubTickCount() {
        // Post-increment: the first tick gets 0, then 1, and so on for this region.
        return this.subTickCount++;
    }

    @Override
    public int getSkyDarken() {
        // No sky darkening, so getRawBrightness yields the full 15 for this region.
        return 0;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return this.lightEngine;
    }

    /**
     * Sounds, particles, level events and game events have no effect during decoration.
     */
    @Override
    public void playSound(final @Nullable Entity except, final BlockPos pos, final SoundEvent sound, final SoundSource source, final float volume, final float pitch) {
    }

    @Override
    public void addParticle(final ParticleOptions particle, final double x, final double y, final double z, final double xd, final double yd, final double zd) {
    }

    @Override
    public void levelEvent(final @Nullable Entity source, final int type, final BlockPos pos, final int data) {
    }

    @Override
    public void gameEvent(final Holder<GameEvent> gameEvent, final Vec3 position, final GameEvent.Context context) {
    }

    @Override
    public WorldBorder getWorldBorder() {
        if (this.level == null) {
            throw new UnsupportedOperationException("Cube decoration region has no ServerLevel");
        }
        return this.level.getWorldBorder();
    }

    public boolean isClientSide() {
        return false;
    }

    @Override
    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        if (this.level == null) {
            throw new UnsupportedOperationException("Cube decoration region has no ServerLevel");
        }
        return this.level.enabledFeatures();
    }

    @Override
    public DimensionType dimensionType() {
        if (this.level == null) {
            throw new UnsupportedOperationException("Cube decoration region has no ServerLevel");
        }
        return this.level.dimensionType();
    }

    @Override
    public EnvironmentAttributeReader environmentAttributes() {
        if (this.level == null) {
            throw new UnsupportedOperationException("Cube decoration region has no ServerLevel");
        }
        return this.level.environmentAttributes();
    }

    @Override
    public @Nullable Player getNearestPlayer(final double x, final double y, final double z, final double maxDistance, final @Nullable Predicate<Entity> predicate) {
        // This view holds no players or entities, so these queries return nothing.
        return null;
    }

    @Override
    public <T extends Entity> List<T> getEntities(final EntityTypeTest<Entity, T> type, final AABB box, final Predicate<? super T> selector) {
        return List.of();
    }

    @Override
    public List<Entity> getEntities(final @Nullable Entity except, final AABB box, final @Nullable Predicate<? super Entity> selector) {
        return List.of();
    }

    @Override
    public List<Player> players() {
        return List.of();
    }

    /**
     * Collects ticks into one of the region's lists for the caller to read after decoration; no
     * ticks run here.
     */
    private final class RegionTickAccess<T> implements LevelTickAccess<T> {
        private final List<ScheduledTick<T>> sink;

        private RegionTickAccess(final List<ScheduledTick<T>> sink) {
            this.sink = sink;
        }

        public boolean hasScheduledTick(final BlockPos pos, final T type) {
            for (final ScheduledTick<T> tick : this.sink) {
                // Tick type is compared by identity, which suits the block and fluid singletons
                // used as types.
                if (tick.pos().equals(pos) && tick.type() == type) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void schedule(final ScheduledTick<T> tick) {
            // Ticks outside the window are dropped.
            if (!CubeWorldGenRegion.this.isInsideWindow(tick.pos())) {
                return;
            }
            this.sink.add(tick);
        }

        public int count() {
            return this.sink.size();
        }

        public boolean willTickThisTick(final BlockPos pos, final T type) {
            // Nothing ticks during decoration, so no tick is ever due now.
            return false;
        }
    }

    /**
     * Supplies no chunks for lighting, so the light engine has no section data to read.
     */
    private final class RegionLightChunkGetter implements LightChunkGetter {
        public @Nullable LightChunk getChunkForLighting(final int x, final int z) {
            return null;
        }

        @Override
        public BlockGetter getLevel() {
            // Still exposes the region as the block getter the engine can query.
            return CubeWorldGenRegion.this;
        }
    }

    /// Light-off engine with a full-sky listener.
    private static final class WorldgenLightEngine extends LevelLightEngine {
        private WorldgenLightEngine(final LightChunkGetter chunkSource) {
            // Both flags false build the engine with neither block light nor sky light.
            super(chunkSource, false, false);
        }

        @Override
        public LayerLightEventListener getLayerListener(final LightLayer layer) {
            // Sky queries get the stub that reports 15 everywhere; block light falls back to the
            // base engine, built here without block light.
            if (layer == LightLayer.SKY) {
                return FullSkyLightListener.INSTANCE;
            }
            return super.getLayerListener(layer);
        }

        /**
         * With skyDampen 4 this gives 11; any damping of 15 or more clamps to 0.
         */
        public int getRawBrightness(final BlockPos pos, final int skyDampen) {
            // Full sky light reduced only by the darkening.
            return Math.max(0, 15 - skyDampen);
        }
    }

    /// Sky light listener that reports full light everywhere and does no work.
    private enum FullSkyLightListener implements LayerLightEventListener {
        /**
         * One shared instance is enough, since it keeps no state.
         */
        INSTANCE;

        @Override
        public @Nullable DataLayer getDataLayerData(final SectionPos pos) {
            // No stored light data exists for any section.
            return null;
        }

        public int getLightValue(final BlockPos pos) {
            return 15;
        }

        @Override
        public void checkBlock(final BlockPos pos) {
        }

        public boolean hasLightWork() {
            return false;
        }

        /**
         * Reports zero updates done, as nothing is ever queued.
         */
        public int runLightUpdates() {
            return 0;
        }

        public void updateSectionStatus(final SectionPos pos, final boolean sectionEmpty) {
        }

        public void setLightEnabled(final ChunkPos pos, final boolean enable) {
        }

        @Override
        public void propagateLightSources(final ChunkPos pos) {
        }
    }
}
