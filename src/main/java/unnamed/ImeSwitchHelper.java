/*
 * Helpers for an input method: switching to a voice IME, AES text encryption to hex and back, and
 * slide animations. As an InputCallbacks, onAttach switches the service to the voice IME that
 * findVoiceInputMethod finds, and onStartInputView does nothing. encrypt and decrypt derive their
 * key the same way through generateKey, and decrypt parses the hex that encrypt produces.
 */
package unnamed;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.os.IBinder;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * InputCallback that grabs the voice IME upon startUp.
 *
 */
public final class ImeSwitchHelper implements InputCallbacks {
  public static String encrypt(String key, String cleartext)throws InvalidKeyException,
  NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, 
  NoSuchPaddingException
  {
    // The key string's bytes seed generateKey, so decrypt can reverse this only when it is given
    // the same key string.
    byte[] rawKey = generateKey(key.getBytes());
    // This call and decrypt's new String both use the platform default charset, so text
    // round-trips only when both run with the same charset.
    byte[] result = cleartext.getBytes();
    SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    result = cipher.doFinal(result);
    return toHex(result);
  }
    
  public static String decrypt(String key, String encrypted)throws InvalidKeyException, 
  NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, 
  NoSuchPaddingException {
     byte[] rawKey = generateKey(key.getBytes());
     // Two hex digits make one byte, so an odd trailing digit is dropped: 33 characters give 16
     // bytes.
     byte[] enc = new byte[encrypted.length()/2];
     for (int i = 0; i < enc.length; i++)
     {
      // Parsing FF gives 255, which the cast turns into byte -1; a pair that is not hex throws
      // NumberFormatException.
      enc[i] = (byte) Integer.valueOf(encrypted.substring(2 * i, 2 * i + 2),16).intValue();
     }
    
     SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
     Cipher cipher = Cipher.getInstance("AES");
     cipher.init(Cipher.DECRYPT_MODE, skeySpec);
     enc = cipher.doFinal(enc);
     return new String(enc);
	}
    
    private static byte[] generateKey(byte[] seed)throws NoSuchAlgorithmException,
    NoSuchProviderException {
    	KeyGenerator kgen = KeyGenerator.getInstance("AES");
    	// The seed is set before the generator produces any output, and decrypt works only if the
    	// generator then yields the same 128-bit key for the same seed. A missing Crypto provider
    	// surfaces as NoSuchProviderException.
    	SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
	    sr.setSeed(seed);
	    kgen.init(128, sr);
	    SecretKey skey = kgen.generateKey();
	    return skey.getEncoded();
    }
    
  private final InputMethodService service;

  public ImeSwitchHelper(InputMethodService service) {
    this.service = service;
  }

  @Override
  public final void onAttach() {
    InputMethodManager imm = getInputMethodManager(service);
    InputMethodInfo imiVoice = findVoiceInputMethod(imm);
    if (null != imiVoice) {
      // The switch request needs the IME window's token, which is read from the attributes of the
      // service's dialog window.
      IBinder token = service.getWindow().getWindow()
          .getAttributes().token;
      String imeId = imiVoice.getId();
      List<InputMethodSubtype> wrapper =
          imm.getShortcutInputMethodsAndSubtypes().get(imiVoice);
      // Takes the first shortcut subtype listed for this IME; when there is no list, or the list
      // is empty, null is passed as the subtype.
      InputMethodSubtype subtype =
          (wrapper != null && wrapper.size() > 0)
              ? wrapper.get(0) : null;
      imm.setInputMethodAndSubtype(token, imeId, subtype);
    }
  }

  @Override
  public final void onStartInputView() {
  }

  /**
   * Get the InputMethodManager for the current InputMethodService.
   */
  public static InputMethodManager getInputMethodManager(
      InputMethodService inputMethodService) {
    return (InputMethodManager) inputMethodService
        .getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  private final static String HEX =  "0123456789ABCDEF";
  private static String toHex(byte[] sp) {
	  String str = "";
      // A null array gives an empty string instead of an exception.
      if (null != sp) {
    	  StringBuffer sb = new StringBuffer(sp.length * 2);
		    for (int i = 0; i < sp.length; i++) {
		      byte b = sp[i];
		      // b >> 4 sign-extends a negative byte, so the 0x0f mask is what keeps only the high
		      // nibble: byte -1 (0xFF) gives F, then F.
		      sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		    }
          	str = sb.toString();
      }
      return str;
  }
  
  /**
   * Searches all the user's enabled input methods looking for the Google
   * voice IME. Returns null if no such IME is found.
   */
  public static InputMethodInfo findVoiceInputMethod(
      InputMethodManager imm) {
    List<InputMethodInfo> imil = imm.getEnabledInputMethodList();

    // Iterates over all enabled IMEs
    for (InputMethodInfo imi : imil) {

      // Filters out non-voice IMEs based on their subtypes
      int subtypeCount = imi.getSubtypeCount();
      for (int i = 0; i < subtypeCount; i++) {
        InputMethodSubtype ims = imi.getSubtypeAt(i);

        // Both tests must hold together, and the first enabled IME in the list's order that passes
        // them is returned.
        if ("voice".equals(ims.getMode()) &&
            imi.getComponent().getPackageName()
                .startsWith("com.google.android")) {
          return imi;
        }
      }
    }
    return null;
  }

  public static Animation  createSlideAnimation(float fromXDelta, float toXDelta, View view, KeyAction action,
		  float fromYDelta, float toYDelta){
	  
	  AnimationSet animFade = new AnimationSet(true);
		// Alpha stays at 1.0 throughout, so this part keeps the view opaque for 100 ms instead of
		// fading it.
		Animation fade = new AlphaAnimation(1.0f, 1.0f);
		fade.reset();
		fade.setDuration(100);
		animFade.addAnimation(fade);
		animFade.setStartOffset(30);
		// The deltas are fractions of the parent's size: fromXDelta 0 and toXDelta 1 move the view
		// right by one parent width over 200 ms.
		Animation animSlide = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromXDelta,
				Animation.RELATIVE_TO_PARENT, toXDelta,
				Animation.RELATIVE_TO_PARENT, fromYDelta,
				Animation.RELATIVE_TO_PARENT, toYDelta);
		animSlide.setDuration(200);
		animSlide.setInterpolator(new AccelerateInterpolator());
		if (action != null) {
			animSlide.setAnimationListener(new CallbackAnimationListener(action));
		}
		// Clearing first stops any animation still running on the view before the new set starts.
		view.clearAnimation();
		animFade.addAnimation(animSlide);
		view.startAnimation(animFade);
		
		// The caller gets the translate part, not the set that was started.
		return animSlide;
  }
  
}
