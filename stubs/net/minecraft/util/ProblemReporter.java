// Stand-in for Minecraft (ProblemReporter): collects problems met while reading data, logged on close.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/** Where data readers report what they could not read. */
public interface ProblemReporter {
	void report(String problem);

	/** A location in the data, for messages. */
	@FunctionalInterface
	interface PathElement {
		String get();
	}

	/** Collects the problems of one read and logs them when closed. */
	class ScopedCollector implements ProblemReporter, AutoCloseable {
		private final PathElement root;
		private final Logger logger;
		private final List<String> problems = new ArrayList<>();

		public ScopedCollector(PathElement root, Logger logger) {
			this.root = root;
			this.logger = logger;
		}

		@Override
		public void report(String problem) {
			this.problems.add(problem);
		}

		@Override
		public void close() {
			if (!this.problems.isEmpty()) {
				this.logger.warn("[{}] {}", this.root.get(), String.join(", ", this.problems));
			}
		}
	}
}
