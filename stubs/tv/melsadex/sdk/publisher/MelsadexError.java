// Stand-in for the Melsadex video-ad SDK's publisher MelsadexError: why a video did not load.
package tv.melsadex.sdk.publisher;

public class MelsadexError {
	private final String m_message;

	MelsadexError(String message) {
		m_message = message;
	}

	@Override
	public String toString() {
		return m_message;
	}
}
