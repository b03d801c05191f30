/*
 * Turns a stored cube into the network payload that carries its sections, its block entities and
 * both light layers, and also reads a live light layer for a section into the same compact form.
 */
package dev.mc3.server;

import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeBlockEntityData;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.server.storage.StoredCube;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

public final class CubeData {
    private CubeData() {
    }

    public static CubeWithLightV2Payload build(StoredCube cube) {
        var blockEntities = new ArrayList<CubeBlockEntityData>(cube.blockEntities().size());
        for (var blockEntity : cube.blockEntities()) {
            // X goes into the high nibble and Z into the low nibble; this holds only for values 0
            // to 15. Example: x=3 and z=10 give 0x3A.
            var packedXZ = (byte) (blockEntity.localX() << 4 | blockEntity.localZ());
            blockEntities.add(new CubeBlockEntityData(
                    packedXZ,
                    (byte) blockEntity.localY(),
                    blockEntity.type(),
                    blockEntity.data()
            ));
        }
        return new CubeWithLightV2Payload(
                cube.position(),
                cube.sectionPayload(),
                List.copyOf(blockEntities),
                storedLight(cube.skyLight()),
                storedLight(cube.blockLight())
        );
    }

    private static CompactLightLayer storedLight(byte @Nullable [] data) {
        // A missing array is sent as an absent layer, not as an empty one.
        return data == null
                ? CompactLightLayer.absent()
                : CompactLightLayer.from(new DataLayer(data));
    }

    public static CompactLightLayer layerData(LevelLightEngine lightEngine, LightLayer layer, SectionPos pos) {
        DataLayer data = lightEngine.getLayerListener(layer).getDataLayerData(pos);
        return CompactLightLayer.from(data);
    }
}
