package unnamed;

import java.util.Comparator;

public final class EntryComparator implements Comparator {
  @Override
  public final int compare(Object p0, Object p1) {
    AtrEntry p0Entry = (AtrEntry)p0;
    AtrEntry p1Entry = (AtrEntry)p1;
    return p0Entry.shortForm.compareTo(p1Entry.shortForm);
  }
}
