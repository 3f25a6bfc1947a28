/*
 * Groups the enums the MRAID code shares: ad state, optional device features, placement type,
 * where a custom close control sits, and which orientation to force, if any.
 */
package com.dalmebex.mast.mraid;

public interface Consts {

    enum State {
        Loading,
        Default,
        Expanded,
        Resized,
        Hidden
    }

    enum Feature {
        SMS,
        Tel,
        Calendar,
        StorePicture,
        InlineVideo
    }

    enum PlacementType {
        Inline,
        Interstitial
    }

    enum CustomClosePosition {
        TopLeft,
        TopCenter,
        TopRight,
        Center,
        BottomLeft,
        BottomCenter,
        BottomRight
    }

    enum ForceOrientation {
        Portrait,
        Landscape,
        None
    }
}
