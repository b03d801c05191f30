// Stand-in for Minecraft (numeric NBT tag): a tag holding one number.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
	Number box();
}
