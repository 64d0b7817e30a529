package unnamed;

public final class KeyState {
	public int code;
	public int count;
	public boolean enabled;

	public KeyState(int code, int count, boolean enabled){
		this.code = code; this.count = count; this.enabled = enabled;
	}

	public KeyState(int code){ this(code,0,false); }

	/**
	 * Equality uses code and count only; enabled is ignored.
	 */
	public final boolean equals(Object o){
		if(o instanceof KeyState){
			KeyState s = (KeyState) o;
			return sameAs(s);
		}
		else return false;
	}

	public final boolean sameAs(KeyState s){
		return s.code == code && s.count == count;
	}

	public final int hashCode(){
		// Example: code 3, count 1, enabled gives 4 * 2 * 2 = 16.
		return (code + 1) * (count + 1) * (enabled ? 2 : 1);
	}
}
