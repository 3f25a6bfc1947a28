package tv.melsadex.sdk.adContainer;

public interface AdContainerInterface {

    /**
     * Gets the AdContent to initialize and manage it from the container
     */
    public void setAdContentView();

    /**
     * Expands the ad container
     */
    public void showAdContainer();

    /**
     * Counterpart of showAdContainer.
     */
    public void collapseAdContainer();

    /**
     * Opens the ad content in fullscreen
     */
    public void openFullscreen();

    /**
     * Reset the AdContainer calling the different methods in order to stop the AdContent, clean all
     * the ad views and remove the ad content
     */
    public void resetAdContainer();

    /**
     * In ExpandableAdContainer, false only clears the visible flag, and true runs a slot check.
     */
    public void onPlayerChange(boolean surfaceAvailable);

    /**
     * Force the container to notify publisher a change on his view, in case of parallax or etc
     */
    public void notifyPublisherLoad();
}
