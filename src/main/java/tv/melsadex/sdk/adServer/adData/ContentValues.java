/*
 * Holds global settings for one ad content: a threshold, volume values and a placement format,
 * which defaults to "inread". load fills them from parsed JSON and reports through its return
 * value whether the data was usable.
 */
package tv.melsadex.sdk.adServer.adData;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adServer.adData.values.VolumeValues;
import tv.melsadex.sdk.adServer.parser.json.jsonSettings.JsonAdValues;

/**
 * ContentValues store global values that are used accross the application for the content
 */

public class ContentValues {
    /**
     * Stays 0 until a successful load, and 0 is exactly the value load rejects.
     */
    private int threshold;
    private VolumeValues volumeValues;
    private String placementFormat;

    public ContentValues() {
        this.volumeValues = new VolumeValues();
        this.placementFormat = "inread";
    }

    /**
     * Load content values from JsonAdValues
     * @param jsonAdValues Parsed json
     */
    public boolean load(JsonAdValues jsonAdValues) {
        // Returns false and changes nothing when the input is null or its threshold is 0; negative
        // thresholds are accepted. Otherwise the threshold is set, and volume and placement format
        // are overwritten only when present. For example, threshold 50 with no placement format
        // keeps "inread".
        boolean success = true;
        if(jsonAdValues == null) {
            success = false;
            ConsoleLog.e("ContentValues", "No JsonAdValues, aborting.");
        } else if(jsonAdValues.mThreshold == 0) {
            success = false;
            ConsoleLog.e("ContentValues", "Threshold supplied is " + jsonAdValues.mThreshold + ", cannot load the ContentValues correctly.");
        } else {
            setThreshold(jsonAdValues.mThreshold);

            if (jsonAdValues.mVolumeValues != null) {
                setVolumeValues(jsonAdValues.mVolumeValues);
            }
            if (jsonAdValues.mPlacementFormat != null) {
                setPlacementFormat(jsonAdValues.mPlacementFormat);
            }
        }
        return success;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public VolumeValues getVolumeValues() {
        return volumeValues;
    }

    public void setVolumeValues(VolumeValues volumeValues) {
        this.volumeValues = volumeValues;
    }

    public String getPlacementFormat() {
        return placementFormat;
    }

    public void setPlacementFormat(String placementFormat) {
        this.placementFormat = placementFormat;
    }

}
