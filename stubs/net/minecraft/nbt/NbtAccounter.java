// Stand-in for Minecraft (NBT accounter): bounds the bytes a read may allocate.
package net.minecraft.nbt;

/**
 * Counts bytes only; Minecraft's accounter also caps nesting depth, which is unchecked here.
 */
public class NbtAccounter {
	private final long quota;
	private long usage;

	public NbtAccounter(final long quota) {
		this.quota = quota;
	}

	public static NbtAccounter create(final long quota) {
		return new NbtAccounter(quota);
	}

	public static NbtAccounter unlimitedHeap() {
		return new NbtAccounter(Long.MAX_VALUE);
	}

	public void accountBytes(final long bytes) {
		if (this.usage + bytes > this.quota) {
			throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: "
					+ (this.usage + bytes) + " bytes where max allowed: " + this.quota);
		}
		this.usage += bytes;
	}
}
