// Stand-in for Minecraft (StringRepresentable): values written under a stable name.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Arrays;
import java.util.function.Supplier;

/** A value with a serialized name. */
public interface StringRepresentable {
	String getSerializedName();

	/** A codec writing each constant as its serialized name. */
	static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
		// Names only; Minecraft's codec also reads ordinals in compressed formats.
		return Codec.STRING.comapFlatMap(
				name -> Arrays.stream(values.get())
						.filter(value -> value.getSerializedName().equals(name))
						.findFirst()
						.map(DataResult::success)
						.orElseGet(() -> DataResult.error(() -> "Unknown element name: " + name)),
				StringRepresentable::getSerializedName);
	}
}
