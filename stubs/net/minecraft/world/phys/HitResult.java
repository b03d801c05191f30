// Stand-in for Minecraft (HitResult): what a ray hit.
package net.minecraft.world.phys;

public abstract class HitResult {
}
