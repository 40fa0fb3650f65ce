/*
 * Serializes a method call into an XML-RPC body and POSTs it to the module's URL. It keeps the
 * first cookie pair from Set-Cookie on the module for later calls, then parses the answer back
 * into plain Java objects. request and writeValue build the body; response, readValue and
 * readTyped walk the pull parser recursively. Each reader leaves the parser on the end tag of what
 * it consumed, which is what lets the callers continue correctly. A non-200 status, a fault answer
 * or malformed XML all surface as IOException.
 */
package app.service;

import android.util.Base64;
import android.util.Xml;

import app.data.forum.ForumModule;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A small XML-RPC client over HttpURLConnection. Sends String, Integer, byte[] (base64) and List
 * (array); reads those, Boolean, Date (dateTime.iso8601, UTC) and Map (struct).
 */
public class XmlRpcClient {
    private static SimpleDateFormat dateFormat() {
        // A new instance on every call, since SimpleDateFormat keeps mutable state and is not
        // thread-safe. The parse uses UTC regardless of the device zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** Calls the method on the forum's server, sending and keeping the forum's session cookie. */
    static Object call(ForumModule forum, String method, Object... params) throws IOException {
        byte[] body = request(method, params);
        // Opened with the module's URL; a null URL throws MalformedURLException here.
        HttpURLConnection conn = (HttpURLConnection) new URL(forum.url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            if (forum.cookie != null) {
                conn.setRequestProperty("Cookie", forum.cookie);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // Checked before the cookie and body are read, so an error status never replaces the
            // stored session cookie.
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + forum.url);
            }
            String setCookie = conn.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                // Keeps only the name=value part before the first ';'. For example, "sid=abc;
                // Path=/" stores "sid=abc".
                forum.cookie = setCookie.split(";", 2)[0];
            }
            try (InputStream in = conn.getInputStream()) {
                return response(in);
            }
        } finally {
            // Runs on success, error status and parse failure alike.
            conn.disconnect();
        }
    }

    private static byte[] request(String method, Object... params) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer s = Xml.newSerializer();
        s.setOutput(out, "UTF-8");
        s.startDocument("UTF-8", null);
        s.startTag(null, "methodCall");
        s.startTag(null, "methodName").text(method).endTag(null, "methodName");
        s.startTag(null, "params");
        // XML-RPC parameters are positional, so params must be given in the order the server
        // method expects.
        for (Object p : params) {
            s.startTag(null, "param");
            writeValue(s, p);
            s.endTag(null, "param");
        }
        s.endTag(null, "params");
        s.endTag(null, "methodCall");
        s.endDocument();
        return out.toByteArray();
    }

    private static void writeValue(XmlSerializer s, Object v) throws IOException {
        s.startTag(null, "value");
        // Only Integer becomes int; Long, Boolean and other types fall through to the string
        // branch via toString, and null is sent as an empty string.
        if (v instanceof Integer) {
            s.startTag(null, "int").text(v.toString()).endTag(null, "int");
        } else if (v instanceof byte[]) {
            // NO_WRAP keeps the encoded text on one line without line breaks.
            s.startTag(null, "base64").text(Base64.encodeToString((byte[]) v, Base64.NO_WRAP)).endTag(null, "base64");
        } else if (v instanceof List) {
            s.startTag(null, "array").startTag(null, "data");
            for (Object item : (List<?>) v) {
                writeValue(s, item);
            }
            s.endTag(null, "data").endTag(null, "array");
        } else {
            s.startTag(null, "string").text(v == null ? "" : v.toString()).endTag(null, "string");
        }
        s.endTag(null, "value");
    }

    private static Object response(InputStream in) throws IOException {
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, "UTF-8");
            // nextTag skips whitespace but throws if it meets other text, which is caught below as
            // a bad answer.
            p.nextTag(); // methodResponse
            p.nextTag(); // params or fault
            if ("fault".equals(p.getName())) {
                // Moves onto the fault's value tag; its struct's faultString becomes the
                // IOException message.
                p.nextTag();
                Map<?, ?> f = (Map<?, ?>) readValue(p);
                throw new IOException(String.valueOf(f.get("faultString")));
            }
            p.nextTag(); // param
            p.nextTag(); // value
            return readValue(p);
        } catch (XmlPullParserException e) {
            throw new IOException("Bad XML-RPC answer", e);
        }
    }

    /** Reads from a value start tag to its end tag. */
    private static Object readValue(XmlPullParser p) throws XmlPullParserException, IOException {
        // Text is collected for a value with no type child, which XML-RPC treats as a string. For
        // example, a value holding only "abc" returns "abc", while one wrapping an int tag holding
        // 5 returns Integer 5.
        StringBuilder text = new StringBuilder();
        Object typed = null;
        boolean isTyped = false;
        while (true) {
            int ev = p.next();
            if (ev == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (ev == XmlPullParser.START_TAG) {
                isTyped = true;
                typed = readTyped(p);
            } else if (ev == XmlPullParser.END_TAG) {
                // This end tag is the value's own, because readTyped consumes the end tag of the
                // type it read.
                return isTyped ? typed : text.toString();
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                throw new IOException("Truncated XML-RPC value");
            }
        }
    }

    private static Object readTyped(XmlPullParser p) throws XmlPullParserException, IOException {
        String name = p.getName();
        switch (name) {
            case "struct": {
                HashMap<String, Object> map = new HashMap<>();
                // Stops when nextTag reaches the struct's end tag. A member without a name tag is
                // stored under a null key.
                while (p.nextTag() == XmlPullParser.START_TAG) { // member
                    String key = null;
                    Object value = null;
                    while (p.nextTag() == XmlPullParser.START_TAG) {
                        if ("name".equals(p.getName())) key = p.nextText();
                        else value = readValue(p);
                    }
                    map.put(key, value);
                }
                return map;
            }
            case "array": {
                List<Object> list = new ArrayList<>();
                // Skips the data tag; the loop ends on the data end tag, and the next nextTag
                // moves to the array end tag.
                p.nextTag(); // data
                while (p.nextTag() == XmlPullParser.START_TAG) list.add(readValue(p));
                p.nextTag(); // end of array
                return list;
            }
            case "int":
            case "i4":
                return Integer.valueOf(p.nextText().trim());
            case "boolean":
                // Only "1" is true; any other text gives false.
                return "1".equals(p.nextText().trim());
            case "base64":
                return Base64.decode(p.nextText().trim(), Base64.DEFAULT);
            case "dateTime.iso8601":
                try {
                    return dateFormat().parse(p.nextText().trim());
                } catch (ParseException e) {
                    throw new IOException("Bad date", e);
                }
            default:
                // string and unknown type names return the raw text, untrimmed.
                return p.nextText();
        }
    }
}
