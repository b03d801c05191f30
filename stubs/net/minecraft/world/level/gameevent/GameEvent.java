// Stand-in for Minecraft (GameEvent): a game event and its context; inert here.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A game event heard within its notification radius. */
public record GameEvent(int notificationRadius) {
	/** The entity and block state an event comes from. */
	public record Context(@Nullable Entity sourceEntity, @Nullable BlockState affectedState) {
	}
}
