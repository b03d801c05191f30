// Stand-in for Minecraft (system toast): a titled message popping up, replaced by the next of its id.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public record SystemToast(SystemToastId id, Component title, Component message) {
	/** Shows the toast, replacing one of the same id. */
	public static void addOrUpdate(final ToastManager manager, final SystemToastId id, final Component title,
			final Component message) {
		manager.show(new SystemToast(id, title, message));
	}

	/** Identity of a kind of system toast. */
	public static final class SystemToastId {
	}
}
