/*
 * Describes one tracking event: a name, the URLs to notify, an optional offset and status flags.
 * It can be handed between Android components as a Parcelable. setName marks progress events as
 * started, and applyOffset later appends a resolved offset to the name once the media duration is
 * known. The parcel constructor and writeToParcel must read and write the fields in the same
 * order.
 */
package tv.melsadex.sdk.adServer.adData;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.melsadex.sdk.adServer.parser.vastParser.nexage.util.XmlTools;

public class TrackingEvent implements Parcelable {
    /**
     * setName treats these names as already started.
     */
    public static final String[] progressEvents = {"firstQuartile", "midpoint", "thirdQuartile", "complete"};
    private String name;
    private List<String> urls;
    private String offset;
    private boolean repeatable;
    private boolean tracked;
    private boolean skipped;
    private boolean started;

    /**
     * Required by Parcelable for rebuilding instances; both methods delegate to the private parcel
     * constructor and a typed array.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public TrackingEvent readTrackingEvent(Parcel  in) {
          return new TrackingEvent(in);
        }

        public TrackingEvent[] newTrackingEventArray(int size) {
            return new TrackingEvent[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readTrackingEvent(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newTrackingEventArray(size);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes: name, URL list, offset, then three flag
     * bytes. Changing one side without the other shifts every later field.
     */
    private TrackingEvent(Parcel in) {
        this.name = in.readString();
        this.urls = new ArrayList<>();
        in.readStringList(this.urls);
        this.offset = in.readString();
        repeatable = in.readByte() != 0;
        skipped = in.readByte() != 0;
        started = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeStringList(this.urls);
        dest.writeString(this.offset);
        // Each flag is one byte, 1 for true and 0 for false; the reader treats any non-zero byte
        // as true.
        dest.writeByte((byte) (repeatable ? 1 : 0));
        dest.writeByte((byte) (skipped ? 1 : 0));
        dest.writeByte((byte) (started ? 1 : 0));
    }

    public String getName() {
        return name;
    }

    public TrackingEvent() {
        this.repeatable = false;
        tracked = false;
        skipped = false;
        started = false;
    }

    public void setName(String name) {
        this.name = name;
        // For example, "midpoint" or "complete" sets started, while any name outside the list
        // leaves it unchanged.
        if (Arrays.asList(progressEvents).contains(name)) {
            started = true;
        }
    }

    public List<String> getUrls() {
        // Creates the list lazily so callers can always add to the returned list, even before any
        // URL was set or after setUrls(null).
        if (urls == null) {
            urls = new ArrayList<>();
        }
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public void addUrl(String url) {
        if (urls == null) {
            urls = new ArrayList<>();
        }
        urls.add(url);
    }

    public String getOffset() {
        return offset;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    /**
     * The started argument is stored into repeatable. When an offset is present, the name gains
     * "-" plus whatever XmlTools.resolveOffset returns for the duration and offset. A second call
     * appends again.
     */
    public void applyOffset(long duration, boolean started) {
        this.repeatable = started;
        if (getOffset() != null && !getOffset().isEmpty()) {
            this.name = name + "-" + XmlTools.resolveOffset(duration, getOffset());
        }
    }

    public void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }
}
