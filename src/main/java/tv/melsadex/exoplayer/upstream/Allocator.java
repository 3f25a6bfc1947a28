package tv.melsadex.exoplayer.upstream;

/**
 * A pool of reusable {@link Allocation} instances.
 */
public interface Allocator {

  /**
   * Returns the individual allocation length. Individual allocations are fixed length byte arrays
   * which should be treated as atomic by consumers.
   *
   * @return The individual allocation length, in bytes.
   */
  int getIndividualAllocationLength();

  /**
   * Obtains an {@link Allocation}. The returned {@link Allocation} may be a newly created object or
   * a previously used instance.
   *
   * When it's no longer required the {@link Allocation} can be released by passing it to
   * {@link #release(Allocation)}.
   *
   * @return The obtained {@link Allocation}.
   */
  Allocation allocate();

  /**
   * Releases an {@link Allocation} back to the allocator.
   *
   * @param allocation The released {@link Allocation}.
   */
  void release(Allocation allocation);

  /**
   * Called when trimming should be performed, indicating the amount of space required. The trimmer
   * may release up to {@code bytesRequested} bytes, but is not required to do so.
   *
   * @param bytesRequested The amount of space requested.
   */
  void trim(int bytesRequested);

  /**
   * Blocks while the total amount of allocated memory exceeds {@code bytesExceeding} bytes.
   *
   * @param bytesExceeding The value the total size of allocated memory must fall below.
   * @throws InterruptedException If the thread is interrupted.
   */
  void blockWhileTotalBytesAllocatedExceeds(int bytesExceeding) throws InterruptedException;

}
