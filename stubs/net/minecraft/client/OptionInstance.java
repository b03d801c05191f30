// Stand-in for Minecraft (option instance): a value within its range, reporting each change to its callback.
package net.minecraft.client;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public final class OptionInstance<T> {
	private final String caption;
	private final ValueSet<T> values;
	private final T initialValue;
	private final Consumer<T> onValueUpdate;
	private T value;

	public OptionInstance(final String caption, final TooltipSupplier<T> tooltip, final CaptionBasedToString<T> toString,
			final ValueSet<T> values, final T initialValue, final Consumer<T> onValueUpdate) {
		this.caption = caption;
		this.values = values;
		this.initialValue = initialValue;
		this.onValueUpdate = onValueUpdate;
		this.value = initialValue;
	}

	public static <T> TooltipSupplier<T> noTooltip() {
		return value -> null;
	}

	public String caption() {
		return this.caption;
	}

	public T get() {
		return this.value;
	}

	/** Takes a valid value (an invalid one falls back to the initial value) and reports a change. */
	public void set(final T value) {
		final T valid = this.values.validateValue(value).orElse(this.initialValue);
		if (!Objects.equals(this.value, valid)) {
			this.value = valid;
			this.onValueUpdate.accept(valid);
		}
	}

	/** The tooltip for a value; {@code null} for none. */
	public interface TooltipSupplier<T> {
		Component apply(T value);
	}

	/** The label shown for a value. */
	public interface CaptionBasedToString<T> {
		Component toString(Component caption, T value);
	}

	/** The values an option accepts. */
	public interface ValueSet<T> {
		Optional<T> validateValue(T value);
	}

	/** Whole numbers between the bounds, inclusive. */
	public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
		@Override
		public Optional<Integer> validateValue(final Integer value) {
			return value >= this.minInclusive && value <= this.maxInclusive ? Optional.of(value) : Optional.empty();
		}
	}
}
