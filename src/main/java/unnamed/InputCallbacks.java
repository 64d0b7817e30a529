package unnamed;

/**
 * A way of starting voice input from the keyboard (switching to a voice IME, or running the
 * speech recogniser through ServiceHelper), as used by VoiceRecognitionTrigger.
 */
public interface InputCallbacks {
  /**
   * Starts voice input.
   */
  void onAttach();

  /**
   * Called when the keyboard's input view starts, e.g. to insert a pending result.
   */
  void onStartInputView();
}
