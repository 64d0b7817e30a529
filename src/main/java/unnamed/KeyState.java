package unnamed;

public final class KeyState {
	public int xmlResId;
	public int count;
	public boolean enabled;

	public KeyState(int xmlResId, int count, boolean enabled){
		this.xmlResId = xmlResId; this.count = count; this.enabled = enabled;
	}

	public KeyState(int xmlResId){ this(xmlResId,0,false); }

	/**
	 * Equality uses xmlResId and count only; enabled is ignored.
	 */
	public final boolean equals(Object o){
		if(o instanceof KeyState){
			KeyState s = (KeyState) o;
			return sameAs(s);
		}
		else return false;
	}

	public final boolean sameAs(KeyState s){
		return s.xmlResId == xmlResId && s.count == count;
	}

	public final int hashCode(){
		// Example: xmlResId 3, count 1 gives 4 * 2 = 8.
		return (xmlResId + 1) * (count + 1);
	}
}
