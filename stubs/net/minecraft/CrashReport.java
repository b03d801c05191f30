// Stand-in for Minecraft (CrashReport): a failure with a title, for a crash report.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;

/** A crash: its cause and what was being done. */
public class CrashReport {
	private final String title;
	private final Throwable exception;
	private final List<CrashReportCategory> details = new ArrayList<>();

	public CrashReport(String title, Throwable exception) {
		this.title = title;
		this.exception = exception;
	}

	/** The report already carried by a {@link ReportedException}, else a new one. */
	public static CrashReport forThrowable(Throwable exception, String title) {
		while (exception instanceof CompletionException && exception.getCause() != null) {
			exception = exception.getCause();
		}
		return exception instanceof ReportedException reported ? reported.getReport() : new CrashReport(title, exception);
	}

	public CrashReportCategory addCategory(String name) {
		CrashReportCategory category = new CrashReportCategory(name);
		this.details.add(category);
		return category;
	}

	public String getTitle() {
		return this.title;
	}

	public Throwable getException() {
		return this.exception;
	}
}
