package tv.melsadex.exoplayer.upstream;

/**
 * A provider of bandwidth estimates.
 */
public interface BandwidthMeter extends TransferListener {

  /**
   * A listener of {@link BandwidthMeter} events.
   */
  public interface EventListener {

    /**
     * Invoked periodically by the {@link BandwidthMeter}.
     *
     * @param elapsedMs The time taken to transfer {@code bytes}.
     * @param bytes The number of bytes transferred.
     * @param bitrate The current bitrate estimate.
     */
    void onBandwidthSample(int elapsedMs, long bytes, long bitrate);

  }

}
