/*
 * Holds the player behavior settings for an ad. The constructor sets a default for each field, and
 * applyBehavior overwrites only the fields present in the parsed JSON behavior, leaving the rest
 * at their defaults. AdContentData.loadSettings creates one instance per successful init and
 * applies the settings' behavior block to it. Readers then get the values through the getters.
 */
package tv.melsadex.sdk.adServer.adData;

import tv.melsadex.sdk.adServer.adData.behaviors.SoundStart;
import tv.melsadex.sdk.adServer.parser.json.jsonSettings.JsonAdBehavior;

public class ContentBehaviors {

    private String launch;
    private String videoStart;
    private SoundStart soundStart;
    private String videoPause;
    private String soundMute;
    private String playerClick;
    private String end;

    /**
     * Defaults that remain when the JSON behavior is null or omits a field.
     */
    public ContentBehaviors() {
        launch = "threshold";
        videoStart = "threshold";
        soundStart = new SoundStart("unmute",0);
        videoPause = "threshold";
        soundMute = "threshold";
        playerClick = "fullscreen";
        end = "endscreen";
    }

    public void applyBehavior(JsonAdBehavior settingBehavior) {
        // A null behavior block keeps every default.
        if(settingBehavior != null) {
            if(settingBehavior.mLaunch != null) {
                setLaunch(settingBehavior.mLaunch);
            }
            if(settingBehavior.mVideoStart != null) {
                setVideoStart(settingBehavior.mVideoStart);
            }
            if(settingBehavior.mSoundStart != null) {
                // Within sound start, the type is copied only when present. The countdown,
                // however, is always copied into delay whenever the block exists, replacing the
                // default set in the constructor.
                if(settingBehavior.mSoundStart.mType != null){
                    getSoundStart().source = settingBehavior.mSoundStart.mType;
                }
                getSoundStart().delay = settingBehavior.mSoundStart.mCountdown;
            }
            if(settingBehavior.mVideoPause != null) {
                setVideoPause(settingBehavior.mVideoPause);
            }
            if(settingBehavior.mSoundMute != null) {
                setSoundMute(settingBehavior.mSoundMute);
            }
            if(settingBehavior.mPlayerClick != null) {
                setPlayerClick(settingBehavior.mPlayerClick);
            }
            if(settingBehavior.mEnd != null) {
                setEnd(settingBehavior.mEnd);
            }
        }
    }

    public String getVideoPause() {
        return videoPause;
    }

    public void setVideoPause(String videoPause) {
        this.videoPause = videoPause;
    }

    public String getLaunch() {
        return launch;
    }

    public void setLaunch(String launch) {
        this.launch = launch;
    }

    public String getVideoStart() {
        return videoStart;
    }

    public void setVideoStart(String videoStart) {
        this.videoStart = videoStart;
    }

    /**
     * Returns the live SoundStart object, which applyBehavior edits in place, so every caller sees
     * the same instance.
     */
    public SoundStart getSoundStart() {
        return soundStart;
    }

    public String getSoundMute() {
        return soundMute;
    }

    public void setSoundMute(String soundMute) {
        this.soundMute = soundMute;
    }

    public String getPlayerClick() {
        return playerClick;
    }

    public void setPlayerClick(String playerClick) {
        this.playerClick = playerClick;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }
}
