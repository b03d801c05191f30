// Stand-in for Minecraft (multiplayer game mode): the client's block interactions; MC³ only hooks it.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
}
