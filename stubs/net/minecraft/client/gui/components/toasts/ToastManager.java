// Stand-in for Minecraft (toast manager): the toasts shown, one per system-toast id.
package net.minecraft.client.gui.components.toasts;

import java.util.LinkedHashMap;
import java.util.Map;

public class ToastManager {
	private final Map<SystemToast.SystemToastId, SystemToast> systemToasts = new LinkedHashMap<>();

	void show(final SystemToast toast) {
		this.systemToasts.put(toast.id(), toast);
	}

	/** The system toasts shown, the latest per id. */
	public Map<SystemToast.SystemToastId, SystemToast> systemToasts() {
		return this.systemToasts;
	}
}
