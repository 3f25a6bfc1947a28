/*
 * Base type for every overlay settings object, each applying itself to its matching view in
 * configureView.
 */
package tv.melsadex.sdk.adServer.adData.components;

import android.view.View;

public abstract class Component {
    public abstract void configureView(View view);
}
