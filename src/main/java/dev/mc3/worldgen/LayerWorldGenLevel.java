/*
 * Lets a layer's generator run in its own native Y against a level that uses world Y, by adding
 * the layer's shift to every position it passes on, with Y queries such as biomes going through
 * the layer's quart mapping. Block reads, block writes, entity spawns, ticks, sounds, particles,
 * game events and entity searches are shifted this way. Calls with no Y, such as chunk lookups,
 * seed, registries and tick queues, pass through unchanged. Heightmaps are built lazily per chunk
 * and heightmap type, cached in a concurrent map, and kept current by syncWorldBlockState after
 * each successful write through setBlock, or by callers that write to the world level directly.
 */
package dev.mc3.worldgen;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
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
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

import org.jspecify.annotations.Nullable;

/**
 * A layer's view of a world-Y {@link WorldGenLevel} in the layer's native (generator) Y: native Y plus the layer
 * shift is world Y. Only the native window is readable and writable (void air outside it); blocks of the window
 * outside the layer's band read as air and are not writable, and writes beyond the window go to the drop recorder. Heights consider the layer's own
 * blocks only, including those outside the window through the outside-window scan.
 */
public final class LayerWorldGenLevel implements WorldGenLevel {
  /** Fills {@code out[x | z << 4]} with the native Y of the highest matching block outside the window, or MIN_VALUE. */
  @FunctionalInterface
  public interface OutsideWindowHeightmapScan {
    /**
     * Callers in this class pass a 256-entry array prefilled with Integer.MIN_VALUE, and
     * columnHeight reads any entry still at MIN_VALUE as no match outside the window.
     */
    void scan(int chunkX, int chunkZ, Heightmap.Types type, int[] out);
  }

  private final WorldGenLevel world;
  private final Layer layer;
  private final ChunkGenerator generator;
  private final LayerHeightAccessor window;
  /**
   * When null, heights consider only the window's blocks and fall back to the layer's native
   * bottom.
   */
  private final @Nullable OutsideWindowHeightmapScan outsideScan;
  /**
   * Receives world-Y copies of positions and states written beyond the window; when null such
   * writes are simply refused.
   */
  private final @Nullable BiConsumer<BlockPos, BlockState> dropRecorder;
  /**
   * Cached once from the layer: world Y = native Y + shift, so with a shift of 256 native Y 64 is
   * world Y 320.
   */
  private final int shift;
  private final BiomeManager biomeManager;
  /** First free native Y per column of each scanned chunk and heightmap type. */
  private final Map<ScanKey, int[]> heights = new ConcurrentHashMap<>();

  LayerWorldGenLevel(
      WorldGenLevel world,
      Layer layer,
      ChunkGenerator generator,
      LayerHeightAccessor window,
      @Nullable OutsideWindowHeightmapScan outsideScan,
      @Nullable BiConsumer<BlockPos, BlockState> dropRecorder) {
    this.world = Objects.requireNonNull(world, "world");
    this.layer = Objects.requireNonNull(layer, "layer");
    this.generator = Objects.requireNonNull(generator, "generator");
    this.window = Objects.requireNonNull(window, "window");
    this.outsideScan = outsideScan;
    this.dropRecorder = dropRecorder;
    this.shift = layer.shift();
    // Built over this view rather than the world level, so its biome lookups come back through
    // getNoiseBiome here and get the layer's quart Y mapping; the seed is derived from the world
    // seed.
    this.biomeManager = new BiomeManager(this, BiomeManager.obfuscateSeed(world.getSeed()));
  }

  /** The layer's own generator, which speaks native Y. */
  public ChunkGenerator generator() {
    return this.generator;
  }

  public Layer layer() {
    return this.layer;
  }

  /** The world level this view translates to. */
  WorldGenLevel world() {
    return this.world;
  }

  private BlockPos toWorld(BlockPos nativePos) {
    // Only Y moves; x and z are shared by both coordinate systems.
    return nativePos.offset(0, this.shift, 0);
  }

