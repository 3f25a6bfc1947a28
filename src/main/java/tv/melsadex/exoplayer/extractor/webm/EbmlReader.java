package tv.melsadex.exoplayer.extractor.webm;

import java.io.IOException;

import tv.melsadex.exoplayer.ParserException;
import tv.melsadex.exoplayer.extractor.ExtractorInput;

/**
 * Reads EBML elements and passes them to an {@link EbmlReaderOutput}.
 */
interface EbmlReader {

  /**
   * Supplies the EbmlReaderOutput that elements found by read() are passed to. reset() has no
   * parameter, so it leaves this output alone.
   */
  void init(EbmlReaderOutput eventHandler);

  /**
   * Resets the reader, putting it into its initial state.
   */
  void reset();

  /**
   * Reads data from the given input.
   *
   * @param input The input from which to read.
   * @return True if a complete element was read and handled.
   */
  boolean read(ExtractorInput input) throws ParserException, IOException, InterruptedException;

}
