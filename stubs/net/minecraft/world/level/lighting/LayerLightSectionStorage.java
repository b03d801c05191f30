// Stand-in for Minecraft (light section storage): the light nibbles of one layer, per section.
package net.minecraft.world.level.lighting;

public abstract class LayerLightSectionStorage<M> {
}
