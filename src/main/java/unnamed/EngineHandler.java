/*
 * Runs every call into the native VelocityJNI engine on one background looper thread. Each public
 * request method packs its arguments into a Message whose what code (0 to 12) selects the
 * operation, with flags and values in arg1 and strings or event objects in obj. handleMessage then
 * runs these one at a time, in queue order. Load, context and end requests re-queue themselves
 * until the engine reports success. Suggestions are produced on the engine thread and handed to
 * the TrialMessageHandler through scheduleSend, and apart from load and context, each code does
 * nothing while no engine is loaded.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.evsalix.velocity.trial.VelocityJNI;

/**
 * EngineHandler loads the engine and runs all engine calls
 * on a separate thread.
 */
public final class EngineHandler implements Handler.Callback
{
    /**
     * Bound to engineThread's looper, so every handleMessage call runs on that thread; shutdown
     * sets it to null, after which isActive returns false.
     */
    private Handler handler = null;
    private TrialMessageHandler listener;
    /**
     * Value written to arg1 to mean true; the handler treats any other value, such as 0, as false.
     */
    private int trueArg = 1;
    /**
     * Null until loadEngine succeeds and null again once endVelocity succeeds; isLoaded reports
     * this state.
     */
    private VelocityJNI engine = null;
    private HandlerThread engineThread = new HandlerThread("EngineThread");

    public EngineHandler(TrialMessageHandler handler)
    {
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        engineThread.start();
        this.handler = new Handler(engineThread.getLooper(), this);
        listener = handler;
    }

    public final void shutdown()
    {
        if (engineThread != null)
        {
            // quit stops the looper, so messages still queued are not delivered; the field is then
            // nulled so a second shutdown does nothing here.
            engineThread.interrupt();
            engineThread.quit();
            engineThread = null;
        }
        if (handler != null)
        {
            handler = null;
        }
    }

    public final boolean isLoaded()
    {
        return (engine != null);
    }

