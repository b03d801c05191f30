// Stand-in for Minecraft (DifficultyInstance): the local difficulty at a position.
package net.minecraft.world;

/** Local difficulty. */
public class DifficultyInstance {
	private final float effectiveDifficulty;

	/** Peaceful: no local difficulty. */
	public DifficultyInstance() {
		this(0.0F);
	}

	/**
	 * Takes the value as given; Minecraft derives it from difficulty, day time, chunk inhabited
	 * time and moon brightness.
	 */
	public DifficultyInstance(float effectiveDifficulty) {
		this.effectiveDifficulty = effectiveDifficulty;
	}

	public float getEffectiveDifficulty() {
		return this.effectiveDifficulty;
	}
}
