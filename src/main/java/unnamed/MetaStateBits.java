/*
 * Edits Android key meta-state bit masks, using the META_* constants inherited from
 * MetaKeyKeyListener.
 */
package unnamed;

import android.text.method.MetaKeyKeyListener;

public final class MetaStateBits extends MetaKeyKeyListener {

	/**
	 * Clears the shift, alt and sym "on" bits. Each XOR runs only when its bit is set, so it never
	 * sets a bit, and the locked bits are kept.
	 */
	public static long clearModifierBits(long metaState) {
		if ((metaState & META_SHIFT_ON) == META_SHIFT_ON)
			metaState ^= META_SHIFT_ON;

		if ((metaState & META_ALT_ON) == META_ALT_ON)
			metaState ^= META_ALT_ON;

		if ((metaState & META_SYM_ON) == META_SYM_ON) {
			metaState ^= META_SYM_ON;
		}
		return metaState;
	}

	/**
	 * ORs in modifier when it is one of the six listed constants; any other value returns prev
	 * unchanged.
	 */
	public static long addModifierBit(long prev,int modifier) {

		switch (modifier) {

		case META_SHIFT_ON:
				prev |= META_SHIFT_ON;

			break;

		case META_ALT_ON:
				prev |= META_ALT_ON;

			break;

		case META_SYM_ON:
				prev |= META_SYM_ON;

			break;

		case META_CAP_LOCKED:
				prev |= META_CAP_LOCKED;

			break;

		case META_ALT_LOCKED:
				prev |= META_ALT_LOCKED;

			break;

		case META_SYM_LOCKED:
				prev |= META_SYM_LOCKED;

			break;
					default:

										    break;

			}



		return prev;
	}

	public static long emptyMetaState() {
		return 0;
	}

}
