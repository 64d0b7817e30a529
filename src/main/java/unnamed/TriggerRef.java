/*
 * An immutable holder for one VoiceIntentTrigger; ConnectionContext reaches the trigger through
 * HandlerHolder.holder.
 */
package unnamed;

public final class TriggerRef {
  public final VoiceIntentTrigger trigger;

  TriggerRef(VoiceIntentTrigger trigger) {
    this.trigger = trigger;
  }
}
