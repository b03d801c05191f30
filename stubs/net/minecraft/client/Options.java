// Stand-in for Minecraft (client options): the game's own options, none of which MC³ reads.
package net.minecraft.client;

public class Options {
}
