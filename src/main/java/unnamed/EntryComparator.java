/*
 * Orders AtrEntry objects by their shortForm strings in String.compareTo order; any other argument
 * type throws ClassCastException.
 */
package unnamed;

import java.util.Comparator;

public final class EntryComparator implements Comparator {
  @Override
  public final int compare(Object first, Object second) {
    AtrEntry firstEntry = (AtrEntry)first;
    AtrEntry secondEntry = (AtrEntry)second;
    return firstEntry.shortForm.compareTo(secondEntry.shortForm);
  }
}
