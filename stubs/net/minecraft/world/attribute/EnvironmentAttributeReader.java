// Stand-in for Minecraft (EnvironmentAttributeReader): reads environment attributes; inert here.
package net.minecraft.world.attribute;

/** Environment attribute reader. */
public interface EnvironmentAttributeReader {
}
