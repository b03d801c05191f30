// Stand-in for Minecraft (section blocks update packet): block changes within one section.
package net.minecraft.network.protocol.game;

public class ClientboundSectionBlocksUpdatePacket {
}
