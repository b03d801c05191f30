// Stand-in for Minecraft (SoundSource): the sound categories.
package net.minecraft.sounds;

/** Sound category. */
public enum SoundSource {
	MASTER,
	MUSIC,
	RECORDS,
	WEATHER,
	BLOCKS,
	HOSTILE,
	NEUTRAL,
	PLAYERS,
	AMBIENT,
	VOICE,
	UI
}