  private boolean inWindow(int nativeY) {
    // Half-open range: a window with min Y 0 and height 128 accepts native Y 0 through 127.
    return nativeY >= this.window.getMinY() && nativeY < this.window.getMinY() + this.window.getHeight();
  }

  /** Whether a native position is in the window and inside the layer's band in world Y. */
  private boolean isLayerBlock(BlockPos nativePos) {
    // The window is tested in native Y but the band in world Y, hence the shift added before
    // layer.contains.
    return this.inWindow(nativePos.getY()) && this.layer.contains(nativePos.getY() + this.shift);
  }

  /** Marks a world position for post-processing when it belongs to this layer's writable window. */
  public void markWorldPosForPostProcessing(BlockPos worldPos) {
    // The same two tests as isLayerBlock, done from the world side: band in world Y, window after
    // subtracting the shift.
    if (!this.layer.contains(worldPos.getY()) || !this.inWindow(worldPos.getY() - this.shift)) {
      return;
    }
    ChunkAccess chunk = this.world.getChunk(
        SectionPos.blockToSectionCoord(worldPos.getX()), SectionPos.blockToSectionCoord(worldPos.getZ()));
    // A position the world chunk cannot hold is skipped rather than marked.
    if (!chunk.isOutsideBuildHeight(worldPos.getY())) {
      chunk.markPosForPostProcessing(worldPos);
    }
  }

  /** Brings this view's heights up to date with a block written to the world level at a world position. */
  public void syncWorldBlockState(BlockPos worldPos, BlockState state) {
    int nativeY = worldPos.getY() - this.shift;
    if (!this.layer.contains(worldPos.getY()) || !this.inWindow(nativeY)) {
      return;
    }
    int chunkX = SectionPos.blockToSectionCoord(worldPos.getX());
    int chunkZ = SectionPos.blockToSectionCoord(worldPos.getZ());
    // Packs local x into the low four bits and local z above them, the layout of every heights
    // array; world x 37 and z -3 give 5 | (13 << 4) = 213.
    int index = (worldPos.getX() & 15) | ((worldPos.getZ() & 15) << 4);
    // Only arrays already in the cache are patched; a chunk and type not yet cached is scanned
    // fresh on first use and already sees this block.
    for (Heightmap.Types type : Heightmap.Types.values()) {
      int[] columns = this.heights.get(new ScanKey(chunkX, chunkZ, type));
      if (columns == null) {
        continue;
      }
      // Locked on the array itself because getHeight reads it under the same lock and writes can
      // arrive from several threads.
      synchronized (columns) {
        // A matching block can only raise the first free Y: with a cached 70, stone at native 80
        // gives 81, while stone at 60 leaves 70.
        if (type.isOpaque().test(state)) {
          columns[index] = Math.max(columns[index], nativeY + 1);
        } else if (nativeY == columns[index] - 1) {
          columns[index] = this.columnHeight(chunkX, chunkZ, worldPos.getX() & 15, worldPos.getZ() & 15, type, null);
        }
      }
    }
  }

  private int[] heights(int chunkX, int chunkZ, Heightmap.Types type) {
    // ConcurrentHashMap runs this at most once per chunk and type and holds other callers for the
    // same key until it finishes.
    return this.heights.computeIfAbsent(new ScanKey(chunkX, chunkZ, type), key -> {
      int[] outside = null;
      if (this.outsideScan != null) {
        // The outside scan fills a whole chunk at once, so here it runs once for all 256 columns
        // rather than once per column.
        outside = new int[256];
        Arrays.fill(outside, Integer.MIN_VALUE);
        this.outsideScan.scan(chunkX, chunkZ, type, outside);
      }
      int[] columns = new int[256];
      for (int z = 0; z < 16; z++) {
        for (int x = 0; x < 16; x++) {
          columns[x | (z << 4)] = this.columnHeight(chunkX, chunkZ, x, z, type, outside);
        }
      }
      return columns;
    });
  }

