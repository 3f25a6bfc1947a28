/*
 * Turns the first ad of a server response into playable data. It parses the VAST XML, checks over
 * HTTP that the chosen media file answers, then gathers duration, impressions, clicks, skip offset
 * and a tracking-event map merged from the JSON and VAST sources, and loads settings. Results
 * reach the AdContentDataInitListener as onInitError or onInitSuccess, and VAST failures are also
 * posted to the ad's error URLs with a numeric code. After a successful init the player calls the
 * send and track methods, which find events by name and expand URL macros with the stored pid,
 * media file and playhead. The static sendTrackingRequest and replaceMacros serve callers without
 * an instance, such as FunnelTracker.
 */
package tv.melsadex.sdk.adServer.adData;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adServer.parser.MediaFileChecker;
import tv.melsadex.sdk.adServer.parser.json.JsonAdData;
import tv.melsadex.sdk.adServer.parser.json.JsonAdResponse;
import tv.melsadex.sdk.adServer.parser.json.JsonEvent;
import tv.melsadex.sdk.adServer.parser.json.jsonSettings.JsonAdSettings;
import tv.melsadex.sdk.adServer.parser.vastParser.nexage.VastParserError;
import tv.melsadex.sdk.adServer.parser.vastParser.nexage.util.DefaultMediaPicker;
import tv.melsadex.sdk.adServer.parser.vastParser.nexage.util.XmlTools;
import tv.melsadex.sdk.adServer.parser.vastParser.nexage.vast.model.VASTMediaFile;
import tv.melsadex.sdk.adServer.parser.vastParser.nexage.vast.model.VASTModel;
import tv.melsadex.sdk.adServer.parser.vastParser.nexage.vast.model.VideoClicks;
import tv.melsadex.sdk.adServer.parser.vastParser.nexage.vast.processor.VASTProcessor;
import tv.melsadex.sdk.publisher.MelsadexError;
import tv.melsadex.sdk.util.DeviceUtility;
import tv.melsadex.teadsevent.EventTracker;
import tv.melsadex.teadsevent.model.Event;

public class AdContentData {

    private static String TAG = "AdContentData";

    public enum CreativeDataType {
        CreativeDataVast,
        CreativeDataUrl
    }

    protected String adId;
    protected String creativeUrl = null;

    /**
     * Set to CreativeDataVast by markVastCreative once a VAST model exists; null before that.
     */
    private CreativeDataType creativeDataType;
    private JsonAdData adData;

    /**
     * Values, behaviors and components are built by loadSettings, which runs only after the media
     * file check passes; they stay null until then.
     */
    private ContentValues values;
    private ContentBehaviors behaviors;
    private ContentComponents components;
    private AdContentDataInitListener listener;

    /**
     * Filled from the parsed VAST model by applyVastModel and setErrorUrls.
     */
    private List<String> impressionUrls;
    private List<String> errorUrls;
    private VideoClicks videoClicks;

    private MediaFile mediaFile;
    /**
     * Tracking events looked up by name; trackProgress looks entries up as "progress-<seconds>".
     */
    private HashMap<String, TrackingEvent> trackingEvents;
    private String clickThroughUrl;
    private long duration;
    /**
     * Updated by trackProgress and used for [CONTENTPLAYHEAD] in every URL built afterwards.
     */
    private long playheadSeconds;
    /**
     * Skip offset resolved against duration and passed on to the components in loadSettings.
     */
    private long skipOffset;

    /**
     * Placement id substituted for [PID]; if setPid never runs, [PID] stays unexpanded in
     * instance-built URLs.
     */
    private String pid;

    // List of RANDOM macros that need to be replaced by appropriated value.
    private static final String[] randomMacros = new String[]{"[RANDOM]", "[TIMESTAMP]", "[CACHE_BREAKER]", "[RND]", "[CACHEBUSTING]"};

    /**
     * Load data inside ContentData
     */
    public void init(Context context, JsonAdResponse jsonAdResponse, AdContentDataInitListener listener) {

        // Only the first ad is used, so the response must carry at least one, since get(0) on an
        // empty list throws.
        this.adData = jsonAdResponse.getAds().get(0);
        this.listener = listener;
        // A fresh map on each init, so events from an earlier init do not carry over.
        this.trackingEvents = new HashMap<>();

        // Only the "VastXml" type is processed; a missing ad, a missing type or any other type is
        // reported as AdServerBadResponse.
        if (adData != null && adData.getType() != null) {
            if (adData.getType().equals("VastXml")) {
                processVastContent(context);
            } else {
                this.listener.onInitError(MelsadexError.AdServerBadResponse);
            }
        } else {
            this.listener.onInitError(MelsadexError.AdServerBadResponse);
        }
    }

