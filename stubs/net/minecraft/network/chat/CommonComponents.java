// Stand-in for Minecraft (CommonComponents): shared GUI texts.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.stream.Collectors;

/** Texts every screen uses. */
public final class CommonComponents {
	public static final Component GUI_DONE = Component.literal("Done");
	public static final Component GUI_CANCEL = Component.literal("Cancel");

	private CommonComponents() {
	}

	/** The parts read one after the other by the narrator. */
	public static Component joinForNarration(Component... parts) {
		String text = Arrays.stream(parts).map(Component::getString).collect(Collectors.joining(", "));
		return Component.literal(text);
	}
}
