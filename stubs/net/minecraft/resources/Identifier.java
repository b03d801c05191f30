// Stand-in for Minecraft (Identifier): a namespaced id such as "minecraft:stone".
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import org.jspecify.annotations.Nullable;

/**
 * Unlike Minecraft's Identifier, this stub does not implement Comparable, so identifiers here have
 * no natural ordering.
 */
public final class Identifier {
	public static final String DEFAULT_NAMESPACE = "minecraft";
	/**
	 * This stub's codec is not marked stable, unlike Minecraft's, which adds stable() to the same
	 * read and toString mapping.
	 */
	public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(Identifier::read, Identifier::toString);
	private final String namespace;
	private final String path;

	private Identifier(final String namespace, final String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public static Identifier fromNamespaceAndPath(final String namespace, final String path) {
		if (!isValidNamespace(namespace) || !isValidPath(path)) {
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
		}
		return new Identifier(namespace, path);
	}

	public static Identifier withDefaultNamespace(final String path) {
		return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
	}

	/** Parses {@code namespace:path}, or a bare path in the default namespace. */
	public static Identifier parse(final String text) {
		final int separator = text.indexOf(':');
		return separator < 0
				? withDefaultNamespace(text)
				: fromNamespaceAndPath(separator == 0 ? DEFAULT_NAMESPACE : text.substring(0, separator), text.substring(separator + 1));
	}

	/** {@link #parse} as a result, for {@link #CODEC}. */
	public static DataResult<Identifier> read(final String text) {
		try {
			return DataResult.success(parse(text));
		} catch (IllegalArgumentException exception) {
			return DataResult.error(() -> "Not a valid identifier: " + text + " " + exception.getMessage());
		}
	}

	public static @Nullable Identifier tryParse(final String text) {
		try {
			return parse(text);
		} catch (IllegalArgumentException exception) {
			return null;
		}
	}

	public String getNamespace() {
		return this.namespace;
	}

	public String getPath() {
		return this.path;
	}

	private static boolean isValidNamespace(final String namespace) {
		for (int i = 0; i < namespace.length(); i++) {
			final char c = namespace.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
				return false;
			}
		}
		return true;
	}

	private static boolean isValidPath(final String path) {
		for (int i = 0; i < path.length(); i++) {
			final char c = path.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(final Object other) {
		return this == other || other instanceof Identifier id && this.namespace.equals(id.namespace) && this.path.equals(id.path);
	}

	@Override
	public int hashCode() {
		return 31 * this.namespace.hashCode() + this.path.hashCode();
	}

	@Override
	public String toString() {
		return this.namespace + ":" + this.path;
	}
}