    private void processVastContent(Context context) {
        if (adData.getContent() != null) {
            // onInitStart fires only when content exists and before parsing; null content goes
            // straight to AdServerBadResponse.
            listener.onInitStart();
            DefaultMediaPicker mediaPicker = new DefaultMediaPicker(context.getResources().getDisplayMetrics());
            VASTProcessor vastProcessor = new VASTProcessor(mediaPicker);
            VastParserError vastParseError = vastProcessor.process(adData.getContent());
            VASTModel vastModel = vastProcessor.getModel();
            if (vastModel == null) {
                // Each numeric code travels two ways: into every error URL's [ERRORCODE] via
                // sendVastError, and as the error's additional text, which FunnelTracker turns
                // into e.g. "adAvailable-error-vast-100".
                sendVastError(context, 100);
                MelsadexError error = MelsadexError.VastError;
                error.setAdditionalError("100");
                listener.onInitError(error);

            } else {

                markVastCreative();
                // Error URLs are stored here so that every later sendVastError in this method can
                // post its code.
                setErrorUrls(vastModel);

                // PostValidation is accepted like None, so setup continues past it.
                if (!(vastParseError == VastParserError.None || vastParseError == VastParserError.PostValidation)) {
                    MelsadexError error = MelsadexError.VastError;
                    ConsoleLog.d(TAG, "Error with Vast Parsing : " + vastParseError.toString());
                    // Each parser error maps to one code, e.g. Timeout gives 301 and XmlParse
                    // gives 100; values not listed fall through to 900.
                    switch (vastParseError) {
                        case Timeout:
                            sendVastError(context, 301);
                            error.setAdditionalError("301");
                            break;
                        case XmlOpenOrDead:
                            sendVastError(context, 300);
                            error.setAdditionalError("300");
                            break;
                        case XmlParse:
                            sendVastError(context, 100);
                            error.setAdditionalError("100");
                            break;
                        case SchemaValidation:
                        case PostValidation:
                            sendVastError(context, 101);
                            error.setAdditionalError("101");
                            break;
                        case VideoPlayback:
                            sendVastError(context, 900);
                            error.setAdditionalError("900");
                            break;
                        case NoNetwork:
                            sendVastError(context, 900);
                            error.setAdditionalError("900");
                            break;
                        case ExceededWrapperLimit:
                            sendVastError(context, 302);
                            error.setAdditionalError("302");
                            break;
                        default:
                            sendVastError(context, 900);
                            error.setAdditionalError("900");
                    }
                    listener.onInitError(error);

                } else {
                    List<VASTMediaFile> mediaFiles = vastModel.getMediaFiles();
                    // An absent or empty media file list yields 401; a picked file or URL that is
                    // null yields 403 below.
                    if (mediaFiles == null || mediaFiles.isEmpty()) {
                        sendVastError(context, 401);
                        MelsadexError error = MelsadexError.VastError;
                        error.setAdditionalError("401");
                        listener.onInitError(error);
                    } else {
                        setMediaFile(vastModel);
                        if (mediaFile == null || mediaFile.url == null) {
                            sendVastError(context, 403);
                            MelsadexError error = MelsadexError.VastError;
                            error.setAdditionalError("403");
                            listener.onInitError(error);
                        } else {

                            // The media URL must answer with a successful okhttp Response before
                            // any model data is applied.
                            Response httpResponse = MediaFileChecker.check(mediaFile);
                            if (httpResponse != null && httpResponse.isSuccessful()) {
                                // applyVastModel must come first: registerEvents and
                                // mergeVastEvents resolve offsets against duration, and
                                // loadSettings passes skipOffset to the components.
                                applyVastModel(vastModel);
                                registerEvents(adData.getEvents());
                                mergeVastEvents(duration, vastModel);
                                if (!loadSettings(adData.getSettings())) {
                                    MelsadexError error = MelsadexError.WrongSettings;
                                    error.setAdditionalError("Failed to load settings");
                                    listener.onInitError(error);
                                } else {
                                    listener.onInitSuccess();
                                }
                            } else {
                                MelsadexError error = MelsadexError.VastError;
                                // HTTP 404 maps to 401 and 408 maps to 402; any other status, or a
                                // null response, maps to 400.
                                if (httpResponse != null && httpResponse.code() == 404) {
                                    sendVastError(context, 401);
                                    error.setAdditionalError("401");
                                } else if (httpResponse != null && httpResponse.code() == 408) {
                                    sendVastError(context, 402);
                                    error.setAdditionalError("402");
                                } else {
                                    sendVastError(context, 400);
                                    error.setAdditionalError("400");
                                }
                                listener.onInitError(error);
                            }
                        }
                    }
                }
            }
        } else {
            listener.onInitError(MelsadexError.AdServerBadResponse);
        }
    }