  /**
   * First free native Y of one column: a match above the window wins, then the window's own top, then a match
   * below the window; with none, the layer's native bottom.
   */
  private int columnHeight(int chunkX, int chunkZ, int x, int z, Heightmap.Types type, int @Nullable [] outside) {
    // Inclusive top of the window in native Y.
    int windowMax = this.window.getMinY() + this.window.getHeight() - 1;
    int outsideY = Integer.MIN_VALUE;
    if (outside != null) {
      outsideY = outside[x | (z << 4)];
    } else if (this.outsideScan != null) {
      int[] scanned = new int[256];
      Arrays.fill(scanned, Integer.MIN_VALUE);
      this.outsideScan.scan(chunkX, chunkZ, type, scanned);
      outsideY = scanned[x | (z << 4)];
    }
    // A match above the window outranks anything inside it: with windowMax 127 and a match outside
    // at 140 the result is 141.
    if (outsideY != Integer.MIN_VALUE && outsideY > windowMax) {
      return outsideY + 1;
    }
    int windowY = this.highestInWindow(chunkX, chunkZ, x, z, type.isOpaque());
    if (windowY != Integer.MIN_VALUE) {
      return windowY + 1;
    }
    // Only a match below the window is left here: a match at 50 with nothing in the window gives
    // 51.
    return outsideY != Integer.MIN_VALUE ? outsideY + 1 : this.layer.generationMinY();
  }

