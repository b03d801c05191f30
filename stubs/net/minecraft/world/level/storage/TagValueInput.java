// Stand-in for Minecraft (TagValueInput): saved values read from a compound tag.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** Values of a tag, with the registries to resolve them and a reporter for problems. */
public final class TagValueInput implements ValueInput {
	private final ProblemReporter reporter;
	private final HolderLookup.Provider registries;
	private final CompoundTag input;

	private TagValueInput(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag input) {
		this.reporter = reporter;
		this.registries = registries;
		this.input = input;
	}

	public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag input) {
		return new TagValueInput(reporter, registries, input);
	}
}
