/*
 * Parses an XML-RPC methodCall into a Call holding the method name and decoded parameters, and
 * builds methodResponse text for a result or a fault struct by recursively writing each value with
 * its type tag.
 */
package stubs.server;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in server part (not part of the app): reads XML-RPC calls (String, Integer, byte[] as
 * base64, List as array) and writes answers (those, Boolean, Date as dateTime.iso8601 in UTC, Map
 * as struct).
 */
public class XmlRpc {
    /** A parsed call. */
    public static class Call {
        public String method;
        public List<Object> params = new ArrayList<>();
    }

    /** Thrown by a handler to answer with an XML-RPC fault. */
    public static class Fault extends RuntimeException {
        public final int code;

        public Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static Call parse(InputStream in) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        Element root = doc.getDocumentElement();
        Call call = new Call();
        call.method = child(root, "methodName").getTextContent().trim();
        Element params = child(root, "params");
        if (params != null) {
            for (Element param : children(params)) {
                call.params.add(value(child(param, "value")));
            }
        }
        return call;
    }

    private static Object value(Element value) {
        List<Element> typed = children(value);
        if (typed.isEmpty()) return value.getTextContent();
        Element t = typed.get(0);
        String text = t.getTextContent().trim();
        switch (t.getTagName()) {
            case "int":
            case "i4":
                return Integer.valueOf(text);
            case "base64":
                return Base64.getMimeDecoder().decode(text);
            case "array": {
                List<Object> list = new ArrayList<>();
                for (Element v : children(child(t, "data"))) {
                    list.add(value(v));
                }
                return list;
            }
            // Unlike the XML-RPC standard, boolean, double, dateTime.iso8601 and struct values are
            // not converted here: they come back as their raw text as a String.
            default:
                return t.getTextContent();
        }
    }

    private static Element child(Element e, String name) {
        for (Element c : children(e)) {
            if (c.getTagName().equals(name)) return c;
        }
        return null;
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }

    public static String response(Object result) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param>");
        write(sb, result);
        return sb.append("</param></params></methodResponse>").toString();
    }

    public static String fault(int code, String message) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("faultCode", code);
        f.put("faultString", message);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><fault>");
        write(sb, f);
        return sb.append("</fault></methodResponse>").toString();
    }

    private static void write(StringBuilder sb, Object v) {
        sb.append("<value>");
        if (v instanceof Integer) {
            sb.append("<int>").append(v).append("</int>");
        } else if (v instanceof Boolean) {
            sb.append("<boolean>").append((Boolean) v ? 1 : 0).append("</boolean>");
        } else if (v instanceof Date) {
            sb.append("<dateTime.iso8601>").append(dateFormat().format((Date) v)).append("</dateTime.iso8601>");
        } else if (v instanceof byte[]) {
            sb.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) v)).append("</base64>");
        } else if (v instanceof List) {
            sb.append("<array><data>");
            for (Object o : (List<?>) v) {
                write(sb, o);
            }
            sb.append("</data></array>");
        } else if (v instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (e.getValue() == null) continue;
                sb.append("<member><name>").append(escape(String.valueOf(e.getKey()))).append("</name>");
                write(sb, e.getValue());
                sb.append("</member>");
            }
            sb.append("</struct>");
        } else {
            // XML-RPC has no standard type for null, so null is written as an empty string here,
            // while null struct members are dropped entirely.
            sb.append("<string>").append(escape(v == null ? "" : v.toString())).append("</string>");
        }
        sb.append("</value>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
