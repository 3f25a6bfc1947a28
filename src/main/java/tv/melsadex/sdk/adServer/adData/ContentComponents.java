/*
 * Holds one settings object for each ad overlay component. The constructor seeds each one with
 * defaults, and applyComponents then replaces or merges them from parsed JSON. Most components are
 * swapped wholesale for the JSON object. Credits and the end screen are instead merged field by
 * field into the existing default instances, so fields absent from the JSON keep their defaults.
 * The close button countdown is also reconciled with a start timeout passed by the caller, so
 * callers should build, apply, then read through the getters.
 */
package tv.melsadex.sdk.adServer.adData;

import android.text.TextUtils;

import tv.melsadex.sdk.adServer.adData.components.CallToActionButton;
import tv.melsadex.sdk.adServer.adData.components.CloseButton;
import tv.melsadex.sdk.adServer.adData.components.Credits;
import tv.melsadex.sdk.adServer.adData.components.EndScreen;
import tv.melsadex.sdk.adServer.adData.components.Label;
import tv.melsadex.sdk.adServer.adData.components.ProgressBarMelsadex;
import tv.melsadex.sdk.adServer.adData.components.SoundButton;
import tv.melsadex.sdk.adServer.adData.components.TimerMelsadex;
import tv.melsadex.sdk.adServer.parser.json.jsonSettings.JsonAdComponents;

/**
 * ContentComponents store configs for all components of the content
 */

public class ContentComponents {

    private CloseButton closeButton;
    private CallToActionButton callToActionButton;
    private ProgressBarMelsadex progressBar;
    private SoundButton soundButton;
    private TimerMelsadex timer;
    private Label label;
    private Credits credits;
    private EndScreen endScreen;
    /**
     * Only read by setCredits, which stamps it onto the credits each time they are merged.
     */
    private String placementFormat;

    public ContentComponents(String placementFormat) {
        this.placementFormat = placementFormat;
        this.closeButton = new CloseButton();
        this.soundButton = new SoundButton();
        this.callToActionButton = new CallToActionButton();
        this.timer = new TimerMelsadex();
        this.progressBar = new ProgressBarMelsadex();
        this.label = new Label();
        this.endScreen = new EndScreen();
        // Unlike the other components, credits get explicit defaults here: shown, with the default
        // text and link constants.
        this.credits = new Credits(true, Credits.CREDIT_DEFAULT_INREAD, Credits.CREDIT_DEFAULT_LINK_INREAD);
    }

    /**
     * Applies components JSON settings to override default behavior to display components
     * @param components Parsed json
     */
    public void applyComponents(JsonAdComponents components, long startTimeout) {
        // A null components object leaves every default untouched.
        if (components != null) {
            // With a timeout of zero or more, the close button countdown comes from the JSON when
            // it gives one, else from the timeout. For example, with startTimeout 5, a JSON close
            // button without a countdown gets 5 and one with countdown 2 keeps 2. With no JSON
            // close button, the existing countdown is only raised, never lowered: a default of 0
            // becomes 5, while a current 8 stays 8 because 5 < 8.
            if (startTimeout > -1) {
                if (components.mCloseButton != null) {
                    if (components.mCloseButton.getCountdown() == null) {
                        components.mCloseButton.setCountdown((int) startTimeout);
                    }
                    setCloseButton(components.mCloseButton);
                }
                else if (startTimeout >= getCloseButton().getCountdown().intValue()) {
                    getCloseButton().setCountdown((int) startTimeout);
                }
            } else if (components.mCloseButton != null) {
                if(components.mCloseButton.getCountdown() == null) {
                    components.mCloseButton.setCountdown((int) 0);
                }
                setCloseButton(components.mCloseButton);
            }

            if (components.mSoundButton != null) {
                setSoundButton(components.mSoundButton);
            }

            if (components.mCallButton != null) {
                setCallToActionButton(components.mCallButton);
            }

            if (components.mTimer != null) {
                // The timer and progress bar are rebuilt from the JSON value rather than stored
                // directly; for the progress bar the value is a nullable display flag fed to its
                // boolean constructor.
                setTimer(new TimerMelsadex(components.mTimer));
            }

            if (components.mProgressBar != null) {
                setProgressBar(new ProgressBarMelsadex(components.mProgressBar));
            }

            if (components.mLabel != null) {
                setLabel(components.mLabel);
            }

            if (components.mCredit != null) {
                setCredits(components.mCredit);
            }

            if (components.mEndScreen != null) {
                setEndScreen(components.mEndScreen);
            }
        }
    }

    public CloseButton getCloseButton() {
        return closeButton;
    }

    /**
     * Replaces the instance outright, so applyComponents later reads the countdown from whichever
     * object was set last.
     */
    public void setCloseButton(CloseButton closeButton) {
        this.closeButton = closeButton;
    }

    public CallToActionButton getCallToActionButton() {
        return callToActionButton;
    }

    public void setCallToActionButton(CallToActionButton callToActionButton) {
        this.callToActionButton = callToActionButton;
    }

    public ProgressBarMelsadex getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBarMelsadex progressBar) {
        this.progressBar = progressBar;
    }

    public SoundButton getSoundButton() {
        return soundButton;
    }

    public void setSoundButton(SoundButton soundButton) {
        this.soundButton = soundButton;
    }

    public TimerMelsadex getTimer() {
        return timer;
    }

    public void setTimer(TimerMelsadex timer) {
        this.timer = timer;
    }

    public Label getLabel() {
        return label;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public Credits getCredits() {
        return credits;
    }

    /**
     * Merges rather than replaces: only non-null display, text and link are copied into the
     * existing instance. For example, JSON giving only text keeps the default display and link.
     * The argument must be non-null because its fields are read directly.
     */
    public void setCredits(Credits credits) {
        if (credits.mDisplay != null) {
            this.credits.mDisplay = credits.mDisplay;
        }
        if (credits.mText != null) {
            this.credits.mText = credits.mText;
        }
        if (credits.mLink != null) {
            this.credits.mLink = credits.mLink;
        }
        this.credits.setPlacementFormat(this.placementFormat);
    }


    public EndScreen getEndScreen() {
        return endScreen;
    }

    /**
     * Merges into the existing end screen. Autoclose is copied only when non-null and type only
     * when non-empty. Both buttons go through their copy methods, which keep current values for a
     * null or empty input. The countdown is a primitive and is always copied.
     */
    public void setEndScreen(EndScreen endScreen) {
        if (endScreen.getAutoclose() != null) {
            this.endScreen.setAutoclose(endScreen.getAutoclose());
        }
        this.endScreen.setCallButton(endScreen.getCallButton());
        this.endScreen.setReplayButton(endScreen.getReplayButton());
        this.endScreen.setCountdown(endScreen.getCountdown());
        if(!TextUtils.isEmpty(endScreen.getType())){
            this.endScreen.setType(endScreen.getType());
        }
    }
}
