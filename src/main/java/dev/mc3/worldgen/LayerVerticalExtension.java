/*
 * String-serializable two-value enum whose codec reads and writes lowercase constant names.
 */
package dev.mc3.worldgen;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum LayerVerticalExtension implements StringRepresentable {
    EVALUATE,
    REPEAT;

    public static final Codec<LayerVerticalExtension> CODEC = StringRepresentable.fromEnum(
            LayerVerticalExtension::values
    );

    @Override
    public String getSerializedName() {
        // Lowercased with the root locale, so encoding does not change with the system language.
        return name().toLowerCase(Locale.ROOT);
    }
}
