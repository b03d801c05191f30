// Stand-in for Minecraft (KnownPack): names a data pack known to both sides.
package net.minecraft.server.packs.repository;

/** A pack by namespace, id and version. */
public record KnownPack(String namespace, String id, String version) {
}
