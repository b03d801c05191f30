/*
 * String-serializable three-value enum whose codec reads and writes lowercase constant names.
 */
package dev.mc3.worldgen;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum LayerVerticalMode implements StringRepresentable {
    ABSOLUTE,
    TRANSLATED,
    LEGACY_CLIPPED;

    public static final Codec<LayerVerticalMode> CODEC = StringRepresentable.fromEnum(
            LayerVerticalMode::values
    );

    @Override
    public String getSerializedName() {
        // Lowercased with the root locale; for example, LEGACY_CLIPPED becomes legacy_clipped.
        return name().toLowerCase(Locale.ROOT);
    }
}
