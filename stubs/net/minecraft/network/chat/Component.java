// Stand-in for Minecraft (chat component): a text shown to the player.
package net.minecraft.network.chat;

public interface Component {
	String getString();

	static Component empty() {
		return literal("");
	}

	static Component literal(final String text) {
		return new Literal(text);
	}

	/** Plain text. */
	record Literal(String text) implements Component {
		@Override
		public String getString() {
			return this.text;
		}
	}
}
