// Stand-in for Minecraft (NBT accounter failure): a read went past its byte quota.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
	public NbtAccounterException(final String message) {
		super(message);
	}
}