  /** Native Y of the highest matching layer block of the window in one column, or MIN_VALUE. */
  private int highestInWindow(int chunkX, int chunkZ, int x, int z, Predicate<BlockState> opaque) {
    ChunkAccess chunk = this.world.getChunk(chunkX, chunkZ);
    // Clamps the search to the overlap of the window (in world Y), the layer band and the chunk's
    // height; a window of native 0..127 with shift 64, a band of 100..300 and a chunk of -64..319
    // leave 100..191.
    int worldMin = Math.max(Math.max(this.window.getMinY() + this.shift, this.layer.minY()), chunk.getMinY());
    int worldMax = Math.min(Math.min(this.window.getMinY() + this.window.getHeight() - 1 + this.shift,
        this.layer.maxY()), chunk.getMaxY());
    // An empty overlap means the layer owns no block of this column inside the window.
    if (worldMin > worldMax) {
      return Integer.MIN_VALUE;
    }
    // Walks sections top-down so the first hit is the highest; the shift by 4 floors for negative
    // Y too, and all-air sections are skipped without reading blocks.
    for (int sectionY = worldMax >> 4; sectionY >= worldMin >> 4; sectionY--) {
      LevelChunkSection section = chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY));
      if (section.hasOnlyAir()) {
        continue;
      }
      int sectionMin = sectionY << 4;
      // Clips the in-section loop to both the section and the overlap; y & 15 is the local Y
      // within the section.
      for (int y = Math.min(worldMax, sectionMin + 15); y >= Math.max(worldMin, sectionMin); y--) {
        if (opaque.test(section.getBlockState(x, y & 15, z))) {
          // Converted back to native Y before returning.
          return y - this.shift;
        }
      }
    }
    return Integer.MIN_VALUE;
  }

  public int getHeight(Heightmap.Types type, int x, int z) {
    // The first call for a chunk and type builds the whole chunk's array.
    int[] columns = this.heights(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z), type);
    synchronized (columns) {
      return columns[(x & 15) | ((z & 15) << 4)];
    }
  }

  public int getSeaLevel() {
    // Sea level comes from the layer's generator and is in native Y.
    return this.generator.getSeaLevel();
  }

  @Override
  public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus targetStatus, boolean loadOrGenerate) {
    // Chunks are keyed by x and z only, so chunk calls need no Y translation.
    return this.world.getChunk(chunkX, chunkZ, targetStatus, loadOrGenerate);
  }

  @Override
  public ChunkAccess getChunk(int chunkX, int chunkZ) {
    return this.world.getChunk(chunkX, chunkZ);
  }

  @Override
  public boolean hasChunk(int chunkX, int chunkZ) {
    return this.world.hasChunk(chunkX, chunkZ);
  }

  @Override
  public BlockState getBlockState(BlockPos pos) {
    // Below or above the window reads as void air, as positions outside a level's height do.
    if (!this.inWindow(pos.getY())) {
      return Blocks.VOID_AIR.defaultBlockState();
    }
    // Inside the window but outside the layer's band reads as plain air, hiding blocks that belong
    // to other layers.
    if (!this.layer.contains(pos.getY() + this.shift)) {
      return Blocks.AIR.defaultBlockState();
    }
    return this.world.getBlockState(this.toWorld(pos));
  }

  public FluidState getFluidState(BlockPos pos) {
    return this.getBlockState(pos).getFluidState();
  }

  @Override
  public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
    // Positions the layer does not own have no block entity in this view.
    return this.isLayerBlock(pos) ? this.world.getBlockEntity(this.toWorld(pos)) : null;
  }

  public boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> predicate) {
    return predicate.test(this.getBlockState(pos));
  }

  public boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> predicate) {
    return predicate.test(this.getFluidState(pos));
  }

  @Override
  public boolean ensureCanWrite(BlockPos pos) {
    // Short-circuits: the world level is not asked about positions outside the window or band.
    return this.isLayerBlock(pos) && this.world.ensureCanWrite(this.toWorld(pos));
  }

  @Override
  public boolean setBlock(BlockPos pos, BlockState state, @Block.UpdateFlags int flags, int updateLimit) {
    // Translated before the window test so the drop recorder receives world Y; immutable() guards
    // against callers that reuse a mutable position.
    BlockPos worldPos = this.toWorld(pos);
    if (!this.inWindow(pos.getY())) {
      if (this.dropRecorder != null) {
        this.dropRecorder.accept(worldPos.immutable(), state);
      }
      // Writes beyond the window report false even when recorded.
      return false;
    }
    if (!this.layer.contains(worldPos.getY())) {
      // Inside the window but outside the band is refused and not recorded.
      return false;
    }
    boolean written = this.world.setBlock(worldPos, state, flags, updateLimit);
    if (written) {
      // Keeps cached heightmaps in step with the world; a refused write changes nothing to sync.
      this.syncWorldBlockState(worldPos, state);
    }
    return written;
  }

  @Override
  public boolean destroyBlock(BlockPos pos, boolean dropResources, @Nullable Entity breaker, int updateLimit) {
    // dropResources and breaker play no part: air goes through setBlock, so the window, band and
    // drop-recorder rules apply.
    return this.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS, updateLimit);
  }

  @Override
  public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
    // Leaves the block's own fluid in place as its legacy block, so a waterlogged block becomes
    // water and a dry one becomes air.
    return this.setBlock(pos, this.getFluidState(pos).createLegacyBlock(), Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
  }

  /** Entities placed by layer features are moved to world Y. */
  @Override
  public boolean addFreshEntity(Entity entity) {
    // The entity's position is read in native Y, so one outside the window or band is refused.
    if (!this.isLayerBlock(entity.blockPosition())) {
      return false;
    }
    // The entity itself is moved to world Y before it reaches the world level.
    entity.setPos(entity.getX(), entity.getY() + this.shift, entity.getZ());
    return this.world.addFreshEntity(entity);
  }

  /** Biomes are read from the world level at the world quart Y. */
  public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
    // Only the quart Y is mapped; quart x and z pass through.
    return this.world.getNoiseBiome(quartX, this.layer.worldQuartY(quartY), quartZ);
  }

  public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
    return this.world.getUncachedNoiseBiome(quartX, this.layer.worldQuartY(quartY), quartZ);
  }

  public BiomeManager getBiomeManager() {
    return this.biomeManager;
  }

  /** The layer's whole native generation range, whatever the window, so placement heights do not vary by window. */
  public int getMinY() {
    return this.layer.generationMinY();
  }

  public int getHeight() {
    return this.layer.generationHeight();
  }

  @Override
  public long getSeed() {
    return this.world.getSeed();
  }

  @Override
  public void setCurrentlyGenerating(@Nullable Supplier<String> currentlyGenerating) {
    this.world.setCurrentlyGenerating(currentlyGenerating);
  }

  @Override
  public ServerLevel getLevel() {
    return this.world.getLevel();
  }

  @Override
  public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
    // Difficulty is looked up at the world position.
    return this.world.getCurrentDifficultyAt(this.toWorld(pos));
  }

  @Override
  public LevelData getLevelData() {
    return this.world.getLevelData();
  }

  @Override
  public @Nullable MinecraftServer getServer() {
    return this.world.getServer();
  }

  @Override
  public ChunkSource getChunkSource() {
    return this.world.getChunkSource();
  }

  public RandomSource getRandom() {
    return this.world.getRandom();
  }

  /** Ticks are created at world positions and scheduled on the world level. */
  @Override
  public <T> ScheduledTick<T> createTick(BlockPos pos, T type, int tickDelay, TickPriority priority) {
    return this.world.createTick(this.toWorld(pos), type, tickDelay, priority);
  }

  @Override
  public <T> ScheduledTick<T> createTick(BlockPos pos, T type, int tickDelay) {
    return this.world.createTick(this.toWorld(pos), type, tickDelay);
  }

  @Override
  public LevelTickAccess<Block> getBlockTicks() {
    // The tick queue is the world's own, so ticks scheduled on it directly take world positions;
    // only createTick translates.
    return this.world.getBlockTicks();
  }

  @Override
  public LevelTickAccess<Fluid> getFluidTicks() {
    return this.world.getFluidTicks();
  }

  @Override
  public long nextSubTickCount() {
    return this.world.nextSubTickCount();
  }

  @Override
  public int getSkyDarken() {
    return this.world.getSkyDarken();
  }

  /**
   * The light engine works in world coordinates and is returned untranslated.
   */
  @Override
  public LevelLightEngine getLightEngine() {
    return this.world.getLightEngine();
  }

  @Override
  public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    this.world.playSound(except, this.toWorld(pos), sound, source, volume, pitch);
  }

  @Override
  public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
    // Only the Y coordinate is shifted; velocities are unchanged.
    this.world.addParticle(particle, x, y + this.shift, z, xd, yd, zd);
  }

  @Override
  public void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data) {
    this.world.levelEvent(source, type, this.toWorld(pos), data);
  }

  @Override
  public void gameEvent(Holder<GameEvent> gameEvent, Vec3 position, GameEvent.Context context) {
    this.world.gameEvent(gameEvent, position.add(0.0D, this.shift, 0.0D), context);
  }

  @Override
  public WorldBorder getWorldBorder() {
    return this.world.getWorldBorder();
  }

  public boolean isClientSide() {
    // This view only serves server-side generation.
    return false;
  }

  @Override
  public RegistryAccess registryAccess() {
    return this.world.registryAccess();
  }

  @Override
  public FeatureFlagSet enabledFeatures() {
    return this.world.enabledFeatures();
  }

  @Override
  public DimensionType dimensionType() {
    return this.world.dimensionType();
  }

  @Override
  public EnvironmentAttributeReader environmentAttributes() {
    return this.world.environmentAttributes();
  }

  @Override
  public @Nullable Player getNearestPlayer(double x, double y, double z, double maxDistance, @Nullable Predicate<Entity> predicate) {
    // Only Y is shifted; maxDistance is the same in both systems.
    return this.world.getNearestPlayer(x, y + this.shift, z, maxDistance, predicate);
  }

  @Override
  public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> selector) {
    // The search box is moved into world Y, but the returned entities keep their world
    // coordinates.
    return this.world.getEntities(type, box.move(0.0D, this.shift, 0.0D), selector);
  }

  @Override
  public List<Entity> getEntities(@Nullable Entity except, AABB box, @Nullable Predicate<? super Entity> selector) {
    return this.world.getEntities(except, box.move(0.0D, this.shift, 0.0D), selector);
  }

  @Override
  public List<Player> players() {
    // Returns an unmodifiable copy of the world level's player list.
    return List.copyOf(this.world.players());
  }
}