    private void applyVastModel(VASTModel vastModel) {

        // Duration is parsed first because the skip offset below is resolved against it.
        this.duration = XmlTools.parseDuration(vastModel.getDuration());
        this.impressionUrls = vastModel.getImpressions();
        this.videoClicks = vastModel.getVideoClicks();
        // videoClicks must be non-null here, or reading the click-through throws.
        this.clickThroughUrl = videoClicks.getClickThrough();
        this.skipOffset = XmlTools.parseOffset(duration, vastModel.getSkipOffset());

    }

    private void registerEvents(List<JsonEvent> jsonEvents) {
        if (jsonEvents != null) {
            for (JsonEvent jsonEvent : jsonEvents) {
                String eventName = jsonEvent.getEvent();
                // A JSON event with a non-empty offset is looked up as its name plus "-" plus the
                // offset parsed against duration; for example, "progress" with an offset that
                // parses to 5 becomes "progress-5", the form trackProgress uses.
                if (jsonEvent.getOffset() != null && !jsonEvent.getOffset().isEmpty()) {
                    eventName += "-" + XmlTools.parseOffset(duration, jsonEvent.getOffset());
                }
                TrackingEvent event = trackingEvents.get(eventName);
                // An entry already under this key only gains the URL; its name, offset and flags
                // stay as they were.
                if (event != null) {
                    event.addUrl(jsonEvent.getUrl());
                } else {
                    event = new TrackingEvent();
                    // An event whose name makes setName throw NullPointerException is skipped
                    // entirely.
                    try {
                        event.setName(jsonEvent.getEvent());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        continue;
                    }
                    List<String> urls = new ArrayList<>();
                    // Null or empty URLs are left out of a new event's list.
                    if (jsonEvent.getUrl() != null && !jsonEvent.getUrl().isEmpty()) {
                        urls.add(jsonEvent.getUrl());
                    }
                    event.setUrls(urls);
                    if (jsonEvent.getOffset() != null && !jsonEvent.getOffset().isEmpty()) {
                        event.setOffset(jsonEvent.getOffset());
                        // Events whose name contains "reward" are marked tracked instead of having
                        // applyOffset run.
                        if (jsonEvent.getEvent().contains("reward")) {
                            event.setTracked(true);
                        } else {
                            event.applyOffset(duration,true);
                        }
                    }
                    trackingEvents.put(event.getName(), event);
                }
            }
        }
    }

    /**
     * Folds the VAST tracking events, resolved against the same duration, into the JSON-built map:
     * a matching key with VAST URLs gets them appended, otherwise the VAST event is put under its
     * key.
     */
    private void mergeVastEvents(long duration, VASTModel vastModel) {
        HashMap<String, TrackingEvent> vastEvents = vastModel.getTrackingEvents(duration);
        if (vastEvents != null) {
            for (Map.Entry<String, TrackingEvent> entry : vastEvents.entrySet()) {
                String key = entry.getKey();
                TrackingEvent value = entry.getValue();
                TrackingEvent eventToUpdate = trackingEvents.get(key);
                if (eventToUpdate != null && !value.getUrls().isEmpty()) {
                    List<String> vastEventUrls = value.getUrls();
                    for (String url : vastEventUrls) {
                        eventToUpdate.addUrl(url);
                    }
                } else {
                    trackingEvents.put(key, value);
                }
            }
        }
    }

