// Stand-in for Minecraft (DataLayerStorageMap): light nibbles by section position.
package net.minecraft.world.level.lighting;

/** A light layer's sections. */
public abstract class DataLayerStorageMap<M extends DataLayerStorageMap<M>> {
}
