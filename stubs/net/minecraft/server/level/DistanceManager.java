// Stand-in for Minecraft (distance manager): a level's chunk tickets and their propagated levels.
package net.minecraft.server.level;

public abstract class DistanceManager {
	/** Turns the players' view distances into player tickets; inner, so it knows its distance manager. */
	protected abstract class PlayerTicketTracker {
	}
}
