// Stand-in for a microphone: a Java Sound mixer whose one capture line (16 kHz, 16-bit mono) plays the WAV file named
// by the system property norterex.microphone.wav, then silence; without that setting there is no such mixer.
package norterex.standin;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

public final class WavMicrophoneProvider extends MixerProvider {
	static final String FILE_KEY = "norterex.microphone.wav";
	static final AudioFormat FORMAT = new AudioFormat(16_000, 16, 1, true, false);
	static final Mixer.Info INFO = new Mixer.Info("WAV microphone", "NorteRex", "Plays a WAV file as microphone input", "1") {
	};

	@Override
	public Mixer.Info[] getMixerInfo() {
		return System.getProperty(FILE_KEY) == null ? new Mixer.Info[0] : new Mixer.Info[]{INFO};
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info != INFO || System.getProperty(FILE_KEY) == null) {
			throw new IllegalArgumentException("no such mixer: " + info);
		}
		return new WavMixer();
	}

	private static final class WavMixer extends WavLine implements Mixer {
		private static final DataLine.Info LINE = new DataLine.Info(TargetDataLine.class, FORMAT);

		@Override
		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		@Override
		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[0];
		}

		@Override
		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[]{LINE};
		}

		@Override
		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		@Override
		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
		}

		@Override
		public boolean isLineSupported(Line.Info info) {
			return LINE.matches(info) || info instanceof DataLine.Info data && data.getLineClass() == TargetDataLine.class
					&& data.getFormats().length > 0 && FORMAT.matches(data.getFormats()[0]);
		}

		@Override
		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("unsupported line: " + info);
			}
			return new WavCaptureLine(new File(System.getProperty(FILE_KEY)));
		}

		@Override
		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		@Override
		public Line[] getSourceLines() {
			return new Line[0];
		}

		@Override
		public Line[] getTargetLines() {
			return new Line[0];
		}

		@Override
		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("synchronization is not supported");
		}

		@Override
		public void unsynchronize(Line[] lines) {
		}

		@Override
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		@Override
		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}
	}

	private static final class WavCaptureLine extends WavLine implements TargetDataLine {
		private final File file;
		private byte[] data = new byte[0];
		private int position;
		private long frames;
		private volatile boolean running;

		WavCaptureLine(File file) {
			this.file = file;
		}

		@Override
		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
			open(format);
		}

		@Override
		public void open(AudioFormat format) throws LineUnavailableException {
			if (!FORMAT.matches(format)) {
				throw new LineUnavailableException("unsupported format: " + format);
			}
			try (AudioInputStream source = AudioSystem.getAudioInputStream(file);
			     AudioInputStream converted = AudioSystem.getAudioInputStream(FORMAT, source)) {
				data = converted.readAllBytes();
			}
			catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
				throw (LineUnavailableException) new LineUnavailableException("cannot read " + file).initCause(e);
			}
			position = 0;
			setOpen(true);
		}

		@Override
		public void open() throws LineUnavailableException {
			open(FORMAT);
		}

		@Override
		public int read(byte[] buffer, int offset, int length) {
			length -= length % FORMAT.getFrameSize();
			if (!isOpen() || length <= 0) {
				return 0;
			}
			final int count;
			if (position < data.length) {
				count = Math.min(length, data.length - position);
				System.arraycopy(data, position, buffer, offset, count);
				position += count;
			}
			else {
				try {
					Thread.sleep(Math.max(1, length * 1000L / (long) (FORMAT.getFrameRate() * FORMAT.getFrameSize())));
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return 0;
				}
				count = length;
				java.util.Arrays.fill(buffer, offset, offset + count, (byte) 0);
			}
			frames += count / FORMAT.getFrameSize();
			return count;
		}

		@Override
		public void drain() {
		}

		/**
		 * Empty in this stub, so unread file data stays readable, whereas a Java Sound flush
		 * discards captured data that is still queued.
		 */
		@Override
		public void flush() {
		}

		@Override
		public void start() {
			running = true;
		}

		@Override
		public void stop() {
			running = false;
		}

		@Override
		public boolean isRunning() {
			return running;
		}

		@Override
		public boolean isActive() {
			return running;
		}

		@Override
		public AudioFormat getFormat() {
			return FORMAT;
		}

		@Override
		public int getBufferSize() {
			return 32_000;
		}

		@Override
		public int available() {
			return Math.max(0, data.length - position);
		}

		@Override
		public int getFramePosition() {
			return (int) frames;
		}

		@Override
		public long getLongFramePosition() {
			return frames;
		}

		@Override
		public long getMicrosecondPosition() {
			return (long) (frames * 1_000_000L / FORMAT.getFrameRate());
		}

		@Override
		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		@Override
		public Line.Info getLineInfo() {
			return new DataLine.Info(TargetDataLine.class, FORMAT);
		}
	}

	private abstract static class WavLine implements Line {
		private volatile boolean open;

		@Override
		public void open() throws LineUnavailableException {
			open = true;
		}

		final void setOpen(boolean open) {
			this.open = open;
		}

		@Override
		public void close() {
			open = false;
		}

		@Override
		public boolean isOpen() {
			return open;
		}

		@Override
		public Control[] getControls() {
			return new Control[0];
		}

		@Override
		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		@Override
		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		/**
		 * Listeners are dropped in this stub, so no OPEN, CLOSE, START or STOP events are sent,
		 * unlike Java Sound lines.
		 */
		@Override
		public void addLineListener(LineListener listener) {
		}

		@Override
		public void removeLineListener(LineListener listener) {
		}
	}
}
