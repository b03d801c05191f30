/*
 * Keeps chunk columns loaded for cubic levels by counting holds per packed column and placing a
 * radius ticket on each held column. acquire and release change the counts: a column's first hold
 * queues it in pending, and drainPending turns pending columns into tickets while fewer than
 * MAX_IN_FLIGHT_TICKETS ticketed columns are still not full. setActive(false) drops every ticket
 * but keeps the counts, and setActive(true) queues the held columns that lack a ticket again.
 * forLevel returns the NONE hook unless the level is cubic and the config flag is set.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

public final class CubeColumnResidency implements LevelCubeRepository.ColumnResidencyHook {
    /**
     * The radius is the distance between the FULL and ENTITY_TICKING chunk levels, computed from
     * the library's own level table.
     */
    static final int RESIDENCY_TICKET_LEVEL = ChunkLevel.byStatus(FullChunkStatus.ENTITY_TICKING);
    static final int RESIDENCY_TICKET_RADIUS =
            ChunkLevel.byStatus(FullChunkStatus.FULL) - RESIDENCY_TICKET_LEVEL;
    /**
     * Caps how many ticketed columns may still be waiting to become full; further pending columns
     * wait their turn in insertion order.
     */
    static final int MAX_IN_FLIGHT_TICKETS = 16;

    /**
     * The ticket type is registered under mc3:cube_column_residency when this holder class is
     * first used, which init forces.
     */
    private static final class Tickets {
        static final TicketType RESIDENCY =
                Registry.register(BuiltInRegistries.TICKET_TYPE,
                        Identifier.fromNamespaceAndPath("mc3", "cube_column_residency"),
                        new TicketType(0L, 2));
    }

    interface TicketSink {
        void add(long packedColumn);

        void remove(long packedColumn);
    }

    interface ColumnFullnessProbe {
        boolean isFull(long packedColumn);
    }

    public static void init() {
        Objects.requireNonNull(Tickets.RESIDENCY);
    }

    private final TicketSink sink;
    private final ColumnFullnessProbe fullnessProbe;
    /**
     * Hold count per column; a missing key means zero holds.
     */
    private final Map<Long, Integer> holds = new HashMap<>();
    /**
     * Columns whose ticket is currently placed through the sink; a ticket is removed only for
     * columns in this set.
     */
    private final Set<Long> ticketed = new HashSet<>();
    /**
     * Insertion-ordered, so tickets are placed in the order the columns were first held.
     */
    private final Set<Long> pending = new LinkedHashSet<>();
    /**
     * Ticketed columns not yet seen as full; this is the set the in-flight cap counts.
     */
    private final Set<Long> awaitingFull = new HashSet<>();
    /**
     * forLevel starts inactive, so holds are counted but nothing is ticketed until
     * setActive(true).
     */
    private boolean active;

    private CubeColumnResidency(TicketSink sink, ColumnFullnessProbe fullnessProbe, boolean active) {
        this.sink = Objects.requireNonNull(sink, "sink");
        this.fullnessProbe = Objects.requireNonNull(fullnessProbe, "fullnessProbe");
        this.active = active;
    }

    public static LevelCubeRepository.ColumnResidencyHook forLevel(ServerLevel level) {
        if (!Cubic.isCubic(level) || !Mc3Config.get().suppressHaloColumnGeneration) {
            return LevelCubeRepository.ColumnResidencyHook.NONE;
        }
        return new CubeColumnResidency(new TicketSink() {
            @Override
            public void add(long packedColumn) {
                level.getChunkSource().addTicketWithRadius(
                        Tickets.RESIDENCY, ChunkPos.unpack(packedColumn), RESIDENCY_TICKET_RADIUS);
            }

            @Override
            public void remove(long packedColumn) {
                // A failed removal is logged rather than thrown, so the loops in setActive and
                // releaseAll still reach the remaining columns.
                try {
                    level.getChunkSource().removeTicketWithRadius(
                            Tickets.RESIDENCY, ChunkPos.unpack(packedColumn), RESIDENCY_TICKET_RADIUS);
                } catch (Throwable failure) {
                    Mc3.LOGGER.error("Failed to release the cube column residency ticket for {}",
                            ChunkPos.unpack(packedColumn), failure);
                }
            }
        }, packedColumn -> {
            var column = ChunkPos.unpack(packedColumn);
            // A column counts as full once getChunkNow returns a chunk for it.
            return level.getChunkSource().getChunkNow(column.x(), column.z()) != null;
        }, false);
    }

    static CubeColumnResidency forTesting(TicketSink sink) {
        return new CubeColumnResidency(sink, column -> true, true);
    }

    static CubeColumnResidency forTesting(TicketSink sink, boolean active) {
        return new CubeColumnResidency(sink, column -> true, active);
    }

    static CubeColumnResidency forTesting(TicketSink sink, ColumnFullnessProbe fullnessProbe) {
        return new CubeColumnResidency(sink, fullnessProbe, true);
    }

    @Override
    public void setActive(boolean active) {
        if (active == this.active) return;
        this.active = active;
        if (active) {
            for (var packedColumn : holds.keySet()) {
                if (!ticketed.contains(packedColumn)) {
                    pending.add(packedColumn);
                }
            }
        } else {
            // Holds are kept while inactive, so that reactivating can queue the same columns
            // again.
            for (var packedColumn : ticketed) sink.remove(packedColumn);
            ticketed.clear();
            pending.clear();
            awaitingFull.clear();
        }
    }

    @Override
    public void drainPending() {
        if (!active) return;
        // Columns that became full since the last drain are pruned first, which frees room under
        // the cap.
        awaitingFull.removeIf(fullnessProbe::isFull);
        // Only a limited number of columns may be waiting to become full at once.
        while (awaitingFull.size() < MAX_IN_FLIGHT_TICKETS && !pending.isEmpty()) {
            Long packedColumn = pending.iterator().next();
            pending.remove(packedColumn);
            sink.add(packedColumn);
            ticketed.add(packedColumn);
            // A column that is already full never occupies an in-flight slot. Example: with 16
            // columns waiting, of which 3 are now full, up to 3 pending columns get tickets in
            // this call.
            if (!fullnessProbe.isFull(packedColumn)) {
                awaitingFull.add(packedColumn);
            }
        }
    }

    @Override
    public void acquire(long packedColumn) {
        var count = holds.getOrDefault(packedColumn, 0);
        // Only the first hold queues the column, and while inactive the count is still recorded.
        if (count == 0 && active && !ticketed.contains(packedColumn)) {
            pending.add(packedColumn);
        }
        holds.put(packedColumn, count + 1);
    }

    @Override
    public void release(long packedColumn) {
        var count = holds.get(packedColumn);
        // Releasing a column that holds nothing throws instead of letting the count go negative.
        if (count == null || count <= 0) {
            throw new IllegalStateException(
                    "Column residency hold underflow at " + ChunkPos.unpack(packedColumn));
        }
        // Example: two acquires give a count of 2; the first release leaves 1 and keeps the
        // ticket, and the second clears the column from every set and releases its ticket if one
        // was placed.
        if (count == 1) {
            holds.remove(packedColumn);
            pending.remove(packedColumn);
            awaitingFull.remove(packedColumn);
            if (ticketed.remove(packedColumn)) sink.remove(packedColumn);
        } else {
            holds.put(packedColumn, count - 1);
        }
    }

    @Override
    public void releaseAll() {
        // Iterates over a copy of the set; the active flag is left as it is, so later acquires can
        // ticket again.
        for (var packedColumn : new ArrayList<>(ticketed)) sink.remove(packedColumn);
        ticketed.clear();
        pending.clear();
        awaitingFull.clear();
        holds.clear();
    }

    int holdCount(long packedColumn) {
        return holds.getOrDefault(packedColumn, 0);
    }

    List<Long> heldColumns() {
        // Returns an immutable snapshot of the held columns.
        return List.copyOf(holds.keySet());
    }
}
