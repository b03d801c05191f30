// Stand-in for Minecraft (SoundEvent): a sound by its identifier; inert here.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound event. */
public record SoundEvent(Identifier location) {
}