    @Override
    public final boolean handleMessage(Message msg)
    {
        // Any exception from an engine call is printed and becomes a false return, so it never
        // escapes onto the engine thread's looper.
        try
        {
            switch (msg.what)
            {
                /*
                 * Load engine from disk
                 */
                case 0:
                {
                    String path = (String) msg.obj;
                    // arg1 carries the key-map value and obj the data path, as packed by
                    // requestLoad; on failure the same pair is queued again, and that re-queue
                    // also clears every other pending request.
                    if (!loadEngine(path, msg.arg1))
                    {
                        // the engine did not load; request another attempt
                        requestLoad(path, msg.arg1);
                    }
                    return true;
                }
                /*
                 * Set context
                 */
                case 1:
                {
                    String context = (String) msg.obj;
                    // A missing engine counts as a failure, so a context sent before loading keeps
                    // re-posting itself behind the other queued messages until the engine accepts
                    // it.
                    if (engine != null ? !engine.setContext(context) : true)
                    {
                        // context not set; request it again
                        requestContext(context);
                    }
                    return true;
                }
                /*
                 * Process history text
                 */
                case 2:
                {
                    String history = (String) msg.obj;
                    if (engine != null)
                    {
                        engine.setHistory(history);
                    }
                    return true;
                }
                /*
                 * Dispatch single key event to engine
                 */
                case 3:
                {
                    KeyPressEvent event = (KeyPressEvent) msg.obj;
                    if (engine != null)
                    {
                        engine.addKeyPress(event.keyCode, event.x, event.y, event.closest);
                    }
                    return true;
                }
                /*
                 * Dispatch possible multiple key events to engine
                 */
                case 4:
                {
                    MultiKeyEvent event = (MultiKeyEvent) msg.obj;
                    if (engine != null)
                    {
                        engine.addAdjacentKeyPress(event.keyCodes, event.keyArrayLength, event.x, event.y, event.applyShift);
                    }
                    return true;
                }
                /*
                 * Generate suggestions (if any) and signal listener
                 */
                case 5:
                {
                    // arg1 equal to trueArg (1) marks a finished gesture; requestSuggestions
                    // writes 0 otherwise.
                    boolean gestureFinished = msg.arg1 == trueArg;
                    if (engine != null)
                    {
                        // The suggestion list and autocorrection index are read right after
                        // generation on this same thread and passed to the listener together, so
                        // scheduleSend runs on the engine thread.
                        engine.generateSuggestions(true);
                        listener.scheduleSend(gestureFinished, engine.getSuggestionList(), engine.getAutocorrectionSuggestionIndex());
                    }
                    return true;
                }
                /*
                 * Notify engine of word update
                 */
                case 7:
                {
                    String text = (String) msg.obj;
                    // Both flags are read from arg1, so a word sent as inserted is also passed as
                    // at end; arg2 is not read.
                    boolean wordInserted = msg.arg1 == trueArg; // indicates word was inserted
                    boolean atEnd = msg.arg1 == trueArg;
                    if (engine != null)
                    {
                        engine.updateWord(text, wordInserted, atEnd);
                    }
                    return true;
                }
                /*
                 * Notify engine of cancel
                 */
                case 8:
                {
                    if (engine != null)
                    {
                        engine.cancel();
                    }
                    return true;
                }
                /*
                 * Notify engine we're leaving Velocity
                 */
                case 9:
                {
                    // Starts as true so that, with no engine loaded, nothing is retried.
                    boolean ended = true;
                    if (engine != null)
                    {
                        if (!engine.endVelocity())
                        {
                            // try again
                            ended = false;
                        }
                        else
                        {
                            // allow engine to deallocate
                            engine = null;
                            // With engine null, isLoaded returns false and every later message
                            // except load and context is ignored until a new load.
                            ended = true;
                        }
                    }
                    // A refused end goes to the back of the queue, so requests already pending run
                    // between attempts.
                    if (!ended)
                    {
                        // keep trying until the engine has ended
                        requestEndVelocity();
                    }
                    return true;
                }
                /*
                 * Change on-the-fly spellcheck state
                 */
                case 10:
                {
                    boolean spellCheck = msg.arg1 == trueArg;
                    if (engine != null)
                    {
                        engine.setSpellCheck(spellCheck);
                    }
                    return true;
                }
                /*
                 * Call delete on engine
                 */
                case 11:
                {
                    if (engine != null)
                    {
                        engine.deleteKey();
                    }
                    return true;
                }

                /*
                 * Change on-the-fly key mapping
                 */
                case 12:
                {
                    int keyValue = msg.arg1;
                    if (engine != null)
                    {
                        engine.setKeyMapValue(keyValue);
                    }
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached for codes with no case, such as 6, and after a caught exception.
        return false;
    }

    /**
     * Drops queued messages for every code from 0 through 12 except 11, so pending delete-key
     * requests survive the clear.
     */
    public final void cancelPendingMessages()
    {
        handler.removeMessages(0);
        handler.removeMessages(4);
        handler.removeMessages(3);
        handler.removeMessages(8);
        handler.removeMessages(9);
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(10);
        handler.removeMessages(7);
        handler.removeMessages(12);
    }

    public final void requestLoad(String dataPath, int keyMapValue)
    {
        // clear previous tasks
        cancelPendingMessages();

        // request engine load with the given key mapping
        Message keyMapMessage = handler.obtainMessage(0);
        // Because requestLoad clears the queue first, key presses, context or history queued
        // before the load are discarded and must be sent again afterwards.
        keyMapMessage.arg1 = keyMapValue;
        keyMapMessage.obj = dataPath;
        handler.sendMessage(keyMapMessage);
    }

    /**
     * Spawns engine from file
     * 
     * @param dataPath
     *            path to engine file
     * @param keyMapValue
     *            integer representing the keyboard mapping to use
     * @return true if engine loaded, false otherwise
     */
    private boolean loadEngine(String dataPath, int keyMapValue)
    {
        boolean loaded = false;
        try
        {
            engine = new VelocityJNI(dataPath);
            // A keyMapValue of -1 keeps the engine's own mapping; engine is never null right after
            // construction, so loaded is false only when the constructor throws.
            if (engine != null && keyMapValue != -1)
            {
                engine.setKeyMapValue(keyMapValue);
            }
            loaded = engine != null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return loaded;
    }

    public final void requestSpellCheck(boolean value)
    {
        Message msg = handler.obtainMessage(10);
        msg.arg1 = value ? trueArg : 0;
        handler.sendMessage(msg);
    }

    public final void requestWordUpdate(String wordUpdate, boolean wordInserted)
    {
        Message updateMsg = handler.obtainMessage(7);
        updateMsg.arg1 = wordInserted ? trueArg : 0;
        updateMsg.arg2 = 0;
        updateMsg.obj = wordUpdate;
        handler.sendMessage(updateMsg);
    }

    public final void requestCancel()
    {
        Message cancel = handler.obtainMessage(8);
        handler.sendMessage(cancel);
    }

    public final void requestSuggestions(boolean gestureTypingFinished)
    {
        // Only the latest suggestion request stays queued: three calls made before the engine
        // thread reaches them give one generation, using the flag from the last call.
        handler.removeMessages(5); // remove possible previous
        Message getSuggestions = handler.obtainMessage(5);
        getSuggestions.arg1 = gestureTypingFinished ? trueArg : 0;
        handler.sendMessage(getSuggestions);
    }

    public final void requestHistory(String history)
    {
        Message updateHistory = handler.obtainMessage(2);
        updateHistory.obj = history;
        handler.sendMessage(updateHistory);
    }

    public final void requestDeleteKey()
    {
        Message deleteKey = handler.obtainMessage(11);
        handler.sendMessage(deleteKey);
    }

    public final void requestKeyPress(KeyPressEvent keyPress)
    {
        Message storeKeyPress = handler.obtainMessage(3);
        storeKeyPress.obj = keyPress;
        // Unlike requestLoad, this and the other request methods append without clearing, so key
        // presses reach the engine in the order they were sent.
        handler.sendMessage(storeKeyPress);
    }

    public final void requestAdjacentKeyPress(MultiKeyEvent keyPress)
    {
        Message storeKeyPress = handler.obtainMessage(4);
        storeKeyPress.obj = keyPress;
        handler.sendMessage(storeKeyPress);
    }

    public final void requestEndVelocity()
    {
        Message endVelocity = handler.obtainMessage(9);
        handler.sendMessage(endVelocity);
    }

    public final void requestContext(String context)
    {
        Message contextMessage = handler.obtainMessage(1);
        contextMessage.obj = context;
        handler.sendMessage(contextMessage);
    }

    public final void requestKeyMapValue(int keyMapValue)
    {
        Message msg = handler.obtainMessage(12);
        msg.arg1 = keyMapValue;
        handler.sendMessage(msg);
    }

    public final boolean isActive()
    {
        // True until shutdown nulls the handler; it says nothing about whether an engine is
        // loaded, which isLoaded reports.
        return handler != null;
    }
}
