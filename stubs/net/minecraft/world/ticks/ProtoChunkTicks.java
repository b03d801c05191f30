// Stand-in for Minecraft (ProtoChunkTicks): the ticks of a generating chunk; inert here.
package net.minecraft.world.ticks;

/** Ticks of a proto chunk. */
public class ProtoChunkTicks<T> {
}
