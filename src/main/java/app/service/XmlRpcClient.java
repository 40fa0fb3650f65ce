package app.service;

import android.util.Base64;
import android.util.Xml;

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
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A small XML-RPC client over HttpURLConnection. Values: String, Integer, Boolean, Double, Date
 * (dateTime.iso8601, UTC), byte[] (base64), List or Object[] (array), Map (struct).
 */
public class XmlRpcClient {
    /** An XML-RPC fault answer. */
    public static class Fault extends IOException {
        public final int code;

        public Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The session cookie shared by the calls of one forum. */
    public interface CookieJar {
        String getCookie();

        void setCookie(String cookie);
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static Object call(String url, CookieJar jar, String method, Object... params) throws IOException {
        byte[] body = request(method, params);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            if (jar != null && jar.getCookie() != null) {
                conn.setRequestProperty("Cookie", jar.getCookie());
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
            }
            String setCookie = conn.getHeaderField("Set-Cookie");
            if (jar != null && setCookie != null) {
                jar.setCookie(setCookie.split(";", 2)[0]);
            }
            try (InputStream in = conn.getInputStream()) {
                return response(in);
            }
        } finally {
            conn.disconnect();
        }
    }

    static byte[] request(String method, Object... params) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer s = Xml.newSerializer();
        s.setOutput(out, "UTF-8");
        s.startDocument("UTF-8", null);
        s.startTag(null, "methodCall");
        s.startTag(null, "methodName").text(method).endTag(null, "methodName");
        s.startTag(null, "params");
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
        if (v instanceof Integer || v instanceof Long || v instanceof Short) {
            s.startTag(null, "int").text(v.toString()).endTag(null, "int");
        } else if (v instanceof Boolean) {
            s.startTag(null, "boolean").text((Boolean) v ? "1" : "0").endTag(null, "boolean");
        } else if (v instanceof Number) {
            s.startTag(null, "double").text(v.toString()).endTag(null, "double");
        } else if (v instanceof Date) {
            s.startTag(null, "dateTime.iso8601").text(dateFormat().format((Date) v)).endTag(null, "dateTime.iso8601");
        } else if (v instanceof byte[]) {
            s.startTag(null, "base64").text(Base64.encodeToString((byte[]) v, Base64.NO_WRAP)).endTag(null, "base64");
        } else if (v instanceof Object[] || v instanceof List) {
            Iterable<?> items = v instanceof List ? (List<?>) v : java.util.Arrays.asList((Object[]) v);
            s.startTag(null, "array").startTag(null, "data");
            for (Object item : items) writeValue(s, item);
            s.endTag(null, "data").endTag(null, "array");
        } else if (v instanceof Map) {
            s.startTag(null, "struct");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                s.startTag(null, "member");
                s.startTag(null, "name").text(String.valueOf(e.getKey())).endTag(null, "name");
                writeValue(s, e.getValue());
                s.endTag(null, "member");
            }
            s.endTag(null, "struct");
        } else {
            s.startTag(null, "string").text(v == null ? "" : v.toString()).endTag(null, "string");
        }
        s.endTag(null, "value");
    }

    static Object response(InputStream in) throws IOException {
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, "UTF-8");
            p.nextTag(); // methodResponse
            p.nextTag(); // params or fault
            if ("fault".equals(p.getName())) {
                p.nextTag();
                Map<?, ?> f = (Map<?, ?>) readValue(p);
                Object code = f.get("faultCode");
                throw new Fault(code instanceof Integer ? (Integer) code : 0, String.valueOf(f.get("faultString")));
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
                p.nextTag(); // data
                while (p.nextTag() == XmlPullParser.START_TAG) list.add(readValue(p));
                p.nextTag(); // end of array
                return list;
            }
            case "int":
            case "i4":
                return Integer.valueOf(p.nextText().trim());
            case "boolean":
                return "1".equals(p.nextText().trim());
            case "double":
                return Double.valueOf(p.nextText().trim());
            case "base64":
                return Base64.decode(p.nextText().trim(), Base64.DEFAULT);
            case "dateTime.iso8601":
                try {
                    return dateFormat().parse(p.nextText().trim());
                } catch (ParseException e) {
                    throw new IOException("Bad date", e);
                }
            default:
                return p.nextText();
        }
    }
}
