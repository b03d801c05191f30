// Stand-in for Minecraft (rotating section storage): a ring buffer of per-section values around the camera.
package net.minecraft.client;

public class RotatingSectionStorage {
	/** The value held per section. */
	public interface Value {
		long getSectionNode();

		void setSectionNode(long sectionNode);
	}

	/** Creates the value of a section. */
	public interface ValueCreator<T extends Value> {
	}
}
