// Stand-in for Minecraft (JvmProfiler): one JDK Flight Recorder recording at a time, written under debug/profiling.
package net.minecraft.util.profiling.jfr;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import jdk.jfr.Configuration;
import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;

import org.jspecify.annotations.Nullable;

/** Starts and stops the game's JFR recording. */
public final class JvmProfiler {
	public static final JvmProfiler INSTANCE = new JvmProfiler();
	private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss");

	private @Nullable Recording recording;

	private JvmProfiler() {
	}

	public boolean isAvailable() {
		return FlightRecorder.isAvailable();
	}

	public synchronized boolean isRunning() {
		return this.recording != null;
	}

	/** Starts a recording with the JDK's default settings; false when one runs or it cannot start. */
	public synchronized boolean start(Environment environment) {
		if (this.recording != null || !isAvailable()) {
			return false;
		}
		try {
			Path folder = Files.createDirectories(Path.of("debug", "profiling"));
			Recording started = new Recording(Configuration.getConfiguration("default"));
			started.setDestination(folder.resolve(FILE_TIME.format(LocalDateTime.now()) + "-" + environment.getDescription() + ".jfr"));
			started.start();
			this.recording = started;
			return true;
		} catch (IOException | ParseException | IllegalStateException | SecurityException failure) {
			return false;
		}
	}

	/** Stops the recording and returns the file it was written to. */
	public synchronized Path stop() {
		Recording stopping = this.recording;
		if (stopping == null) {
			throw new IllegalStateException("Not currently profiling");
		}
		this.recording = null;
		Path file = stopping.getDestination();
		stopping.stop();
		stopping.close();
		return file;
	}
}
