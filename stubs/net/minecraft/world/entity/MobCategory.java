// Stand-in for Minecraft (MobCategory): the spawn categories of mobs.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** Spawn category, written by its lower-case name. */
public enum MobCategory implements StringRepresentable {
	MONSTER,
	CREATURE,
	AMBIENT,
	AXOLOTLS,
	UNDERGROUND_WATER_CREATURE,
	WATER_CREATURE,
	WATER_AMBIENT,
	MISC;

	public static final Codec<MobCategory> CODEC = StringRepresentable.fromEnum(MobCategory::values);

	@Override
	public String getSerializedName() {
		return this.name().toLowerCase(Locale.ROOT);
	}
}
