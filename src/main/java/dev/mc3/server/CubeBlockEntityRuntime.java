/*
 * Attaches a cube's block entities to a server level while the cube is active, and detaches them
 * again. For each block entity, keyed by a packed local position, it registers the block's
 * game-event listener, announces the block entity to the level, and installs a ticker. activate
 * binds a whole map and deactivate unbinds everything, while add, remove and rebind change one
 * slot in between; every one of them checks that it runs on the server thread. The three maps
 * share the same packed key, and the level field records which level, if any, holds the bindings.
 * The level gets one RebindableTicker per slot, and that wrapper's delegate is swapped, so the
 * level drops a slot's ticker only once its delegate reports itself removed.
 */
package dev.mc3.server;

import dev.mc3.Mc3;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.DynamicGameEventListener;
import net.minecraft.world.level.gameevent.GameEventListener;

import org.jetbrains.annotations.Nullable;

final class CubeBlockEntityRuntime {
    // Placeholder delegate that reports itself as removed so the level drops the ticker.
    private static final TickingBlockEntity NULL_TICKER = new TickingBlockEntity() {
        @Override public void tick() {
        }

        @Override public boolean isRemoved() {
            return true;
        }

        @Override public BlockPos getPos() {
            return BlockPos.ZERO;
        }

        @Override public String getType() {
            return "<null>";
        }
    };

    private final ResidentCube owner;
    /**
     * One wrapper per slot that the level already holds, kept so that a later bind swaps its
     * delegate instead of registering a second ticker with the level.
     */
    private final Map<Short, RebindableTicker> tickers = new HashMap<>();
    private final Map<Short, DynamicGameEventListener<GameEventListener>> listeners = new HashMap<>();
    /**
     * Block entities announced through onBlockEntityAdded, remembered so their debug-synchronizer
     * entry can be dropped by position on removal, replacement or deactivation.
     */
    private final Map<Short, BlockEntity> registeredBlockEntities = new HashMap<>();
    /**
     * Null while inactive; activate and isActiveIn keep the cube active in at most one level at a
     * time.
     */
    private @Nullable ServerLevel level;

    CubeBlockEntityRuntime(ResidentCube owner) {
        this.owner = Objects.requireNonNull(owner, "owner");
    }

    /**
     * Returns true only for the level the cube is active in and false when inactive, and throws
     * when the cube is active in a different level.
     */
    boolean isActiveIn(ServerLevel serverLevel) {
        Objects.requireNonNull(serverLevel, "level");
        requireServerThread(serverLevel);
        if (level != null && level != serverLevel)
            throw new IllegalStateException("Cube " + owner.position() + " is already active in another level");
        return level == serverLevel;
    }

    void activate(ServerLevel serverLevel, Map<Short, BlockEntity> blockEntities) {
        Objects.requireNonNull(serverLevel, "level");
        Objects.requireNonNull(blockEntities, "blockEntities");
        requireServerThread(serverLevel);
        // Activating again in the same level does nothing, so listeners and tickers are not
        // registered twice.
        if (level == serverLevel) return;
        if (level != null)
            throw new IllegalStateException("Cube " + owner.position() + " is already active in another level");
        // The level is recorded before the loop, so if one entry throws, the cube stays marked
        // active with the entries bound up to that point.
        level = serverLevel;
        for (var entry : blockEntities.entrySet()) {
            var blockEntity = entry.getValue();
            // Each block entity gets the level and loses its removed flag before binding, because
            // BoundTicker checks both isRemoved and hasLevel on every tick.
            blockEntity.setLevel(serverLevel);
            blockEntity.clearRemoved();
            // Per entry the order is listener, then level notification, then ticker, the same
            // order that add uses.
            bindListener(entry.getKey(), blockEntity, serverLevel);
            notifyAdded(entry.getKey(), blockEntity, serverLevel);
            bindTicker(entry.getKey(), blockEntity, serverLevel);
        }
    }

    void deactivate() {
        var activeLevel = level;
        if (activeLevel == null) return;
        requireServerThread(activeLevel);
        // Listeners are removed while the level is still known, because removal needs it; the
        // level is cleared only at the end.
        for (var listener : listeners.values()) listener.remove(activeLevel);
        listeners.clear();
        for (var blockEntity : registeredBlockEntities.values())
            activeLevel.debugSynchronizers().dropBlockEntity(blockEntity.getBlockPos());
        registeredBlockEntities.clear();
        // Tickers are not taken out of the level directly: pointing them at NULL_TICKER makes
        // isRemoved true, so the level discards them itself.
        for (var ticker : tickers.values()) ticker.rebind(NULL_TICKER);
        tickers.clear();
        level = null;
    }

