// Stand-in for Minecraft (ParticleOptions): a particle with its options; inert here.
package net.minecraft.core.particles;

/** Particle options. */
public interface ParticleOptions {
}
