// Stand-in for Minecraft (LayerLightSectionStorage): one light layer's sections; inert here.
package net.minecraft.world.level.lighting;

public abstract class LayerLightSectionStorage<M extends DataLayerStorageMap<M>> {
}
