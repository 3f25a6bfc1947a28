package tv.melsadex.sdk.adContainer.layout;

import android.support.v4.view.ViewPager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.melsadex.logger.ConsoleLog;

/**
 * OnPageChangeListener that is used to determine current indexes in ViewPager
 * When selected item is scrolled away disapperaring items will be destroyed and new shown items will be recycled.
 * For getting correct indexes scroll listener is only sent prev position.
 * With this we don't know if next position is selected position or expected position (position that will be shown after scroll goes back to settled) position.
 * After scroll actions we must fire just onPageScrollStateChanged event to real listeners (adView).
 * We must fire settle event for correct indexes after fragment(adContainer) recycles
 */
public class MelsadexOnPageChangeListener implements ViewPager.OnPageChangeListener {

    /**
     * While false, scroll events go to the listeners unchanged. While true, page indexes are
     * remapped around trackedPosition.
     */
    private boolean tracking = false;
    private int trackedPosition = 0;
    private int previousState;
    private int selectedPosition;
    private int expectedPosition;
    private int settledPosition;
    private int lastPrevPosition;
    private int currentPosition;
    /**
     * Created on the first add. A CopyOnWriteArraySet ignores duplicate adds and lets a listener
     * remove itself during dispatch without a ConcurrentModificationException.
     */
    private Set<ViewPager.OnPageChangeListener> listeners;

    /**
     * Add new listener to listeners list
     * @param listener listener to add
     */
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<>();
        }
        listeners.add(listener);
    }

    /**
     * Remove listener from listeners list
     * @param listener listener to remove
     */
    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Start tracking position
     * @param position position to track
     */
    public void startTracking(int position) {
        tracking = true;
        trackedPosition = position;
    }

    /**
     * Stop tracking position
     */
    public void stopTracking() {
        tracking = false;
        // -1 matches no ViewPager page, since page indexes start at 0.
        trackedPosition = -1;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                // Done scrolling, we're settled at the current position.
                settledPosition = currentPosition;
                ConsoleLog.d("MelsadexOnPageChangeListe", "***** state idle");
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                // Drag is originating from settled position, so save that index for later.
                if (previousState != ViewPager.SCROLL_STATE_IDLE) {
                    settledPosition = currentPosition;
                }
                ConsoleLog.d("MelsadexOnPageChangeListe", "***** state dragging");
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                // We're leaving the settled state.
                ConsoleLog.d("MelsadexOnPageChangeListe", "***** state settling");
                break;
        }

        // This is stored only after the switch, because the DRAGGING branch and onPageSelected
        // need the state that came before this one.
        previousState = state;

        for (ViewPager.OnPageChangeListener listener : listeners) {
            listener.onPageScrollStateChanged(state);
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        if (!tracking) {
            for (ViewPager.OnPageChangeListener listener : listeners) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
            return;
        }

        // This must run before the filter below, because it refreshes selectedPosition,
        // lastPrevPosition and expectedPosition from this scroll.
        updatePositions(position);

        //if selected position is equal tracked or prevPosition is equal to expected position
        if (selectedPosition == trackedPosition || lastPrevPosition == expectedPosition) {
            return;
        }

        // Indexes at or past the tracked page move down by one. For example, position 3 with
        // tracked page 2 is reported as 2, and position 0 is clamped to 0 instead of -1. The
        // decrement only runs when the first condition holds.
        if (expectedPosition >= trackedPosition && --position < 0) {
            position = 0;
        }

        for (ViewPager.OnPageChangeListener listener : listeners) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Track the current position so we know what's ahead.
        selectedPosition = position;
        currentPosition = position;

        // This method will be called when scroll goes back to settled position.

        // If this is called while we're settled, that means it's as a result of a swipe, which
        // doesn't trigger onPageScrolled()
        if (previousState == ViewPager.SCROLL_STATE_IDLE) {
            settledPosition = position;
        }


        for (ViewPager.OnPageChangeListener listener : listeners) {
            listener.onPageSelected(position);
        }
    }

    /**
     * This function is based on tracking previous onPageScrollStateChanged states
     * and filters out settlePosition and needExpectedPosition positions
     *
     * @param currentPos settle position
     */
    private void updatePositions(int currentPos) {
        // Are we swiping left (scrolling right) or swiping right? Most things depend on this.
        boolean scrollingRight = currentPos == currentPosition;

        // While settling, onPageSelected has already set selectedPosition, so it is only estimated
        // from settledPosition while dragging or idle.
        if (previousState != ViewPager.SCROLL_STATE_SETTLING) {
            if (scrollingRight) {
                selectedPosition = settledPosition + 1;
            } else {
                selectedPosition = settledPosition - 1;
            }
        }

        // With tracked page 2 and settled page 4, lastPrevPosition becomes 3. Below the tracked
        // page it equals settledPosition.
        if (settledPosition >= trackedPosition) {
            if (lastPrevPosition != trackedPosition) {
                //only case that is false is when slide to  | / < - - |
                //                                                  ^
                lastPrevPosition = settledPosition - 1;
            } else {
                if (settledPosition > trackedPosition) {
                    lastPrevPosition = settledPosition - 1;
                }
            }
        } else {
            lastPrevPosition = settledPosition;
        }

        // If the selection lands on the tracked page and the settled page is not a neighbour of
        // it, expectedPosition keeps its previous value.
        if (selectedPosition == trackedPosition) {
            //Possible self switch right and left

            if (settledPosition == trackedPosition - 1) {
                expectedPosition = settledPosition;
            } else if (settledPosition == trackedPosition + 1) {
                expectedPosition = settledPosition - 1;
            }

        } else {

            // With tracked page 3, selected page 5 expects 4 and selected page 2 expects 2.
            if (selectedPosition > trackedPosition) {
                expectedPosition = selectedPosition - 1;
            } else {
                expectedPosition = selectedPosition;
            }

        }

    }
}
