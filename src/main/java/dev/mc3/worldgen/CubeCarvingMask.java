/*
 * Records carved blocks for one 16 by 16 column from minY to maxY in a BitSet, one bit per block.
 * The superclass is built with height 1 and minimum 0, and the overridden set and get never touch
 * its storage.
 */
package dev.mc3.worldgen;

import java.util.BitSet;

import net.minecraft.world.level.chunk.CarvingMask;

final class CubeCarvingMask extends CarvingMask {
    private final int minY;
    private final int maxY;
    private final BitSet bits;

    CubeCarvingMask(final int minY, final int height) {
        super(1, 0);
        if (height <= 0) {
            throw new IllegalArgumentException("Carving-mask height must be positive");
        }
        this.minY = minY;
        // maxY is inclusive: minY -64 with height 384 gives 319, and addExact throws if the sum
        // overflows.
        this.maxY = Math.addExact(minY, height - 1);
        this.bits = new BitSet(Math.multiplyExact(16 * 16, height));
    }

    @Override
    public void set(final int x, final int y, final int z) {
        if (!contains(x, y, z)) {
            return;
        }
        this.bits.set(index(x, y, z));
    }

    @Override
    public boolean get(final int x, final int y, final int z) {
        // Positions outside the column are reported as already set, while set ignores them.
        return !contains(x, y, z) || this.bits.get(index(x, y, z));
    }

    int trackedHeight() {
        return Math.addExact(Math.subtractExact(this.maxY, this.minY), 1);
    }

    private boolean contains(final int x, final int y, final int z) {
        return x >= 0 && x < 16
                && z >= 0 && z < 16
                && y >= this.minY && y <= this.maxY;
    }

    private int index(final int x, final int y, final int z) {
        // x uses the low 4 bits, z the next 4, and the Y offset starts at bit 8, so (3, minY + 2,
        // 5) maps to 3 + 80 + 512 = 595.
        return x | (z << 4) | ((y - this.minY) << 8);
    }
}
