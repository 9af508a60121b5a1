/*
 * Reads backend XML response text with Android's pull parser, each method creating its own parser
 * over a StringReader and walking events until it finds the tags it needs. parseResult and
 * parseEventState return a code string, and parseFactorialCode extracts a single value.
 * parseAndStoreStatus copies recognised status tags into the PrimaryInfoStore singleton. Checked
 * exceptions from the parser are rethrown unchecked through sneakyThrow, so callers need no throws
 * clause.
 */
package com.melnerio.resplus.api;

import android.content.Context;
import android.util.Xml;

import com.melnerio.resplus.R;
import com.melnerio.resplus.util.PrimaryInfoStore;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlResponseParser {

    /* エラーコード */
    protected static String parseResult(String response) {
        // Scans tags in document order. A result tag whose text is "success" ends the scan with
        // null; any other result text is ignored and scanning continues. The first code tag with
        // text returns that text, and if neither happens the initial empty string is returned, so
        // <r><result>failure</result></r> yields "".
        String result = "";

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(response));
        } catch (XmlPullParserException e) {
            throw sneakyThrow(e);
        }
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String n = parser.getName();
                    if (n.equals("result")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            if (parser.getText().equals("success"))
                                return null;
                        }
                    } else if (n.equals("code")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            result = parser.getText();
                            return result;
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        return result;
    }

    /* パラメータ */
    protected static boolean parseAndStoreStatus(Context context, String response) {
        // The tag names to collect come from getKeys after init(context). Values gather in a local
        // map that is handed to updateValues only after the whole document has been read, so a
        // parse error part way through never reaches updateValues. Only tags present in the
        // response are put in the map.
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(response));
        } catch (XmlPullParserException e) {
            throw sneakyThrow(e);
        }

        try {
            PrimaryInfoStore pis = PrimaryInfoStore.getInstance();
            pis.init(context);

            HashMap<String, String> map = new HashMap<String, String>();

            // Becomes true once a non-empty updateTime value has been read, and stays true for the
            // rest of the document.
            boolean isUpdateTimeValid = false;

            int eventType = parser.getEventType();
            // 各タグから取得されるテキストチェック読み飛ばし用
            int attrNextEventType = 0;

            ArrayList<String> vehicleInfoTagList = pis.getKeys();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String n = parser.getName();
                    if (vehicleInfoTagList.indexOf(n) >= 0) {
                        attrNextEventType = parser.next();
                        if (attrNextEventType == XmlPullParser.TEXT) {
                            String text = parser.getText();
                            map.put(n, text);
                            if (n.equals(context.getString(R.string.key_updateTime))
                                    && text.length() != 0) {
                                isUpdateTimeValid = true;
                            }
                        } else {
                            // An empty element such as <latitude/> produces END_TAG instead of
                            // TEXT. For the two coordinate and two temperature keys it is recorded
                            // as "", so updateValues receives a blank for them. This happens only
                            // if a non-empty updateTime tag appeared earlier in the document; any
                            // other empty tag is skipped.
                            if (isUpdateTimeValid && attrNextEventType == XmlPullParser.END_TAG) {
                                //テキストが取得できないタグには空文字で登録
                                if (n.equals(context.getString(R.string.key_latitude)) ||
                                        n.equals(context.getString(R.string.key_longitude)) ||
                                        n.equals(context.getString(R.string.key_temp_f)) ||
                                        n.equals(context.getString(R.string.key_temp_c))) {
                                    map.put(n, "");
                                }
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
            pis.updateValues(map);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        // Returns true whenever it completes; a failure leaves through the rethrown exception
        // rather than through a false result.
        return true;
    }

    /**
     * analyses response of engine status
     *
     * @return value of the eventState or eventErrorCode tag, or null if none is found
     */
    protected static String parseEventState(String response) {
        // eventState text is returned only when it parses to 0, 1 or 9999. Other numbers are
        // skipped and scanning continues, while non-numeric text throws NumberFormatException,
        // which is rethrown. The first eventErrorCode tag with text is returned as is, so
        // <eventState>2</eventState><eventErrorCode>E1</eventErrorCode> gives "E1".
        String result = null;

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(response));
        } catch (XmlPullParserException e) {
            throw sneakyThrow(e);
        }
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String n = parser.getName();
                    if (n.equals("eventState")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            String text = parser.getText();
                            int ret = Integer.parseInt(text);
                            if (ret == 0 || ret == 1) {
                                return text;
                            } else if (ret == 9999) {
                                return text;
                            }
                        }
                    } else if (n.equals("eventErrorCode")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            result = parser.getText();
                            return result;
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }

        return null;
    }

    // factorialCode取得
    protected static String parseFactorialCode(String response) {
        // The first factorialCode tag with text wins. An empty factorialCode tag sets the fallback
        // to "" and scanning continues, so null is returned only when no such tag exists at all.
        String factor = null;

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(response));
        } catch (XmlPullParserException e) {
            throw sneakyThrow(e);
        }
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String n = parser.getName();
                    if (n.equals("factorialCode")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            return factor = parser.getText();
                        } else {
                            factor = "";
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }

        return factor;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown as it
        // is. Callers write throw sneakyThrow(e) so the compiler treats that path as ending, and
        // the declared RuntimeException result is never actually produced.
        throw (T) thrown;
    }
	
}