    /**
     * Replaces whatever occupies the slot, so adding at a packed position already in use leaves
     * only the new block entity bound. It throws when inactive, whereas remove and rebind quietly
     * return.
     */
    void add(short packedLocal, BlockEntity blockEntity) {
        Objects.requireNonNull(blockEntity, "blockEntity");
        var activeLevel = requireActiveLevel();
        // removeBindings also takes the slot's ticker out of the map, so bindTicker below
        // registers a fresh RebindableTicker instead of reusing the old one.
        removeBindings(packedLocal, activeLevel);
        bindListener(packedLocal, blockEntity, activeLevel);
        notifyAdded(packedLocal, blockEntity, activeLevel);
        bindTicker(packedLocal, blockEntity, activeLevel);
    }

    void remove(short packedLocal) {
        var activeLevel = level;
        if (activeLevel == null) return;
        requireServerThread(activeLevel);
        removeBindings(packedLocal, activeLevel);
    }

    /**
     * Swaps the slot's listener and ticker for the given block entity without announcing it to the
     * level or touching its debug entry; an existing RebindableTicker keeps its place in the level
     * and only gets a new delegate.
     */
    void rebind(short packedLocal, BlockEntity blockEntity) {
        Objects.requireNonNull(blockEntity, "blockEntity");
        var activeLevel = level;
        if (activeLevel == null) return;
        requireServerThread(activeLevel);
        removeListener(packedLocal, activeLevel);
        bindListener(packedLocal, blockEntity, activeLevel);
        bindTicker(packedLocal, blockEntity, activeLevel);
    }

    /**
     * Announces the stored block entity for the slot to the level again; a slot with nothing
     * registered is ignored.
     */
    void refreshDebugRegistration(short packedLocal) {
        var activeLevel = requireActiveLevel();
        var blockEntity = registeredBlockEntities.get(packedLocal);
        if (blockEntity != null) activeLevel.onBlockEntityAdded(blockEntity);
    }

    /**
     * Tears down the slot's listener, debug entry and ticker; each step is skipped when the slot
     * has no such binding, so it is harmless on an empty slot.
     */
    private void removeBindings(short packedLocal, ServerLevel activeLevel) {
        removeListener(packedLocal, activeLevel);
        var registered = registeredBlockEntities.remove(packedLocal);
        if (registered != null) activeLevel.debugSynchronizers().dropBlockEntity(registered.getBlockPos());
        var ticker = tickers.remove(packedLocal);
        if (ticker != null) ticker.rebind(NULL_TICKER);
    }

    private void notifyAdded(short packedLocal, BlockEntity blockEntity, ServerLevel activeLevel) {
        // If the slot held a different block entity, that one's debug entry is dropped by its own
        // position; putting the same instance again skips the drop and only announces it again.
        var previous = registeredBlockEntities.put(packedLocal, blockEntity);
        if (previous != null && previous != blockEntity)
            activeLevel.debugSynchronizers().dropBlockEntity(previous.getBlockPos());
        activeLevel.onBlockEntityAdded(blockEntity);
    }

    private void removeListener(short packedLocal, ServerLevel activeLevel) {
        var listener = listeners.remove(packedLocal);
        if (listener != null) listener.remove(activeLevel);
    }

    private void bindListener(short packedLocal, BlockEntity blockEntity, ServerLevel activeLevel) {
        // Only blocks that implement EntityBlock can supply a listener, and a null listener leaves
        // nothing recorded for the slot.
        if (blockEntity.getBlockState().getBlock() instanceof EntityBlock entityBlock) {
            var listener = entityBlock.getListener(activeLevel, blockEntity);
            if (listener == null) return;
            var dynamic = new DynamicGameEventListener<>(listener);
            // The wrapper joins this level before it is stored, so removeListener later takes it
            // out of the same level.
            dynamic.add(activeLevel);
            listeners.put(packedLocal, dynamic);
        }
    }

    private void bindTicker(short packedLocal, BlockEntity blockEntity, ServerLevel activeLevel) {
        var blockState = blockEntity.getBlockState();
        @SuppressWarnings("unchecked")
        var ticker = (BlockEntityTicker<BlockEntity>) blockState.getTicker(activeLevel, blockEntity.getType());
        // The current state has no ticker, so any existing wrapper is retired through NULL_TICKER;
        // a state change that stops ticking thus also stops the old ticker.
        if (ticker == null) {
            var removed = tickers.remove(packedLocal);
            if (removed != null) removed.rebind(NULL_TICKER);
            return;
        }
        // Example: the first bind of slot 5 creates and registers a wrapper; a later bind with a
        // new state only calls existing.rebind, so the level still holds one entry for slot 5.
        var bound = new BoundTicker(packedLocal, blockEntity, ticker, activeLevel);
        var existing = tickers.get(packedLocal);
        if (existing != null) {
            existing.rebind(bound);
        } else {
            var created = new RebindableTicker(bound);
            tickers.put(packedLocal, created);
            activeLevel.addBlockEntityTicker(created);
        }
    }

