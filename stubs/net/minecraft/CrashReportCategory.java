// Stand-in for Minecraft (CrashReportCategory): a titled section of named details in a crash report.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Details of one part of a crash. */
public class CrashReportCategory {
	private final String title;
	private final Map<String, String> details = new LinkedHashMap<>();

	public CrashReportCategory(String title) {
		this.title = title;
	}

	public CrashReportCategory setDetail(String name, Object value) {
		// A repeated name replaces the earlier value here, whereas vanilla keeps every entry and
		// writes null as ~~NULL~~.
		this.details.put(name, String.valueOf(value));
		return this;
	}
}
