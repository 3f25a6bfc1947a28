/*
 * Wraps a single cue as a subtitle with one event at time zero: the cue is returned for any time
 * at or after zero, and an empty list before it.
 */
package tv.melsadex.exoplayer.text.tx3g;

import java.util.Collections;
import java.util.List;

import tv.melsadex.exoplayer.text.Cue;
import tv.melsadex.exoplayer.text.Subtitle;
import tv.melsadex.exoplayer.util.Assertions;

/**
 * A representation of a list of text entries comprising a single subtitle.
 */
final class Tx3gSubtitle implements Subtitle {

  private final List<Cue> cues;

  public Tx3gSubtitle(Cue cue) {
    cues = Collections.singletonList(cue);
  }

  @Override
  public int getNextEventTimeIndex(long timeUs) {
    // Before zero, the next event is index 0. From zero on, no event follows, so -1 is returned.
    return timeUs < 0 ? 0 : -1;
  }

  @Override
  public int getEventTimeCount() {
    return 1;
  }

  @Override
  public long getEventTime(int index) {
    // Only index 0 exists, which matches the event count of one.
    Assertions.checkArgument(index == 0);
    return 0;
  }

  @Override
  public List<Cue> getCues(long timeUs) {
    return timeUs >= 0 ? cues : Collections.<Cue>emptyList();
  }

}
