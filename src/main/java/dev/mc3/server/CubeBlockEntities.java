/*
 * Converts between stored cube block-entity records and live vanilla block entities. load resolves
 * the stored type id and checks it against the block state. It then creates the entity at the
 * absolute position given by the cube plus the packed offset and loads the stored data, returning
 * null instead of throwing when any step fails. save records the entity's registered type id and
 * its tag without metadata. storedData strips the id, coordinate and packing keys from a full tag.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.StoredBlockEntity;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

import org.jetbrains.annotations.Nullable;

/** Pure conversions between vanilla block entities and cube-local stored records. */
final class CubeBlockEntities {

    private CubeBlockEntities() {
    }

    @Nullable
    static BlockEntity load(CubePos cube, StoredBlockEntity stored, BlockState state,
            HolderLookup.Provider registries) {
        Objects.requireNonNull(cube, "cube");
        Objects.requireNonNull(stored, "stored");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(registries, "registries");

        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(stored.type());
        // The position is computed before the type check so that every skip message can name the
        // absolute block.
        BlockPos position = blockPosition(cube, stored.localPosition());
        if (type == null) {
            Mc3.LOGGER.error("Skipping cube block entity with unknown type {} at {}", stored.type(), position);
            return null;
        }
        // A type whose valid blocks exclude this state is dropped, so a stored chest record under
        // a non-chest block attaches no entity.
        if (!type.isValid(state)) {
            Mc3.LOGGER.warn("Skipping cube block entity type {} at {} because state {} does not allow it",
                    stored.type(), position, state);
            return null;
        }
        try {
            BlockEntity blockEntity = type.create(position, state);
            // A null result from create is logged and skipped like the other rejected records.
            if (blockEntity == null) {
                Mc3.LOGGER.error("Block-entity type {} returned null while loading cube position {}", stored.type(), position);
                return null;
            }
            // The collector is closed by try-with-resources once loading ends, and problems are
            // reported under the entity's problem path to Mc3.LOGGER.
            try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(
                    blockEntity.problemPath(), Mc3.LOGGER)) {
                blockEntity.loadWithComponents(TagValueInput.create(reporter, registries, stored.data()));
            }
            return blockEntity;
        } catch (Throwable failure) {
            // One bad serialized object is logged and skipped instead of failing the caller.
            Mc3.LOGGER.error("Failed to load cube block entity {} for state {} at {}",
                    stored.type(), state, position, failure);
            return null;
        }
    }

    /**
     * The caller supplies packedLocal; it is neither derived from nor checked against the entity's
     * own position.
     */
    static StoredBlockEntity save(short packedLocal, BlockEntity blockEntity, HolderLookup.Provider registries) {
        Objects.requireNonNull(blockEntity, "blockEntity");
        Objects.requireNonNull(registries, "registries");
        return new StoredBlockEntity(packedLocal, typeId(blockEntity), blockEntity.saveWithoutMetadata(registries));
    }

    /** A saved block-entity tag as stored cube data: a copy without its type id, position and packing keys. */
    static CompoundTag storedData(CompoundTag tag) {
        // Removal works on the copy, so the caller's tag is unchanged; keys that are absent are
        // simply skipped.
        CompoundTag data = tag.copy();
        data.remove("id");
        data.remove("x");
        data.remove("y");
        data.remove("z");
        data.remove("keepPacked");
        return data;
    }

    static CompoundTag updateTag(BlockEntity blockEntity, HolderLookup.Provider registries) {
        Objects.requireNonNull(blockEntity, "blockEntity");
        Objects.requireNonNull(registries, "registries");
        // This returns vanilla's client update tag, which each type defines and which may differ
        // from the saved data.
        return blockEntity.getUpdateTag(registries);
    }

    static Identifier typeId(BlockEntity blockEntity) {
        Objects.requireNonNull(blockEntity, "blockEntity");
        // An unregistered type throws NullPointerException with a lazily built message, so a
        // stored record is never written with a null id.
        return Objects.requireNonNull(
                BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()),
                () -> "Unregistered block-entity type " + blockEntity.getType());
    }

    static BlockPos blockPosition(CubePos cube, short packedLocal) {
        Objects.requireNonNull(cube, "cube");
        // Each absolute axis comes from the CubePos helpers applied to the same packed value.
        return new BlockPos(cube.blockX(packedLocal), cube.blockY(packedLocal), cube.blockZ(packedLocal));
    }
}
