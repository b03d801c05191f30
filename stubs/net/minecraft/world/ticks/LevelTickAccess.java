// Stand-in for Minecraft (LevelTickAccess): schedules block or fluid ticks in a level.
package net.minecraft.world.ticks;

/** Takes scheduled ticks. */
public interface LevelTickAccess<T> {
	void schedule(ScheduledTick<T> tick);
}
