package tv.melsadex.exoplayer.text;

import java.util.List;

/**
 * Represents one complete subtitle file. The file is parsed to a list of cues that have a presentation
 * start time and may have an end time. Cues are presented in ascending order of start time through
 * {@link #getCues(long)}. Each cue is active until the current position exceeds the end time of the
 * cue, or the start time of the next cue. A non-empty list of event times can be retrieved by calling
 * {@link #getEventTime(int)}. This method will return events in ascending order. The list returned
 * by {@link #getCues(long)} can change at an event boundary, but not at other times.
 */
public interface Subtitle {

  /**
   * @param timeUs A time with the same unit and origin as the times returned by
   *     {@link #getEventTime(int)}.
   * @return The cues to be displayed at the specified time.
   */
  List<Cue> getCues(long timeUs);

  /**
   * Gets the event time at the specified index.
   *
   * @param index The index of the event to retrieve. This must be less than the result of
   *     {@link #getEventTimeCount()}
   * @return The event time in microseconds.
   */
  long getEventTime(int index);

  /**
   * Gets the number of event times.
   *
   * @return The number of event times.
   */
  int getEventTimeCount();

  /**
   * Gets the index of the next event after the one specified by timeUs.
   *
   * @param timeUs A time with the same unit and origin as the times returned by
   *     {@link #getEventTime(int)}.
   * @return The index of the next event.
   */
  int getNextEventTimeIndex(long timeUs);

}
