// Stand-in for Minecraft (RegistrationInfo): where a registry entry came from, and its lifecycle.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

import java.util.Optional;

import net.minecraft.server.packs.repository.KnownPack;

/** The pack an entry came from and its lifecycle. */
public record RegistrationInfo(Optional<KnownPack> knownPackInfo, Lifecycle lifecycle) {
}
