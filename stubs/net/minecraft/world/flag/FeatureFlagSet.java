// Stand-in for Minecraft (FeatureFlagSet): the enabled feature flags; inert here.
package net.minecraft.world.flag;

/** Enabled feature flags. */
public final class FeatureFlagSet {
}
