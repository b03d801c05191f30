// Stand-in for Minecraft (ResourceManager): the loaded resources; inert here.
package net.minecraft.server.packs.resources;

/** Loaded data and resource files. */
public interface ResourceManager {
}
