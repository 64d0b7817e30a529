/*
 * An immutable wrapper around one TriggerRef; the no-argument constructor leaves it null.
 */
package unnamed;

public final class HandlerHolder {
  public final TriggerRef holder;

  public HandlerHolder() {
    this(null);
  }
  
  public HandlerHolder(TriggerRef holder) {
    this.holder = holder;
  }
}
