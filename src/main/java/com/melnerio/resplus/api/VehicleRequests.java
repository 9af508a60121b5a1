/*
 * Each public method builds a list of form fields, with field names read from string resources. It
 * then checks connectivity through Helper, posts the list to a URL taken from resources with
 * HttpPoster.postForm, and passes the response text to XmlResponseParser. Most methods return the
 * parsed error code, where null means success and "ZZZZ-99999" usually means there was no network.
 * login, requestCarInfo, requestEcuInfo and reportSafetyNetError also push status fields into the
 * shared PrimaryInfoStore through parseAndStoreStatus. Every method is static synchronized, so
 * concurrent calls run one at a time on the class lock, and sendCommand also writes the shared
 * factorialCode field.
 */
package com.melnerio.resplus.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnerio.resplus.R;
import com.melnerio.resplus.util.HttpPoster;
import com.melnerio.resplus.util.SecureLocationUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds and sends requests that control the vehicle through the
 * backend. Each call posts HTTP form parameters, then parses
 * the XML response for the result code, status, or error details.
 */
public final class VehicleRequests {

    /* CMR-0003 factor */
    public static String factorialCode = ""; //CMR-0003のときに返送される値

    /**
     * Posts the ECU info request and stores the status fields from the response. The result is
     * null on success and "ZZZZ-99999" when offline; a failed request throws to the caller.
     */
    public static synchronized String requestEcuInfo(Context context, String authToken) {
        // The response is never run through parseResult here. When online, result stays null and
        // only the status fields are parsed and stored. The tracking id is generated fresh for
        // each call rather than supplied by the caller.
        String result = null;
        try {
            String url = context.getString(R.string.url_ecuinfo);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_authInfo), authToken));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_trackingId), Helper.generateId()));
            // Connectivity is checked only after the form list is built. When offline nothing is
            // posted and the sentinel is returned.
            if (Helper.isNetworkConnected(context)) {
                String str = HttpPoster.postForm(url, list, 5000);
                // parseAndStoreStatus copies every recognised tag in the response into the
                // PrimaryInfoStore singleton. A malformed response surfaces as an unchecked
                // exception from the parser.
                XmlResponseParser.parseAndStoreStatus(context, str);
            } else {
                result = "ZZZZ-99999";
            }
        } catch (Exception e) {
            // The exception propagates to the caller unchanged, so network and parse failures are
            // handled outside this class. The offline code is returned only when no post was
            // attempted.
            throw e;
        }
        return result;
    }

    /**
     * Reports a failure identified by errorId, together with the phone id and the app version
     * name. errorMessage is optional: when it is null its field is left out of the form entirely
     * rather than sent empty. The response goes to parseAndStoreStatus, and the method returns
     * null when online and "ZZZZ-99999" when offline.
     */
    public static synchronized String reportSafetyNetError(Context context, String phoneId, int errorId, String errorMessage) {
        String result = null;
        try {
            String url = context.getString(R.string.url_safetynetError);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_phoneId), phoneId));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_deviceVersion), SecureLocationUtil.getVersionName(context)));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_errorCode), Integer.toString(errorId)));
            if(null != errorMessage){
                list.add(new BasicNameValuePair(context.
                    getString(R.string.post_errorMessage), errorMessage));
            }
            if (Helper.isNetworkConnected(context)) {
                String str = HttpPoster.postForm(url, list, 5000);
                XmlResponseParser.parseAndStoreStatus(context, str);
            } else {
                result = "ZZZZ-99999";
            }
        } catch (Exception e) {
            // ignored
        }
        // The catch block above swallows every exception, so a failed post or parse also reaches
        // this line with result still null, the same value a completed report returns.
        return result;
    }

    /**
     * @param context
     * @param authToken
     * @param trackingId
     * @return error code (null if successful)
     */
    public static synchronized String requestResUpdate(Context context, String authToken, String trackingId) {
        // The caller supplies the tracking id here, whereas requestEcuInfo, login, requestCarInfo
        // and logout generate one with Helper.generateId. The return value comes straight from
        // parseResult: null for a success result tag, otherwise the text of the first code tag, or
        // an empty string when the response has neither.
        String result = null;
        try {
            String url = context.getString(R.string.url_resupdate);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_authInfo), authToken));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_trackingId), trackingId));
            if (Helper.isNetworkConnected(context)) {
                String str = HttpPoster.postForm(url, list, 5000);
                result = XmlResponseParser.parseResult(str);
            } else {
                //Cannot connect to the network
                result = "ZZZZ-99999";
            }
        } catch (Exception e) {
            throw e;
        }
        return result;
    }

    /**
     * @param context
     * @param pin
     * @param authToken
     * @param latitude
     * @param longitude
     * @param seatSetting
     * @param searchDistance
     * @param trackingId
     * @return error code (null if successful)
     */
    public static synchronized String startEngine(Context context, String pin,
                                                  String authToken, double latitude, double longitude,
                                                  String seatSetting, int searchDistance, String trackingId) {
        // Latitude and longitude pass through SecureLocationUtil.toScaledInt, and the resulting
        // ints are sent as decimal text alongside the seat setting and searchDistance.
        // startEngineRemote posts to the same endpoint with fixed coordinates, a fixed distance
        // and an extra flag field.
        String result = null;
        try {
            String url = context.getString(R.string.url_enginestart);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair(
                    context.getString(R.string.post_authInfo), authToken));
            list.add(new BasicNameValuePair(
                    context.getString(R.string.post_pin), pin));
            int latitudeSI = SecureLocationUtil.toScaledInt(latitude);
            list.add(new BasicNameValuePair(
                    context.getString(R.string.post_lat),
                    String.valueOf(latitudeSI)));
            int longitudeSI = SecureLocationUtil.toScaledInt(longitude);
            list.add(new BasicNameValuePair(
                    context.getString(R.string.post_lon),
                    String.valueOf(longitudeSI)));
            list.add(new BasicNameValuePair(
                    context.getString(R.string.post_acsetting),
                    seatSetting));
            list.add(new BasicNameValuePair(
                    context.getString(R.string.post_distCheck),
                    String.valueOf(searchDistance)));
            list.add(new BasicNameValuePair(
                    context.getString(R.string.post_trackingId),
                    trackingId));

            if (Helper.isNetworkConnected(context)) {
                String str = HttpPoster.postForm(url, list, 5000);
                result = XmlResponseParser.parseResult(str);
            } else {
                //Cannot connect to the network
                result = "ZZZZ-99999";
            }
        } catch (Exception e) {
            throw e;
        }
        return result;
    }

    /**
     * @param context
     * @param userId
     * @param password
     * @param phoneId
     * @return error code (null if successful)
     */
    public static synchronized String login(Context context, String userId,
                                            String password, String phoneId) {
        String result = null;
        try {
            String url = context.getString(R.string.url_loginfirst);
            SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
            // The phone-id-update value is read from the app's private preferences and defaults to
            // "0" when the key has never been written. This method only reads it and never changes
            // it.
            String phoneIdUpdate = pref.getString(context.getString(R.string.prefs_phidup), "0");
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_id), userId));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_password), password));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_phoneId), phoneId));
            // The device type field is always sent as the fixed value "3", next to the app version
            // name from SecureLocationUtil.
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_deviceType), "3"));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_deviceVersion), SecureLocationUtil.getVersionName(context)));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_phoneIdUpdate),
                    phoneIdUpdate));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_trackingId), Helper.generateId()));
            if (Helper.isNetworkConnected(context)) {
                String str = HttpPoster.postForm(url, list, 5000);
                result = XmlResponseParser.parseResult(str);
                // Status fields are stored only when parseResult returned null, meaning the
                // response carried a success result. If it returns an error code, or "" because
                // neither tag was present, the store is left as it was, so a failed login does not
                // overwrite previously stored status.
                if (result == null) {
                    XmlResponseParser.parseAndStoreStatus(context, str);
                }
            } else {
                //Cannot connect to the network
                result = "ZZZZ-99999";
            }
        } catch (Exception e) {
            throw e;
        }
        return result;
    }

    /**
     * 遠隔始動の実行
     * @param context
     * @param pin
     * @param authToken
     * @param seatSetting
     * @param trackingId
     * @return error code (null if successful)
     */
    public static synchronized String startEngineRemote(Context context, String pin,
            String authToken, String seatSetting, String trackingId) {
        // Uses the same engine-start URL and field names as startEngine, but fixes both
        // coordinates at 0.0 and the distance check at 1. It also adds the post_flg field with
        // "1". The seat setting, pin and tracking id still come from the caller.
        String result = null;
        try {
            String url = context.getString(R.string.url_enginestart);
            double latitude = 0.0;
            double longitude = 0.0;
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair(
                    context.getString(R.string.post_authInfo), authToken));
            list.add(new BasicNameValuePair(
                    context.getString(R.string.post_pin), pin));
            // The fixed 0.0 coordinates still go through toScaledInt, so the sent values are
            // whatever that method yields for 0.0.
            int latitudeSI = SecureLocationUtil.toScaledInt(latitude);
            list.add(new BasicNameValuePair(
                    context.getString(R.string.post_lat),
                    String.valueOf(latitudeSI)));
            int longitudeSI = SecureLocationUtil.toScaledInt(longitude);
            list.add(new BasicNameValuePair(
                    context.getString(R.string.post_lon),
                    String.valueOf(longitudeSI)));
            list.add(new BasicNameValuePair(
                    context.getString(R.string.post_acsetting),
                    seatSetting));
            int searchDistance = 1;
            list.add(new BasicNameValuePair(
                    context.getString(R.string.post_distCheck),
                    String.valueOf(searchDistance)));
            String validIvDevice = "1";
            list.add(new BasicNameValuePair(
                    context.getString(R.string.post_flg),
                    validIvDevice));
            list.add(new BasicNameValuePair(
                    context.getString(R.string.post_trackingId),
                    trackingId));

            if (Helper.isNetworkConnected(context)) {
                String str = HttpPoster.postForm(url, list, 5000);
                result = XmlResponseParser.parseResult(str);
            } else {
                //Cannot connect to the network
                result = "ZZZZ-99999";
            }
        } catch (Exception e) {
            throw e;
        }
        return result;
    }

    /**
     * @param context
     * @param authToken
     * @return error code (null if successful)
     */
    public static synchronized String requestCarInfo(Context context,
                                                     String authToken) {
        // Handles success the same way as login: the result code is parsed first, and the status
        // store is updated from the same response text only when that code is null.
        String result = null;
        try {
            String url = context.getString(R.string.url_carinfo);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_authInfo), authToken));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_trackingId),
                    Helper.generateId()));
            // This request passes 6000 to postForm, whereas every other request in this class
            // passes 5000.
            int timeout = 6000;
            if (Helper.isNetworkConnected(context)) {
                String str = HttpPoster.postForm(url, list, timeout);
                result = XmlResponseParser.parseResult(str);
                if (result == null) {
                    XmlResponseParser.parseAndStoreStatus(context, str);
                }
            } else {
                //Cannot connect to the network
                result = "ZZZZ-99999";
            }
        } catch (Exception e) {
            throw e;
        }
        return result;
    }


    /**
     * @param context
     * @param authToken
     * @param trackingId
     * @return error code (null if successful)
     */
    public static synchronized String stopEngine(Context context,
                                                 String authToken, String trackingId) {
        // Sends only the auth token and the caller's tracking id; unlike startEngine and
        // unlockDoors, no pin is posted.
        String result = null;
        try {
            String url = context.getString(R.string.url_enginestop);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_authInfo), authToken));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_trackingId), trackingId));

            if (Helper.isNetworkConnected(context)) {
                String str = HttpPoster.postForm(url, list, 5000);
                result = XmlResponseParser.parseResult(str);
            } else {
                // Cannot connect to the network
                result = "ZZZZ-99999";
            }
        } catch (Exception e) {
            throw e;
        }
        return result;
    }

    /**
     * @param context
     * @param pin
     * @param authToken
     * @param trackingId
     * @return error code (null if successful)
     */
    public static synchronized String unlockDoors(Context context, String pin,
                                                  String authToken, String trackingId) {
        // Posts the auth token, pin and tracking id to the unlock URL. unlockDoorsWithFlag posts
        // the same fields to the same URL, plus the flag field.
        String result = null;
        try {
            String url = context.getString(R.string.url_unlock);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_authInfo), authToken));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_pin), pin));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_trackingId), trackingId));

            if (Helper.isNetworkConnected(context)) {
                String str = HttpPoster.postForm(url, list, 5000);
                result = XmlResponseParser.parseResult(str);
            } else {
                // Cannot connect to the network
                result = "ZZZZ-99999";
            }
        } catch (Exception e) {
            throw e;
        }
        return result;
    }

    /**
     * @param context
     * @param authToken
     * @return error code (null if successful)
     */
    public static synchronized String logout(Context context, String authToken) {
        // Starts from an empty string instead of null, and the offline branch keeps it empty
        // rather than returning "ZZZZ-99999". A caller therefore sees "" both when offline and
        // when an online response has neither a result nor a code tag; null still means a success
        // result.
        String result = "";
        try {
            String url = context.getString(R.string.url_logout);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_authInfo), authToken));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_trackingId), Helper.generateId()));
            if (Helper.isNetworkConnected(context)) {
                String str = HttpPoster.postForm(url, list, 5000);
                result = XmlResponseParser.parseResult(str);
            } else {
                result = "";
            }
        } catch (Exception e) {
            throw e;
        }
        return result;
    }

    /**
     * Unlike unlockDoors, locking sends no pin: only the auth token and the caller's tracking id
     * are posted. The result is null on success, an error code otherwise, or "ZZZZ-99999" when
     * offline.
     */
    public static synchronized String lockDoors(Context context, String authToken, String trackingId) {
        String result = null;
        try {
            String url = context.getString(R.string.url_lock);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_authInfo), authToken));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_trackingId), trackingId));

            if (Helper.isNetworkConnected(context)) {
                String str = HttpPoster.postForm(url, list, 5000);
                result = XmlResponseParser.parseResult(str);
            } else {
                // Cannot connect to the network
                result = "ZZZZ-99999";
            }
        } catch (Exception e) {
            throw e;
        }
        return result;
    }

    /**
     * @param context
     * @param pin
     * @param authToken
     * @param trackingId
     * @return error code (null if successful)
     */
    public static synchronized String unlockDoorsWithFlag(Context context,
            String pin, String authToken, String trackingId) {
        // Identical to unlockDoors except for the extra post_flg field, fixed at "1" and appended
        // after the tracking id. The response is read the same way through parseResult.
        String result = null;
        try {
            String url = context.getString(R.string.url_unlock);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_authInfo), authToken));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_pin), pin));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_trackingId), trackingId));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_flg), "1"));

            if (Helper.isNetworkConnected(context)) {
                String str = HttpPoster.postForm(url, list, 5000);
                result = XmlResponseParser.parseResult(str);
            } else {
                // Cannot connect to the network
                result = "ZZZZ-99999";
            }
        } catch (Exception e) {
            throw e;
        }
        return result;
    }


    /**
     * @param context
     * @param authToken
     * @param trackingId
     * @return error code or event state (null if not connected)
     */
    public static synchronized String sendCommand(Context context,
                                                  String authToken, String trackingId) {
        // The result comes from parseResult when that is non-null, and otherwise from
        // parseEventState. parseResult returns "" rather than null when the response has neither a
        // result nor a code tag, so in that case "" is returned and parseEventState is never
        // consulted. Offline yields null, the same value parseEventState gives when it finds
        // neither of its tags.
        String eventState = null;
        try {
            String url = context.getString(R.string.url_command);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_authInfo), authToken));
            list.add(new BasicNameValuePair(context.
                    getString(R.string.post_trackingId), trackingId));

            int timeout = 5000;
            if (Helper.isNetworkConnected(context)) {
                String str = HttpPoster.postForm(url, list, timeout);
                String result = XmlResponseParser.parseResult(str);
                if (result != null) {
                    eventState = result;
                } else {
                    // "CMR-0003" can only arrive through an eventErrorCode tag, because
                    // parseEventState returns eventState text only when it parses to 0, 1 or 9999.
                    // On a match, factorialCode is overwritten with the first factorialCode tag's
                    // text: "" for an empty tag, or null when the tag is absent. Any other outcome
                    // leaves the field's previous value in place.
                    eventState = XmlResponseParser.parseEventState(str);

                    //factor処理
                    if ("CMR-0003".equals(eventState)) {
                        // factorialCode 読み出し
                        factorialCode = XmlResponseParser.parseFactorialCode(str);
                    }
                }
            } else {
                //Cannot connect to the network
                eventState = null;
            }
        } catch (Exception e) {
            throw e;
        }
        return eventState;
    }
}