    private ServerLevel requireActiveLevel() {
        var activeLevel = level;
        if (activeLevel == null)
            throw new IllegalStateException("Cube " + owner.position() + " has no active block-entity level");
        requireServerThread(activeLevel);
        return activeLevel;
    }

    /**
     * Every method that changes the maps or the level field passes through this check, since none
     * of that state is synchronized.
     */
    private static void requireServerThread(ServerLevel serverLevel) {
        if (!serverLevel.getServer().isSameThread())
            throw new IllegalStateException("Cube block-entity runtime may only change on the server thread");
    }

    /**
     * Ties one block entity to a ticker and to the level it was bound in; it goes inert once the
     * runtime is deactivated or moves to another level, because it compares the runtime's current
     * level with its own.
     */
    private final class BoundTicker implements TickingBlockEntity {
        private final short packedLocal;
        private final BlockEntity blockEntity;
        private final BlockEntityTicker<BlockEntity> ticker;
        private final ServerLevel level;
        private boolean loggedInvalidBlockState;

        private BoundTicker(short packedLocal, BlockEntity blockEntity, BlockEntityTicker<BlockEntity> ticker,
                            ServerLevel level) {
            this.packedLocal = packedLocal;
            this.blockEntity = blockEntity;
            this.ticker = ticker;
            this.level = level;
        }

        @Override public void tick() {
            if (blockEntity.isRemoved() || !blockEntity.hasLevel() || CubeBlockEntityRuntime.this.level != level)
                return;
            // The state comes from the owning cube, not from the level; null means the cube offers
            // no state for this slot, and the tick is skipped.
            var blockState = owner.blockEntityTickerState(packedLocal, blockEntity);
            if (blockState == null) return;
            if (!blockEntity.getType().isValid(blockState)) {
                // The warning is logged once per run of invalid states; a successful tick resets
                // the flag, so a later invalid state is reported again.
                if (!loggedInvalidBlockState) {
                    loggedInvalidBlockState = true;
                    Mc3.LOGGER.warn("Block entity {} at {} has invalid cube state {} for ticking",
                            getType(), getPos(), blockState);
                }
                return;
            }
            var profiler = Profiler.get();
            profiler.push(this::getType);
            try {
                ticker.tick(level, blockEntity.getBlockPos(), blockState, blockEntity);
                loggedInvalidBlockState = false;
            } catch (Throwable throwable) {
                var report = CrashReport.forThrowable(throwable, "Ticking cubic block entity");
                blockEntity.fillCrashReportCategory(report.addCategory("Cubic block entity being ticked"));
                throw new ReportedException(report);
            } finally {
                profiler.pop();
            }
        }

        /**
         * Unlike tick, this does not check hasLevel or whether the state is valid, so an invalid
         * state pauses ticking without getting the ticker dropped.
         */
        @Override public boolean isRemoved() {
            return blockEntity.isRemoved()
                    || CubeBlockEntityRuntime.this.level != level
                    || owner.blockEntityTickerState(packedLocal, blockEntity) == null;
        }

        @Override public BlockPos getPos() {
            return blockEntity.getBlockPos();
        }

        @Override public String getType() {
            return blockEntity.typeHolder().getRegisteredName();
        }

        @Override public String toString() {
            return getType() + " @ " + getPos();
        }
    }

    // Registered once with the level; the delegate is swapped instead of re-registering.
    private static final class RebindableTicker implements TickingBlockEntity {
        /**
         * Never null, because both the constructor and rebind require a value.
         */
        private TickingBlockEntity delegate;

        private RebindableTicker(TickingBlockEntity delegate) {
            this.delegate = Objects.requireNonNull(delegate, "delegate");
        }

        private void rebind(TickingBlockEntity delegate) {
            this.delegate = Objects.requireNonNull(delegate, "delegate");
        }

        /**
         * Each call is forwarded, so once the delegate is NULL_TICKER the wrapper reports itself
         * removed and the level can drop it.
         */
        @Override public void tick() {
            delegate.tick();
        }

        @Override public boolean isRemoved() {
            return delegate.isRemoved();
        }

        @Override public BlockPos getPos() {
            return delegate.getPos();
        }

        @Override public String getType() {
            return delegate.getType();
        }

        @Override public String toString() {
            return delegate.toString();
        }
    }
}
