// Stand-in for Fabric API (packet sender): the connection a join callback may send on; MC³ sends through ServerPlayNetworking.
package net.fabricmc.fabric.api.networking.v1;

/**
 * Has no methods, unlike Fabric API's, which sends packets.
 */
public interface PacketSender {
}
