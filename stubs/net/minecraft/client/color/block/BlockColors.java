// Stand-in for Minecraft (block colours): the tint providers of blocks.
package net.minecraft.client.color.block;

public class BlockColors {
}
