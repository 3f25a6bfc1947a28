/*
 * Video view that writes a verbose debug log entry each time playback is stopped, then stops
 * playback as usual.
 */
package com.misavo.ssp.internal.adapters.view;

import android.content.Context;
import android.widget.VideoView;

import com.misavo.ssp.internal.dev.Debug;

public class LoggingVideoView extends VideoView {

	public LoggingVideoView(Context context) {
		super(context);
	}
	
	@Override
	public void stopPlayback(){
		Debug.v("VideoView stopPlayback()");
		super.stopPlayback();
	}

}
