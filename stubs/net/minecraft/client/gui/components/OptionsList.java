// Stand-in for Minecraft (options list): records the headers and options added to it, in order.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

public class OptionsList {
	private final List<Object> entries = new ArrayList<>();

	public void addHeader(final Component header) {
		this.entries.add(header);
	}

	public void addBig(final OptionInstance<?> option) {
		this.entries.add(option);
	}

	public void addSmall(final OptionInstance<?>[] options) {
		Collections.addAll(this.entries, options);
	}

	/** The headers and options added so far. */
	public List<Object> entries() {
		return this.entries;
	}
}
