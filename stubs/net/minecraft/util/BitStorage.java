// Stand-in for Minecraft (bit storage): packed fixed-width values.
package net.minecraft.util;

public interface BitStorage {
}
