/*
 * Holds a layout resource id, mode id and enabled flag; equality and hashing ignore the enabled
 * flag.
 */
package unnamed;

public final class KeyState {
	public int xmlResId;
	public int modeId;
	public boolean enabled;

	public KeyState(int xmlResId, int modeId, boolean enabled){
		this.xmlResId = xmlResId; this.modeId = modeId; this.enabled = enabled;
	}

	/**
	 * Defaults to mode 0 and disabled.
	 */
	public KeyState(int xmlResId){ this(xmlResId,0,false); }

	/**
	 * Equality uses xmlResId and modeId only; enabled is ignored.
	 */
	public final boolean equals(Object o){
		if(o instanceof KeyState){
			KeyState s = (KeyState) o;
			return sameAs(s);
		}
		else return false;
	}

	public final boolean sameAs(KeyState s){
		// Only the two ids are compared, matching the fields hashCode uses, so equal states hash
		// alike.
		return s.xmlResId == xmlResId && s.modeId == modeId;
	}

	public final int hashCode(){
		// Example: xmlResId 3, modeId 1 gives 4 * 2 = 8.
		return (xmlResId + 1) * (modeId + 1);
	}
}
