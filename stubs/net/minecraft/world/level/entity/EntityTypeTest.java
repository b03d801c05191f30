// Stand-in for Minecraft (EntityTypeTest): selects entities of a type; inert here.
package net.minecraft.world.level.entity;

/** Entity type filter from {@code B} to {@code T}. */
public interface EntityTypeTest<B, T extends B> {
}
