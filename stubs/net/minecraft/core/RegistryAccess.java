// Stand-in for Minecraft (RegistryAccess): the registries of a running game.
package net.minecraft.core;

/** The game's registries. */
public interface RegistryAccess extends HolderLookup.Provider {
}
