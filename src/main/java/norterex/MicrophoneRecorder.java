/*
 * Records microphone audio into memory and returns it as WAV bytes. start opens a line in the
 * first usable format and launches a daemon thread that copies chunks into a buffer. stop sets the
 * stop flag, closes the line, joins the thread and encodes the bytes, while cancel does the same
 * but discards them. Shared fields are read and written under the object's lock. After stop or
 * cancel every field is reset, so start can be called again.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MicrophoneRecorder {
	/**
	 * Formats are tried in list order, 44.1 kHz first and then 16 kHz, both 16-bit mono, signed
	 * and little-endian.
	 */
	private static final List<AudioFormat> supportedFormats =
			List.of(
					new AudioFormat(44_100, 16, 1, true, false),
					new AudioFormat(16_000, 16, 1, true, false));

	@Nullable
	private TargetDataLine line;
	@Nullable
	private Thread captureThread;
	@Nullable
	private ByteArrayOutputStream buffer;
	@Nullable
	private AudioFormat format;
	/**
	 * Holds the first capture error, recorded by the capture thread only when no stop was
	 * requested, and rethrown by stop.
	 */
	@Nullable
	private IOException failure;
	private boolean stopRequested;

	/**
	 * Frame count is the byte length divided by the frame size. For 16-bit mono the frame size is
	 * 2, so 32000 bytes give 16000 frames.
	 */
	static @NotNull byte[] encodeWav(@NotNull byte[] pcm, @NotNull AudioFormat format) throws IOException {
		try (ByteArrayInputStream input = new ByteArrayInputStream(pcm);
				AudioInputStream audio = new AudioInputStream(input, format, pcm.length / format.getFrameSize());
				ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			AudioSystem.write(audio, AudioFileFormat.Type.WAVE, output);
			return output.toByteArray();
		}
	}

	void start() throws IOException {
		// The line is opened outside the lock. If a recording is already running, the new line is
		// closed before the exception is thrown.
		OpenedMicrophone opened = openLine();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread thread = new Thread(() -> captureLoop(opened.getLine(), out), "norterex-agent-microphone");
		thread.setDaemon(true);
		synchronized (this) {
			if (captureThread != null) {
				opened.getLine().close();
				throw new IllegalStateException("Recorder already started.");
			}
			line = opened.getLine();
			format = opened.getFormat();
			buffer = out;
			captureThread = thread;
			failure = null;
			stopRequested = false;
		}
		// The line and thread start only after the fields are published, so a stop right after
		// start finds them set.
		opened.getLine().start();
		thread.start();
	}

	@NotNull
	byte[] stop() throws IOException {
		Thread captureThread;
		TargetDataLine line;
		ByteArrayOutputStream buffer;
		AudioFormat format;
		synchronized (this) {
			captureThread = this.captureThread;
			line = this.line;
			buffer = this.buffer;
			format = this.format;
			// start sets all four fields together, so any null means no recording is active.
			if (captureThread == null || line == null || buffer == null || format == null) {
				throw new IllegalStateException("Recorder has not been started.");
			}
			stopRequested = true;
		}
		closeLine(line);
		// The stop flag is already set, so the loop exits after its current read and the thread
		// can be joined.
		waitForThread(captureThread);
		byte[] bytes = buffer.toByteArray();
		IOException failure;
		// The failure is read before reset clears it, and a stored failure takes precedence over
		// the recorded bytes.
		synchronized (this) {
			failure = this.failure;
			reset();
		}
		if (failure != null) {
			throw failure;
		}
		return encodeWav(bytes, format);
	}

	/**
	 * Also works when nothing is recording: a null line or thread is skipped, and state is reset
	 * either way. Recorded bytes are dropped.
	 */
	void cancel() {
		Thread captureThread;
		TargetDataLine line;
		synchronized (this) {
			captureThread = this.captureThread;
			line = this.line;
			stopRequested = true;
		}
		closeLine(line);
		if (captureThread != null) {
			try {
				captureThread.join();
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the join is abandoned, but state is still
				// reset below.
				Thread.currentThread().interrupt();
			}
		}
		synchronized (this) {
			reset();
		}
	}

	private void captureLoop(@NotNull TargetDataLine line, @NotNull ByteArrayOutputStream stream) {
		byte[] chunk = new byte[8192];
		try {
			while (!isStopRequested()) {
				// The stop flag is checked once per chunk, and only positive read counts are
				// appended.
				int read = line.read(chunk, 0, chunk.length);
				if (read > 0) {
					stream.write(chunk, 0, read);
				}
			}
		} catch (RuntimeException e) {
			synchronized (this) {
				// Errors raised after a stop request are ignored, and only the first error is
				// kept.
				if (!stopRequested && failure == null) {
					failure = new IOException("Failed to capture microphone input.", e);
				}
			}
		} finally {
			// The line is also closed here, so it is released even when the loop ends with an
			// exception.
			closeLine(line);
		}
	}

	private boolean isStopRequested() {
		synchronized (this) {
			return stopRequested;
		}
	}

	private void waitForThread(@NotNull Thread thread) throws IOException {
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while stopping microphone capture.", e);
		}
	}

	private void reset() {
		line = null;
		captureThread = null;
		buffer = null;
		format = null;
		failure = null;
		stopRequested = false;
	}

	/**
	 * Tries each format in order and skips unsupported ones; the first line that opens is
	 * returned. If any attempt threw, the last such error is rethrown. If no format was supported
	 * at all, a separate message is thrown.
	 */
	private static @NotNull OpenedMicrophone openLine() throws IOException {
		IOException lastFailure = null;
		for (AudioFormat format : supportedFormats) {
			try {
				DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
				if (!AudioSystem.isLineSupported(info)) {
					continue;
				}
				TargetDataLine line = (TargetDataLine) AudioSystem.getLine(info);
				line.open(format);
				return new OpenedMicrophone(line, format);
			} catch (LineUnavailableException | RuntimeException e) {
				lastFailure = new IOException("Could not open microphone input.", e);
			}
		}
		if (lastFailure != null) {
			throw lastFailure;
		}
		throw new IOException("No supported microphone input format is available.");
	}

	/**
	 * A null line does nothing. An IllegalStateException from stop is ignored so that close still
	 * runs.
	 */
	private static void closeLine(@Nullable TargetDataLine line) {
		if (line == null) {
			return;
		}
		try {
			line.stop();
		} catch (IllegalStateException ignored) {
		}
		line.close();
	}
}
