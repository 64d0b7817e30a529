package unnamed;

import android.os.Handler;
import android.os.Message;

import com.evsalix.velocity.trial.VelocityIMETrial;

/**
* Message handler for the trial app to do stuff with time delay.
*/
public final class TrialMessageHandler extends Handler {
    /**
    * The VelocityIMETrial context.
    */
	private VelocityIMETrial trial;

	/**
	* The delay used by scheduleSend to postpone execution of the task.
	*/
	private int delayMs;

	/**
	 * Instantiates a new trial message handler.
	 *
	 * @param trial the VelocityIMETrial context
	 */
	public TrialMessageHandler(VelocityIMETrial trial) {
	    this.trial = trial;
		// Candidate updates wait 100 ms; scheduleSend drops pending ones, so in a burst within
		// that window only the last list is shown.
		delayMs = 100;
    }

	/**
	 * Applies state of the candidates as per received by the handleMessage.
	 * 
	 * @param trial the VelocityIMETrial to update.
	 * @param forced passed on to the candidate update.
	 * @param candidateList the list of candidates.
	 * @param selectedIndex the index of selected candidate.
	 */
	private static void applyState(VelocityIMETrial trial, boolean forced, String[] candidateList,
        byte selectedIndex) {

      // Suggestions are replaced, not merged; candidateList must not be null.
      VelocityIMETrial.getSuggestions(trial).clear();
      for (final String item : candidateList) {
        VelocityIMETrial.getSuggestions(trial).add(item);
      }

      VelocityIMETrial.setSelectedCandidate(trial, selectedIndex);
      VelocityIMETrial.updateCandidates(trial, forced);
    }

	/* (non-Javadoc)
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
    public final void handleMessage(Message msg) {
		try {
      // 0 and 1 apply candidates, with 1 passing forced=true; 2 replays a queued key; 4 marks a
      // pending commit. Other codes, including 3, are ignored.
      switch (msg.what) {
        case 0:
          // arg1 holds the byte stored by scheduleSend, so the cast returns the same value in
          // -128..127.
          applyState(trial, false, (String[]) msg.obj, (byte) msg.arg1);
          return;

        case 1:
          applyState(trial, true, (String[]) msg.obj, (byte) msg.arg1);
          return;

        case 2:
          final MultiKeyEvent event = (MultiKeyEvent) msg.obj;
          trial.handleKey(msg.arg1, event.keyCodes, event.applyShift,
              event.x, event.y);
          return;

        case 4:
          // Sets the pending commit, re-enables composing and requests the end-of-gesture update.
          trial.pendingCommit = true;
          VelocityIMETrial.composingDisabled = false;
          VelocityIMETrial.getSuggestionEngine(trial).requestSuggestions(true);
          return;
        default: 
      }
		} catch(Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Schedules the send of messages.
	 *
	 * @param forced selects which of the two candidate messages is queued (1 passes forced=true).
	 * @param candidateList the list of candidates.
	 * @param candidateToSelect the candidate to select from the list.
	 */
	public final void scheduleSend(
        boolean forced, String[] candidateList,
        byte candidateToSelect) {

      // Both candidate codes are removed, so at most one candidate update, of either mode, is
      // pending at a time.
      removeMessages(0);
      removeMessages(1);

      final Message msg = forced ? obtainMessage(1)
          : obtainMessage(0);
      msg.obj = candidateList;
      msg.arg1 = candidateToSelect;
      sendMessageDelayed(msg, delayMs);
    }
	
	/**
	 * Queue update.
	 *
	 * @param keyCode the key code
	 * @param keyCodes the key codes
	 * @param applyShift for shift key
	 * @param x the key's x as the keyboard view reports it (its row number).
	 * @param y the key's y as the keyboard view reports it (its column number).
	 */
	public final void queueUpdate(int keyCode, int[] keyCodes, boolean applyShift, int x, int y) {
		
		final Message msg = obtainMessage(2);
	    msg.arg1 = keyCode;
	    // A null key array is passed on with length 0 rather than rejected.
	    final int keyArrayLength = keyCodes == null ? 0 : keyCodes.length;
	    msg.obj = new MultiKeyEvent(keyCodes, keyArrayLength,
	        x, y, applyShift);
	    // Key events are sent without delay and stay in order relative to each other.
	    sendMessage(msg);
     }

	/**
	 * Sends the message that marks a pending commit and reactivates the suggestion engine.
	 */
	public final void sendStop() {
		sendMessage(obtainMessage(4));
    }
}
