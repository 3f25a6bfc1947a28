/*
 * Pairs a sound source value with a delay, stored exactly as given.
 */
package tv.melsadex.sdk.adServer.adData.behaviors;

public class SoundStart {

    public String source;
    public int delay;

    public SoundStart(String source, int delay) {
        this.source = source;
        this.delay = delay;
    }
}
