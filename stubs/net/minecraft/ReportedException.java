// Stand-in for Minecraft (ReportedException): an unchecked exception carrying a crash report.
package net.minecraft;

/** Thrown to crash with a report. */
public class ReportedException extends RuntimeException {
	private final CrashReport report;

	public ReportedException(CrashReport report) {
		super(report.getTitle(), report.getException());
		this.report = report;
	}

	public CrashReport getReport() {
		return this.report;
	}
}
