// Stand-in for Minecraft (GameEventListener): listens to game events around a position.
package net.minecraft.world.level.gameevent;

/** A game event listener. */
public interface GameEventListener {
}
