package norterex;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Controls the push-to-talk lifecycle for speech input within the agent console.
 *
 * <p>The controller manages recording, animation, transcription state, tooltips, and
 * responsive button availability for the agent-console microphone. It exposes a single
 * mouse-activated control whose behavior is hold-to-record, release-to-transcribe.
 *
 * <p>Capturing and transcribing run on the background executor; results are passed back
 * to the UI thread via {@link EdtRunner#runOnUi}.
 */
final class SpeechInputController {
  @NotNull
  private final ServiceHub hub;
  @NotNull
  private final Context context;
  @NotNull
  private final Control uiControl;
  @NotNull
  private final Composite container;
  @NotNull
  private final Button micButton;
  @NotNull
  private final ImageAnimator animator;
  @NotNull
  private final Consumer<String> transcriptConsumer;
  @NotNull
  private final Runnable onStateChanged;
  @NotNull
  private final Supplier<String> nameSupplier;
  @NotNull
  private final BooleanSupplier busyCheck;

  @Nullable
  private SpeechTranscriber transcriber;
  @Nullable
  private String unavailableReason;
  @NotNull
  private RecordingState state = RecordingState.IDLE;
  @Nullable
  private Display filterDisplay;
  @Nullable
  private MicrophoneRecorder capture;
  /**
   * Bumped on every start, stop and reset. Background callbacks carry the value they started with
   * and are dropped once it no longer matches.
   */
  private long generation;
  /**
   * Set by a left press on the button and cleared by the next left release anywhere on the
   * display.
   */
  private boolean buttonHeld;
  /**
   * Kept in a field so removeFilter hands the display the same listener instance that addFilter
   * registered.
   */
  @NotNull
  private final Listener mouseFilter = this::onMouseUp;

  /**
   * Creates a new {@link SpeechInputController}.
   *
   * @param hub the service hub
   * @param context the context for dialogs
   * @param uiControl the control used to marshal callbacks back onto the UI thread
   * @param composite the composite into which controls are laid out
   * @param transcriptConsumer receives successful transcripts
   * @param onStateChanged notified whenever the recording lifecycle changes
   * @param nameSupplier supplies a human-friendly name for dialog titles
   * @param busyCheck returns whether pending speech results should be ignored
   */
  SpeechInputController(
      @NotNull ServiceHub hub,
      @NotNull Context context,
      @NotNull Control uiControl,
      @NotNull Composite composite,
      @NotNull Consumer<String> transcriptConsumer,
      @NotNull Runnable onStateChanged,
      @NotNull Supplier<String> nameSupplier,
      @NotNull BooleanSupplier busyCheck
  ) {
    this.hub = hub;
    this.context = context;
    this.uiControl = uiControl;

    container = createContainer(composite);
    micButton = Layouts.createButton(false, container);
    this.transcriptConsumer = transcriptConsumer;
    this.onStateChanged = onStateChanged;
    this.nameSupplier = nameSupplier;
    this.busyCheck = busyCheck;
    animator = new ImageAnimator(micButton, 0L, this::onAnimationFrame);
    updateButtonText();
    micButton.setImage(Icons.getMicIcon(true));
    micButton.addListener(SWT.MouseDown, this::onMouseDown);
    // This is a display-wide filter, so releasing the mouse outside the button still ends the
    // hold.
    installFilter(micButton.getDisplay());
  }

  /**
   * Returns the container composite that holds the microphone button, for layout purposes.
   *
   * @return the speech-input container composite
   */
  @NotNull
  Control getContainer() {
    return container;
  }

  /**
   * Applies the current button style to the microphone button.
   *
   * @param style the button style to apply
   */
  void applyStyle(@NotNull final ButtonStyle style) {
    style.apply(micButton);
  }

  /**
   * Disposes the controller and removes any installed event filters.
   */
  void dispose() {
    // reset runs first, so a release during teardown finds buttonHeld already false.
    reset();
    removeFilter();
  }

  /**
   * Cancels any in-flight recording or transcription and returns to the idle state.
   */
  void reset() {
    // The generation is bumped first so that callbacks already queued from the executor are
    // ignored.
    generation++;
    buttonHeld = false;

    // The transcriber is cleared as well, so configureTranscriber must run again before recording
    // can start.
    final MicrophoneRecorder capture = this.capture;
    this.capture = null;
    state = RecordingState.IDLE;
    transcriber = null;
    unavailableReason = null;
    animator.setActive(false);

    if (capture != null) {
      // The recorder is cancelled on the executor and not on the UI thread.
      hub.getExecutor().execute(capture::cancel);
    }
  }

  /**
   * Configures the speech transcriber for the given repository.
   *
   * @param repo the repository to use for determining speech configuration
   */
  void configureTranscriber(@Nullable final RepoHandle repo) {
    final TranscriberSetup setup = SpeechTranscriber.create(repo, hub, context);
    transcriber = setup.getTranscriber();
    unavailableReason = setup.getUnavailableReason();
  }

  /**
   * Updates the visual controls to reflect the current state.
   *
   * @param ready whether speech input may be enabled while idle
   * @param hasActiveSelectorDialog whether speech input is blocked while idle
   */
  void updateControls(final boolean ready, final boolean hasActiveSelectorDialog) {
    final ControlState ui = computeUiState(
        state,
        ready,
        hasActiveSelectorDialog,
        transcriber != null,
        unavailableReason,
        buttonHeld
    );

    updateButtonText();

    container.setToolTipText(ui.getTooltip());
    micButton.setToolTipText(ui.getTooltip());
    micButton.setEnabled(ui.isEnabled());

    // Only TRANSCRIBING is busy. Any other state stops the animation and restores the static icon.
    if (ui.isBusy()) {
      animator.setActive(true);
      animator.start();
    }
    else {
      animator.setActive(false);
      micButton.setImage(Icons.getMicIcon(ui.isEnabled()));
    }
  }

  /**
   * Returns whether speech input is currently active (not idle).
   *
   * @return {@code true} if recording or transcribing
   */
  boolean isActive() {
    return state != RecordingState.IDLE;
  }

  /**
   * Sets the label of the microphone button to "Mic".
   */
  private void updateButtonText() {
    final LabelText label = new LabelText();
    label.parse(micButton.getText());
    label.setText("Mic");
    micButton.setText(label.build());
  }

  /**
   * Begins capturing microphone input.
   */
  private void startRecording() {
    // With no transcriber, the dialog is shown and the state stays IDLE.
    if (transcriber == null) {
      showUnavailable();
      return;
    }

    final long gen = ++generation;
    state = RecordingState.STARTING;
    onStateChanged.run();

    // The recorder is created and started off the UI thread. If starting fails, it is cancelled
    // before the error is posted.
    hub.getExecutor().execute(() -> {
      final MicrophoneRecorder recorder = new MicrophoneRecorder();
      try {
        recorder.start();
        EdtRunner.runOnUi(() -> onCaptureStarted(gen, recorder), uiControl);
      }
      catch (final IOException e) {
        recorder.cancel();
        EdtRunner.runOnUi(() -> onError(gen, "Could not start microphone capture.", e), uiControl);
      }
    });
  }

  /**
   * Handles the result of starting microphone capture.
   *
   * @param gen the generation identifier for this recording session
   * @param recorder the active microphone recorder
   */
  private void onCaptureStarted(final long gen, @NotNull final MicrophoneRecorder recorder) {
    // Nothing else holds this recorder, so a stale or ignored start must cancel it here.
    if (isBusy() || gen != generation || state != RecordingState.STARTING) {
      recorder.cancel();
      return;
    }

    capture = recorder;
    state = RecordingState.RECORDING;
    onStateChanged.run();

    // A release during STARTING only clears buttonHeld, so recording stops as soon as capture
    // begins.
    if (!buttonHeld) {
      stopRecording();
    }
  }

  /**
   * Stops microphone capture and dispatches the recorded audio for transcription.
   */
  private void stopRecording() {
    final MicrophoneRecorder capture = this.capture;
    final SpeechTranscriber transcriber = this.transcriber;
    // With nothing to transcribe, the controller goes straight back to IDLE.
    if (capture == null || transcriber == null) {
      this.capture = null;
      state = RecordingState.IDLE;
      onStateChanged.run();
      return;
    }

    // A new generation stops late callbacks from the start phase from acting on this stop.
    final long gen = ++generation;
    this.capture = null;
    state = RecordingState.TRANSCRIBING;
    onStateChanged.run();

    hub.getExecutor().execute(() -> transcribe(gen, capture, transcriber));
  }

  /**
   * Transcribes the recorded audio and dispatches the result to the UI.
   *
   * @param gen the generation identifier
   * @param recorder the microphone recorder
   * @param active the speech transcriber
   */
  private void transcribe(
      final long gen,
      @NotNull final MicrophoneRecorder recorder,
      @NotNull final SpeechTranscriber active
  ) {
    // Runs on the executor and only posts results to the UI thread.
    final byte[] audio;
    try {
      audio = recorder.stop();
    }
    catch (final IOException e) {
      EdtRunner.runOnUi(() -> onError(gen, "Could not capture microphone audio.", e), uiControl);
      return;
    }

    try {
      final String text = active.transcribe(audio);
      EdtRunner.runOnUi(() -> onTranscript(gen, text), uiControl);
    }
    catch (final CancelledException e) {
      // Cancellation returns to IDLE without showing a dialog.
      EdtRunner.runOnUi(() -> onTranscriptionRejected(gen), uiControl);
    }
    catch (final IOException e) {
      EdtRunner.runOnUi(() -> onError(gen, "Speech transcription failed.", e), uiControl);
    }
  }

  /**
   * Handles a successful transcription result.
   *
   * @param gen the generation identifier
   * @param text the transcribed text
   */
  private void onTranscript(final long gen, @NotNull final String text) {
    if (isBusy() || gen != generation || state != RecordingState.TRANSCRIBING) {
      return;
    }

    state = RecordingState.IDLE;
    onStateChanged.run();

    // Text made only of whitespace shows the empty-speech warning and is not passed to
    // transcriptConsumer.
    final String trimmed = text.strip();
    if (trimmed.isBlank()) {
      showEmpty();
    }
    else {
      transcriptConsumer.accept(trimmed);
    }
  }

  /**
   * Handles a cancelled or rejected transcription attempt.
   *
   * @param gen the generation identifier
   */
  private void onTranscriptionRejected(final long gen) {
    if (isBusy() || gen != generation || state != RecordingState.TRANSCRIBING) {
      return;
    }

    state = RecordingState.IDLE;
    onStateChanged.run();
  }

  /**
   * Handles an error during the speech-input lifecycle.
   *
   * @param gen the generation identifier
   * @param message the user-facing error message
   * @param error the throwable that caused the error
   */
  private void onError(final long gen, @NotNull final String message, @NotNull final Throwable error) {
    // No state check, because errors come from both the start phase and the transcription phase.
    if (isBusy() || gen != generation) {
      return;
    }

    capture = null;
    state = RecordingState.IDLE;
    onStateChanged.run();
    showError(message, AgentLauncher.describeError(error));
  }

  /**
   * Handles an animation frame update for the microphone button.
   *
   * @param update the animation frame update
   */
  private void onAnimationFrame(@Nullable final ImageUpdate update) {
    // Frames are applied only while transcribing and while the button is alive.
    if (micButton.isDisposed() || state != RecordingState.TRANSCRIBING) {
      return;
    }

    if (update instanceof final AnimationFrame frame) {
      micButton.setImage(frame.getImage());
    }
  }

  /**
   * Shows a warning dialog explaining why speech input is unavailable.
   */
  private void showUnavailable() {
    Dialogs.showWarning(
        "sgAgentCliSpeechUnavailable",
        nameSupplier.get(),
        "Speech input is unavailable.",
        unavailableReason,
        false,
        context,
        new DialogOption[0]
    );
  }

  /**
   * Shows an error dialog with the given title and details.
   *
   * @param title the dialog title
   * @param details the error details to display
   */
  private void showError(@NotNull final String title, @NotNull final String details) {
    Dialogs.showError(
        "sgAgentCliSpeechError",
        nameSupplier.get(),
        title,
        details,
        false,
        context,
        new DialogOption[0]
    );
  }

  /**
   * Shows a warning dialog when no speech was recognized.
   */
  private void showEmpty() {
    Dialogs.showWarning(
        "sgAgentCliSpeechEmpty",
        nameSupplier.get(),
        "No speech was recognized.",
        "Try speaking a little closer to the microphone and then record again.",
        false,
        context,
        new DialogOption[0]
    );
  }

  /**
   * Handles mouse-down on the microphone button.
   *
   * @param event the SWT event
   */
  private void onMouseDown(@NotNull final Event event) {
    // Only the left button counts, and only while the button is enabled.
    if (event.button != 1 || !micButton.isEnabled()) {
      return;
    }

    buttonHeld = true;
    // A press in any state other than IDLE only marks the button as held.
    if (state == RecordingState.IDLE) {
      startRecording();
    }
  }

  /**
   * Handles mouse-up while the microphone button is held.
   *
   * @param event the SWT event
   */
  private void onMouseUp(@NotNull final Event event) {
    // Ignores releases that did not follow a left press on the button.
    if (event.button != 1 || !buttonHeld) {
      return;
    }

    buttonHeld = false;
    if (state == RecordingState.RECORDING) {
      stopRecording();
    }
  }

  /**
   * Installs a global mouse-up filter on the display so that releasing the mouse button anywhere
   * stops an active recording.
   *
   * @param display the SWT display
   */
  private void installFilter(@NotNull final Display display) {
    // A second install is a no-op, so only one display is ever tracked.
    if (filterDisplay != null) {
      return;
    }

    filterDisplay = display;
    display.addFilter(SWT.MouseUp, mouseFilter);
  }

  /**
   * Removes the global mouse-up filter.
   */
  private void removeFilter() {
    final Display display = filterDisplay;
    filterDisplay = null;
    // If the display is already disposed, removal is skipped.
    if (display != null && !display.isDisposed()) {
      display.removeFilter(SWT.MouseUp, mouseFilter);
    }
  }

  /**
   * Returns whether pending speech results should currently be ignored.
   *
   * @return {@code true} if the owner reports being busy
   */
  private boolean isBusy() {
    return busyCheck.getAsBoolean();
  }

  /**
   * Creates the container composite that holds the microphone button.
   *
   * @param composite the parent composite
   * @return the new container composite
   */
  @NotNull
  private static Composite createContainer(@NotNull final Composite composite) {
    final Composite panel = Layouts.createPane(composite);

    final FillLayout layout = new FillLayout();
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    panel.setLayout(layout);

    return panel;
  }

  /**
   * Computes the UI state for the microphone button based on the current inputs.
   *
   * @param state the recording state
   * @param ready whether speech input may be enabled while idle
   * @param hasActiveSelectorDialog whether speech input is blocked while idle
   * @param hasTranscriber whether a transcriber is configured
   * @param unavailableReason the reason speech input is unavailable, or {@code null} if none is known
   * @param buttonHeld whether the mouse button is currently held
   * @return the computed control state
   */
  @NotNull
  private static ControlState computeUiState(
      @NotNull final RecordingState state,
      final boolean ready,
      final boolean hasActiveSelectorDialog,
      final boolean hasTranscriber,
      @Nullable final String unavailableReason,
      final boolean buttonHeld
  ) {
    // In STARTING the button stays enabled only while held. After an early release it is disabled
    // until capture starts and then stops.
    final boolean enabled = switch (state) {
      case IDLE -> ready && !hasActiveSelectorDialog && hasTranscriber;
      case STARTING -> buttonHeld;
      case RECORDING -> true;
      case TRANSCRIBING -> false;
    };

    final String tooltip = switch (state) {
      case IDLE -> hasTranscriber
          ? "Press and hold to record speech, then release to insert the transcript into the prompt."
          : (unavailableReason != null
              ? unavailableReason
              : "Speech input is unavailable.");
      case STARTING -> buttonHeld
          ? "Starting microphone capture..."
          : "Waiting for microphone capture to stop...";
      case RECORDING -> "Release the mouse button to stop recording and insert the transcript into the prompt.";
      case TRANSCRIBING -> "Transcribing the recorded speech...";
    };

    // The busy flag is true only for TRANSCRIBING, and it drives the animation.
    return new ControlState(enabled, state == RecordingState.TRANSCRIBING, tooltip);
  }
}
