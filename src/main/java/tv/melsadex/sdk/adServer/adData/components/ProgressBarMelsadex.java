/*
 * Holds only whether the progress bar is shown, which is true by default. ContentComponents builds
 * it from a nullable JSON flag through the boolean constructor, since this class carries no
 * SerializedName keys. configureView maps the flag to VISIBLE or GONE, where GONE also frees the
 * layout space, and ignores any view other than the progress bar view.
 */
package tv.melsadex.sdk.adServer.adData.components;

import android.view.View;

import tv.melsadex.sdk.adContent.ui.view.componentView.MelsadexProgressBarView;

public class ProgressBarMelsadex extends Component {

    private boolean mDisplay = true;

    public ProgressBarMelsadex() {
    }

    public ProgressBarMelsadex(boolean display) {
        mDisplay = display;
    }

    @Override
    public void configureView(View viewToConfigure) {
        if(viewToConfigure != null && viewToConfigure instanceof MelsadexProgressBarView) {
            viewToConfigure.setVisibility(isDisplay() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public String toString() {
        return "ProgressBar{" +
                "mDisplay=" + mDisplay +
                '}';

    }

    public boolean isDisplay() {
        return mDisplay;
    }

    public void setDisplay(boolean display) {
        mDisplay = display;
    }
}