    /**
     * Returns false for missing settings or values that fail to load, and init reports that as
     * WrongSettings; behaviors start from their defaults and take only what the JSON supplies.
     */
    private boolean loadSettings(JsonAdSettings jsonAdSettings) {

        if (jsonAdSettings == null) {
            // Missing settings.
            ConsoleLog.e(TAG, "No Settings to load the Ad, aborting");
            return false;
        }

        values = new ContentValues();
        if (!values.load(jsonAdSettings.mValues)) {
            return false;
        } else {
            behaviors = new ContentBehaviors();
            behaviors.applyBehavior(jsonAdSettings.mBehavior);
            // Components need the placement format from values, so values must load first.
            components = new ContentComponents(values.getPlacementFormat());
            components.applyComponents(jsonAdSettings.mComponents,skipOffset);
            return true;
        }

    }

    private void setErrorUrls(VASTModel vastModel) {
        this.errorUrls = vastModel.getErrorUrls();
    }

    private void setMediaFile(VASTModel vastModel) {
        this.mediaFile = vastModel.getMediaFile();
    }


    public CreativeDataType getCreativeDataType() {
        return creativeDataType;
    }

    public String getAdId() {
        return adId;
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public ContentValues getContentValues() {
        return values;
    }

    public ContentBehaviors getContentBehaviors() {
        return behaviors;
    }

    public ContentComponents getContentComponents() {
        return components;
    }

    //////////
    ////// PRIVATE
    //////////

    private void markVastCreative() {
        this.creativeDataType = CreativeDataType.CreativeDataVast;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    ///////////
    ////// TRACKING
    ///////////

    private void sendTrackingEvent(Context context, String eventName) {
        TrackingEvent trackingEvent = trackingEvents.get(eventName);
        // Unknown names are ignored, and known events with an empty URL list only log.
        if (trackingEvent != null) {
            if (!trackingEvent.getUrls().isEmpty()) {
                trackingEvent.setSkipped(true);
                for (String url : trackingEvent.getUrls()) {
                    // Each URL gets macros expanded with the current pid, media file and playhead.
                    String trackingUrl = buildTrackingUrl(context, url);
                    ConsoleLog.v(TAG, "sendTrackingEvent: " + trackingEvent.getName() + " " + trackingUrl);
                    EventTracker.getInstance().sendEvent(context, new Event(trackingUrl));
                }
            } else {
                ConsoleLog.v(TAG, "sendTrackingEvent: event " + trackingEvent.getName() + " does not exist ");
            }
        }
    }

    /**
     * Static entry for callers without an instance, e.g. FunnelTracker, which passes a null media
     * file and a zero playhead; a null url sends nothing.
     */
    public static void sendTrackingRequest(Context context, String url, String action, String pid, MediaFile mediaFile, long adPlayheadInSeconds) {
        if (url != null) {
            String trackinkUrl = replaceMacros(context, url, action, pid, mediaFile, adPlayheadInSeconds);
            EventTracker.getInstance().sendEvent(context, new Event(trackinkUrl));
        }
    }

    private void sendUrl(Context context, String url) {
        if (url != null) {
            ConsoleLog.v(TAG, "sendUrlEvent: " + url);
            // Raw URLs also pass through buildTrackingUrl, so impression, click and error URLs get
            // the same macro expansion.
            EventTracker.getInstance().sendEvent(context, new Event(buildTrackingUrl(context, url)));
        }
    }

    private void sendUrls(Context context, List<String> urls) {
        if (urls != null && !urls.isEmpty()) {
            for (String url : urls) {
                sendUrl(context, url);
            }
        }
    }

    public void sendImpressions(Context context) {
        sendUrls(context, impressionUrls);
    }

    public void sendCreativeView(Context context) {
        sendTrackingEvent(context, "creativeView");
    }

    public void sendStart(Context context) {
        sendTrackingEvent(context, "start");
    }

    public void sendFirstQuartile(Context context) {
        sendTrackingEvent(context, "firstQuartile");
    }

    public void sendMidpoint(Context context) {
        sendTrackingEvent(context, "midpoint");
    }

    public void sendThirdQuartile(Context context) {
        sendTrackingEvent(context, "thirdQuartile");
    }

    public void sendComplete(Context context) {
        sendTrackingEvent(context, "complete");
    }

    public void sendMute(Context context) {
        sendTrackingEvent(context, "mute");
    }

    public void sendUnmute(Context context) {
        sendTrackingEvent(context, "unmute");
    }

    public void sendPause(Context context) {
        sendTrackingEvent(context, "pause");
    }

    public void sendResume(Context context) {
        sendTrackingEvent(context, "resume");
    }

    public void sendRewind(Context context) {
        sendTrackingEvent(context, "rewind");
    }

    public void sendSkip(Context context) {
        // A skip reports both skip and close; names missing from the map are silently dropped, as
        // with the pairs below.
        sendTrackingEvent(context, "skip");
        sendTrackingEvent(context, "close");
    }

    public void sendCollapse(Context context) {
        sendTrackingEvent(context, "collapse");
        sendTrackingEvent(context, "exitFullscreen");
    }

    public void sendExpand(Context context) {
        sendTrackingEvent(context, "expand");
        sendTrackingEvent(context, "fullscreen");
    }

    public void sendClickTrackings(Context context) {
        // Needs a successful init, since only applyVastModel sets videoClicks.
        sendUrls(context, videoClicks.getClickTracking());
    }

    public void sendBackgroundClickTracking(Context context) {
        sendTrackingEvent(context, "backgroundClickTracking");
    }


    public void trackProgress(Context context, long milliseconds) {
        // Integer division truncates: 5999 ms gives 5, so the lookup key is "progress-5".
        playheadSeconds = milliseconds / 1000;
        String key = "progress-" + Long.toString(playheadSeconds);
        TrackingEvent progressEvent = trackingEvents.get(key);
        if (progressEvent != null) {
            sendTrackingEvent(context, key);
        }
    }

    public void sendVastError(Context context, int error) {
        if (errorUrls != null) {
            ConsoleLog.d(TAG, "trackVastError errorCode:" + error);
            for (String url : errorUrls) {
                // Every [ERRORCODE] becomes the number, e.g. 401; sendUrl then fills the remaining
                // macros.
                String eventUrl = url.replace("[ERRORCODE]", Integer.toString(error));
                sendUrl(context, eventUrl);
            }
        }
    }

    /*******************
     * Tracking Url Management
     **********************/

    public String buildTrackingUrl(Context context, String trackingUrlTemplate) {
        if (trackingUrlTemplate != null) {
            // No action is passed, so any [ACTION] macro stays as written in instance-built URLs.
            return replaceMacros(context, trackingUrlTemplate, null, pid, mediaFile, playheadSeconds);
        } else {
            return null;
        }
    }

    /**
     * Returns null for a null url; String.replace swaps every occurrence. [CONTENTPLAYHEAD],
     * [DOMAIN] and [BANDWIDTH] are always replaced, while [ACTION], [PID] and [ASSETURI] are
     * replaced only when their source is non-null; otherwise the macro text remains.
     */
    public static String replaceMacros(Context context, String url, String action, String pid, MediaFile mediaFile, long adPlayheadInSeconds) {
        String urlWithMacroReplaced = null;
        if (url != null) {
            String updatedUrl = url;
            if (action != null) {
                updatedUrl = updatedUrl.replace("[ACTION]", action);
            }
            updatedUrl = updatedUrl.replace("[CONTENTPLAYHEAD]", XmlTools.formatPlayhead(adPlayheadInSeconds))
                    .replace("[DOMAIN]", DeviceUtility.getDomain(context))
                    .replace("[BANDWIDTH]", DeviceUtility.getBandwidth(context));

            if (pid != null) {
                updatedUrl = updatedUrl.replace("[PID]", pid);
            }
            if (mediaFile != null) {
                updatedUrl = updatedUrl.replace("[ASSETURI]", mediaFile.getUri().toString());
            }

            // Timestamp in seconds.
            final String timeStamp = Long.valueOf(System.currentTimeMillis() / 1000L).toString();
            // Replace every random macro with the timestamp.
            for (String macro : randomMacros) {
                // A URL holding both [RANDOM] and [CACHEBUSTING] gets one identical value; a clock
                // of 12345 ms would give "12".
                updatedUrl = updatedUrl.replace(macro, timeStamp);
            }

            urlWithMacroReplaced = updatedUrl;
        }
        return urlWithMacroReplaced;
    }
}
