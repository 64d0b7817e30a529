/*
 * Java binding to the native velocity-jni library. The static block loads the library when the
 * class is initialised, and each constructor starts the native engine with a config file. The
 * instance methods act on that started engine, while the static methods need no instance.
 */
package com.evsalix.velocity.trial;

import android.util.Log;

public class VelocityJNI {    
    
    static {
        try {
            System.loadLibrary("velocity-jni");
            
        }catch (Exception e) {
            Log.d("VelocityJNI","Error Loading Library");
        }
    }
    
    /**
     * Native methods are resolved against the loaded library on first call; a missing symbol
     * throws UnsatisfiedLinkError at that point.
     */
    public native String[] getSuggestionList();
    public native boolean addKeyPress(int keyCode, int x, int y, boolean isSWYPE);
  	public native boolean addAdjacentKeyPress(int[] keyCodes, int keyCount, int x, int y, boolean isSWYPE);
  	public native boolean deleteKey();
  	public native boolean updateWord(String word, boolean enforceLearn, boolean recalculateContext);
  	public native void setHistory(String history);
  	public native boolean startVelocity(String configFile);
  	public native boolean setContext(String newContext);
  	public native boolean endVelocity();
  	public native void generateSuggestions(boolean commit);
  	public native void cancel();
  	public native byte getAutocorrectionSuggestionIndex();
  	public native void setKeyMapValue(int val);
  	public native void setSpellCheck(boolean value);
  	
  	
  	
  	public static native String[] getAllAtrValues();
  	public static native String[] getAllAtrkeys();
  	public static native void writeToAtrFile(String str, String value);
  	public static native String getAtrValueFor(String key);
    public static native void deleteAllAtr();
    public static native void deleteOneAtrValue(String val, String key);
    public static native boolean loadAtrValues(String val, String contents);
  	public static native boolean startTransfer(String url, String user, String pass, String key);
  	public static native boolean startUpdate(String updateUrl, String updateUser, String updatePasswd);
  	
  	
  	/**
  	 * A false return from startVelocity is only logged. The object is still constructed, so
  	 * callers cannot tell from construction alone whether the engine started.
  	 */
  	public VelocityJNI(String configFile) {
  		
  		if(!startVelocity(configFile)) {
  			Log.e("VelocityJNI","Error starting Velocity with config file " + configFile);
  		} else {
  			Log.d("VelocityJNI","Velocity Started");
  		}
  	}
}
