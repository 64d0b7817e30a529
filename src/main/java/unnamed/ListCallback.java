/*
 * Receives a raw ArrayList of candidates through onResult.
 */
package unnamed;

import java.util.ArrayList;

public interface ListCallback {
	public void onResult(ArrayList candidates);
}
