// Stand-in for Minecraft (InteractionResult): the outcome of an interaction.
package net.minecraft.world;

/** Whether an interaction happened. */
public interface InteractionResult {
	InteractionResult FAIL = new Fail();

	/** The interaction was refused. */
	record Fail() implements InteractionResult {
	}
}
