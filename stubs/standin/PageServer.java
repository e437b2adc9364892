// Stand-in for the program's page server: fetches pages from this machine only and
// answers them in the compact binary stream that ProtocolReader reads (version 20).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PageServer {
    /** Keep-alive pings (GET /?ka=1) received by all servers in this JVM. */
    public static final AtomicInteger keepAlivePings = new AtomicInteger();

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final HttpServer http;
    private final ExecutorService pool;

    private PageServer(HttpServer http, ExecutorService pool) { this.http = http; this.pool = pool; }

    public static PageServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.createContext("/", PageServer::handle);
        http.start();
        return new PageServer(http, pool);
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        PageServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("page server on 127.0.0.1:" + s.port());
    }

    // ── requests ──────────────────────────────────────────────────
    private static void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        try {
            Map<String, String> q = new HashMap<String, String>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String part : raw.split("&")) {
                    int eq = part.indexOf('=');
                    String k = eq < 0 ? part : part.substring(0, eq);
                    q.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                }
            }
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            byte[] body = readAll(ex.getRequestBody(), 1 << 20);
            if ("1".equals(q.get("ka"))) {
                keepAlivePings.incrementAndGet();
                System.out.println(method + " keep-alive key=" + q.get("k"));
                answer = new Page().finish("");
            } else {
                String address = q.get("u");
                System.out.println(method + " " + address + " key=" + q.get("k"));
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                answer = page(address == null ? "" : address.trim(), method,
                        "POST".equals(method) ? body : null,
                        type == null ? "application/x-www-form-urlencoded" : type);
            }
        } catch (Throwable t) {
            answer = errorPage("", "Page server failure: " + t);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, answer.length);
        OutputStream out = ex.getResponseBody();
        out.write(answer);
        out.close();
    }

    static byte[] page(String address, String method, byte[] body, String bodyType) throws IOException {
        if (address.length() == 0) return errorPage(address, "No address was asked for.");
        if (!address.contains("://")) address = "http://" + address;
        Resp r;
        try {
            r = fetch(address, method, body, bodyType, 4 << 20);
        } catch (Refused e) {
            return errorPage(address, e.getMessage());
        } catch (IOException e) {
            String why = e.getClass() == IOException.class ? e.getMessage() : e.getClass().getSimpleName() + ": " + e.getMessage();
            return errorPage(address, "Could not load " + address + ": " + why);
        }
        Page p = new Page();
        p.rec('A');
        p.utf(r.url);
        String ct = r.type == null ? "" : r.type.toLowerCase(Locale.ROOT);
        if (ct.startsWith("image/")) {
            if (!p.image(r.body, "", null, null)) p.addText(p.text, "Image could not be shown.");
            return p.finish(r.url);
        }
        if (ct.startsWith("text/") && !ct.contains("html")) {
            String[] lines = new String(r.body, charset(ct, null)).split("\r\n|\r|\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) p.br();
                p.text.append(lines[i].replaceAll("\\s+", " "));
            }
            return p.finish(r.url);
        }
        if (ct.length() > 0 && !ct.contains("html") && !ct.contains("xml"))
            return errorPage(r.url, "Cannot show content of type " + r.type + ".");
        String html = new String(r.body, charset(ct, r.body));
        if (html.startsWith("\uFEFF")) html = html.substring(1);
        p.base = r.url;
        p.parse(html);
        return p.finish(p.title == null || p.title.length() == 0 ? r.url : p.title);
    }

    static byte[] errorPage(String address, String text) throws IOException {
        Page p = new Page();
        p.rec('A');
        p.utf(address);
        p.addText(p.text, text);
        return p.finish("Error");
    }

    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern META = Pattern.compile("<meta[^>]*?" + CHARSET.pattern(), Pattern.CASE_INSENSITIVE);

    /** Charset from the Content-Type, else from a meta tag in the first 4 KB of html (when given), else UTF-8. */
    static Charset charset(String contentType, byte[] html) {
        Matcher m = CHARSET.matcher(contentType);
        String name = m.find() ? m.group(1) : null;
        if (name == null && html != null) {
            m = META.matcher(new String(html, 0, Math.min(html.length, 4096), Charset.forName("ISO-8859-1")));
            if (m.find()) name = m.group(1);
        }
        try {
            return name == null ? UTF8 : Charset.forName(name);
        } catch (RuntimeException e) {
            return UTF8;
        }
    }

    // ── fetching ──────────────────────────────────────────────────
    static final class Resp { String url, type; byte[] body; }

    static final class Refused extends IOException {
        private static final long serialVersionUID = 1L;
        Refused(String address) { super("The address " + address + " is not served here (only 127.0.0.1 and localhost)."); }
    }

    static Resp fetch(String address, String method, byte[] body, String bodyType, int max) throws IOException {
        String url = address;
        for (int hop = 0; ; hop++) {
            URL u = new URL(url);
            String host = u.getHost().toLowerCase(Locale.ROOT);
            boolean web = u.getProtocol().equals("http") || u.getProtocol().equals("https");
            if (!web || !(host.equals("127.0.0.1") || host.equals("localhost"))) throw new Refused(url);
            HttpURLConnection c = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", bodyType);
                OutputStream o = c.getOutputStream();
                o.write(body);
                o.close();
            }
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                c.disconnect();
                if (hop >= 5) throw new IOException("too many redirects");
                url = new URL(u, location.trim()).toString();
                if (code != 307 && code != 308) { method = "GET"; body = null; }
                continue;
            }
            if (code >= 400) {
                c.disconnect();
                throw new IOException("HTTP " + code + " " + c.getResponseMessage());
            }
            Resp r = new Resp();
            r.url = url;
            r.type = c.getContentType();
            InputStream in = c.getInputStream();
            try {
                r.body = readAll(in, max);
            } finally {
                in.close();
            }
            return r;
        }
    }

    /** Reads at most max bytes, or max + 1 when there is more (so callers can tell). */
    static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while (b.size() <= max && (n = in.read(buf, 0, Math.min(buf.length, max + 1 - b.size()))) > 0) b.write(buf, 0, n);
        return b.toByteArray();
    }

    // ── answer stream ─────────────────────────────────────────────
    static final class Page {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);
        int records, links, images;
        boolean atBreak = true;
        final StringBuilder text = new StringBuilder();
        String base, title;

        // parse state
        boolean inHead;
        String linkHref;
        StringBuilder linkText;
        List<Object[]> deferredImages = new ArrayList<Object[]>();
        StringBuilder buttonText;
        String buttonName, buttonValue;
        String selectName;
        boolean selectMultiple;
        List<String[]> options;
        StringBuilder optionText;
        String optionValue;
        boolean optionSelected;

        void rec(char t) throws IOException {
            if (t != 'T') flushText(t == 'D');
            out.writeByte(t);
            records++;
            atBreak = t == 'A' || t == 'D';
        }

        void flushText(boolean lineEnd) throws IOException {
            String s = text.toString();
            text.setLength(0);
            if (lineEnd) s = s.replaceAll(" +$", "");
            if (atBreak) s = s.replaceAll("^ +", "");
            while (s.length() > 0) {
                int cut = cut(s, 512);
                if (cut < s.length()) {
                    int sp = s.lastIndexOf(' ', cut - 1);
                    if (sp > 256) cut = sp + 1;
                }
                rec('T');
                str(s.substring(0, cut));
                s = s.substring(cut);
            }
        }

        void br() throws IOException {
            flushText(true);
            if (!atBreak) { rec('D'); out.writeShort(0); }
        }

        /**
         * Unsigned short byte length + UTF-8 bytes, at most 512 chars (so at most 1536 bytes). Characters
         * beyond U+FFFF become '?': the program's decoder reads only 1- to 3-byte sequences.
         */
        void str(String s) throws IOException {
            byte[] b = s.substring(0, cut(s, 512)).replaceAll("[\\x{10000}-\\x{10FFFF}]", "?").getBytes(UTF8);
            out.writeShort(b.length);
            out.write(b);
        }

        void utf(String s) throws IOException {
            int bytes = 0, i = 0;
            for (; i < s.length(); i++) {
                char c = s.charAt(i);
                bytes += c >= 1 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
                if (bytes > 65535) break;
            }
            out.writeUTF(s.substring(0, cut(s, i)));
        }

        static int cut(String s, int max) {
            if (s.length() <= max) return s.length();
            return Character.isLowSurrogate(s.charAt(max)) ? max - 1 : max;
        }

        byte[] finish(String pageTitle) throws IOException {
            closeOpen();
            flushText(true);
            out.writeByte('Q');
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(all);
            h.writeByte(20);             // version
            h.writeInt(0);               // fileSize, patched below
            // entryCount (records before the final 'Q'), 0, itemCount (links), itemLimit (images), 0
            for (int v : new int[] {records, 0, links, images, 0}) h.writeShort(v);
            h.writeInt(0);
            // widthHint, stride, tableOffset, 0, heightHint, columnCount: all 0
            for (int k = 0; k < 6; k++) h.writeShort(0);
            h.writeByte(0);              // mode
            h.writeShort(65535);         // maxLength
            h.writeShort(0);
            Page t = new Page();
            t.utf(pageTitle);
            t.buf.writeTo(h);
            buf.writeTo(h);
            byte[] b = all.toByteArray();
            int n = b.length;
            b[1] = (byte) (n >>> 24); b[2] = (byte) (n >>> 16); b[3] = (byte) (n >>> 8); b[4] = (byte) n;
            return b;
        }

        void addText(StringBuilder sb, String raw) {
            if (sb == null) return;
            String s = decode(raw.replaceAll("\\s+", " "));
            if (s.startsWith(" ") && sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') s = s.substring(1);
            sb.append(s);
        }

        String resolve(String href) {
            href = href.trim();
            if (href.matches("(?i)[a-z][a-z0-9+.-]*:.*")) return href;
            try {
                return new URL(new URL(base), href).toString();
            } catch (IOException e) {
                return href;
            }
        }

        // ── images ──
        boolean image(byte[] d, String alt, String wAttr, String hAttr) throws IOException {
            if (d == null || d.length > 65535 || d.length < 4) return false;
            int w, h, b0 = d[0] & 0xff, b1 = d[1] & 0xff;
            if (b0 == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
                if (d.length < 24) return false;
                w = be(d, 16); h = be(d, 20);
            } else if (b0 == 'G' && b1 == 'I' && d[2] == 'F') {
                if (d.length < 10) return false;
                w = le(d, 6, 2); h = le(d, 8, 2);
            } else if (b0 == 'B' && b1 == 'M') {
                if (d.length < 26) return false;
                w = le(d, 18, 4); h = Math.abs(le(d, 22, 4));
            } else if (b0 == 0xff && b1 == 0xd8) {
                w = number(wAttr); h = number(hAttr);
            } else {
                return false;
            }
            rec('I');
            out.writeShort(Math.max(0, Math.min(65535, w)));
            out.writeShort(Math.max(0, Math.min(65535, h)));
            out.writeShort(d.length);
            str(alt);
            out.write(d);
            images++;
            return true;
        }

        static int be(byte[] d, int o) { return (d[o] & 0xff) << 24 | (d[o + 1] & 0xff) << 16 | (d[o + 2] & 0xff) << 8 | d[o + 3] & 0xff; }

        static int le(byte[] d, int o, int n) {
            int v = 0;
            for (int i = n - 1; i >= 0; i--) v = v << 8 | d[o + i] & 0xff;
            return v;
        }

        static int number(String s) {
            if (s == null || s.contains("%")) return 0;
            Matcher m = Pattern.compile("^\\s*(\\d{1,5})").matcher(s);
            return m.find() ? Integer.parseInt(m.group(1)) : 0;
        }

        void img(Map<String, String> a) throws IOException {
            String src = a.get("src");
            if (src == null || src.trim().length() == 0) return;
            String alt = a.get("alt") == null ? "" : a.get("alt").replaceAll("\\s+", " ").trim();
            byte[] data;
            try {
                data = fetch(resolve(src), "GET", null, null, 65535).body;
            } catch (IOException e) {
                return;
            }
            Object[] im = {data, alt, a.get("width"), a.get("height")};
            if (linkText != null) deferredImages.add(im);
            else image(data, alt, (String) im[2], (String) im[3]);
        }

        // ── fields ──
        void field(char type, String name, String value) throws IOException {
            rec(type);
            utf(name == null ? "" : name);
            utf(value == null ? "" : value);
        }

        void closeLink() throws IOException {
            if (linkText == null) return;
            String t = linkText.toString().trim();
            linkText = null;
            rec('L');
            str("0:" + linkHref);
            rec('T');
            str(t.length() == 0 ? linkHref : t);
            links++;
            for (Object[] im : deferredImages) image((byte[]) im[0], (String) im[1], (String) im[2], (String) im[3]);
            deferredImages.clear();
        }

        void closeButton() throws IOException {
            if (buttonText == null) return;
            String t = buttonText.toString().trim();
            buttonText = null;
            field('u', buttonName, t.length() > 0 ? t : buttonValue != null ? buttonValue : "Submit");
        }

        void closeOption() {
            if (optionText == null) return;
            String label = optionText.toString().trim();
            options.add(new String[] {optionValue != null ? optionValue : label, label, optionSelected ? "1" : "0"});
            optionText = null;
        }

        void closeSelect() throws IOException {
            if (options == null) return;
            closeOption();
            rec('s');
            utf(selectName);
            out.writeByte(selectMultiple ? 1 : 0);
            out.writeShort(options.size());
            for (String[] o : options) {
                records++;   // 'o' records, written directly so no text flush happens in between
                out.writeByte('o');
                utf(o[0]);
                utf(o[1]);
                out.writeByte(o[2].equals("1") ? 1 : 0);
            }
            options = null;
        }

        void closeOpen() throws IOException {
            closeLink();
            closeButton();
            closeSelect();
        }

        StringBuilder sink() {
            if (options != null) return optionText;
            if (buttonText != null) return buttonText;
            if (linkText != null) return linkText;
            return inHead ? null : text;
        }

        // ── HTML ──
        static final String BLOCKS = " p div h1 h2 h3 h4 h5 h6 li tr ul ol dl dt dd table blockquote pre hr center"
                + " section article header footer nav main address fieldset body html ";

        void parse(String s) throws IOException {
            int i = 0, n = s.length();
            while (i < n) {
                int lt = s.indexOf('<', i);
                if (lt < 0) lt = n;
                if (lt > i) addText(sink(), s.substring(i, lt));
                if (lt >= n) break;
                i = lt;
                if (s.startsWith("<!--", i)) {
                    int e = s.indexOf("-->", i + 4);
                    i = e < 0 ? n : e + 3;
                    continue;
                }
                char c = i + 1 < n ? s.charAt(i + 1) : ' ';
                if (c == '!' || c == '?') {
                    int e = s.indexOf('>', i);
                    i = e < 0 ? n : e + 1;
                    continue;
                }
                boolean end = c == '/';
                int j = i + (end ? 2 : 1), start = j;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '-' || s.charAt(j) == ':')) j++;
                if (j == start) {
                    addText(sink(), "<");
                    i++;
                    continue;
                }
                String name = s.substring(start, j).toLowerCase(Locale.ROOT);
                Map<String, String> a = new HashMap<String, String>();
                while (j < n && s.charAt(j) != '>') {
                    if (Character.isWhitespace(s.charAt(j)) || s.charAt(j) == '/') { j++; continue; }
                    int as = j;
                    while (j < n && "=>/ \t\r\n\f".indexOf(s.charAt(j)) < 0) j++;
                    String an = s.substring(as, j).toLowerCase(Locale.ROOT), av = "";
                    while (j < n && Character.isWhitespace(s.charAt(j))) j++;
                    if (j < n && s.charAt(j) == '=') {
                        j++;
                        while (j < n && Character.isWhitespace(s.charAt(j))) j++;
                        if (j < n && (s.charAt(j) == '"' || s.charAt(j) == '\'')) {
                            int e = s.indexOf(s.charAt(j), j + 1);
                            if (e < 0) e = n;
                            av = s.substring(j + 1, e);
                            j = Math.min(n, e + 1);
                        } else {
                            int vs = j;
                            while (j < n && !Character.isWhitespace(s.charAt(j)) && s.charAt(j) != '>') j++;
                            av = s.substring(vs, j);
                        }
                    }
                    if (!a.containsKey(an)) a.put(an, decode(av));
                }
                i = Math.min(n, j + 1);
                if (!end && (name.equals("script") || name.equals("style") || name.equals("title") || name.equals("textarea"))) {
                    int e = i;
                    while (e < n && !(s.startsWith("</", e) && s.regionMatches(true, e + 2, name, 0, name.length()))) e++;
                    String raw = s.substring(i, e);
                    int gt = s.indexOf('>', e);
                    i = gt < 0 ? n : gt + 1;
                    if (name.equals("title") && title == null) title = decode(raw.replaceAll("\\s+", " ")).trim();
                    if (name.equals("textarea")) field('x', a.get("name"), decode(raw));
                    continue;
                }
                if (end) endTag(name); else startTag(name, a);
            }
        }

        void startTag(String t, Map<String, String> a) throws IOException {
            String type = a.get("type") == null ? "" : a.get("type").toLowerCase(Locale.ROOT).trim();
            if (t.equals("head")) inHead = true;
            else if (t.equals("body")) inHead = false;
            if (t.equals("base") && a.get("href") != null) base = resolve(a.get("href"));
            else if (t.equals("br")) br();
            else if (t.equals("td") || t.equals("th")) addText(sink(), " ");
            else if (t.equals("a")) {
                closeLink();
                if (a.get("href") != null) { linkHref = resolve(a.get("href")); linkText = new StringBuilder(); }
            } else if (t.equals("img")) img(a);
            else if (t.equals("form")) {
                closeOpen();
                br();
                String action = a.get("action");
                rec('F');
                utf(action == null || action.trim().length() == 0 ? base : resolve(action));
                out.writeByte("post".equalsIgnoreCase(a.get("method")) ? 1 : 0);
                utf(a.get("name") == null ? "" : a.get("name"));
            } else if (t.equals("input")) {
                if (type.equals("hidden")) field('h', a.get("name"), a.get("value"));
                else if (type.equals("tel")) field('p', a.get("name"), a.get("value"));
                else if (type.equals("submit")) field('u', a.get("name"), a.get("value") == null ? "Submit" : a.get("value"));
                else if (type.equals("") || " text email search url number password ".contains(" " + type + " "))
                    field('x', a.get("name"), a.get("value"));
            } else if (t.equals("button") && (type.equals("") || type.equals("submit"))) {
                closeButton();
                buttonText = new StringBuilder();
                buttonName = a.get("name");
                buttonValue = a.get("value");
            } else if (t.equals("select")) {
                closeSelect();
                selectName = a.get("name") == null ? "" : a.get("name");
                selectMultiple = a.containsKey("multiple");
                options = new ArrayList<String[]>();
            } else if (t.equals("option") && options != null) {
                closeOption();
                optionText = new StringBuilder();
                optionValue = a.get("value");
                optionSelected = a.containsKey("selected");
            }
            if (BLOCKS.contains(" " + t + " ")) br();
        }

        void endTag(String t) throws IOException {
            if (t.equals("head")) inHead = false;
            else if (t.equals("a")) closeLink();
            else if (t.equals("button")) closeButton();
            else if (t.equals("option") || t.equals("optgroup")) closeOption();
            else if (t.equals("select")) closeSelect();
            else if (t.equals("form")) { closeOpen(); br(); }
            if (BLOCKS.contains(" " + t + " ")) br();
        }
    }

    static String decode(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            String r = semi > i + 1 && semi - i <= 10 ? entity(s.substring(i + 1, semi)) : null;
            if (r == null) {
                b.append(c);
            } else {
                b.append(r);
                i = semi;
            }
        }
        return b.toString();
    }

    static String entity(String e) {
        if (e.startsWith("#")) {
            try {
                boolean hex = e.startsWith("#x") || e.startsWith("#X");
                return new String(Character.toChars(Integer.parseInt(e.substring(hex ? 2 : 1), hex ? 16 : 10)));
            } catch (RuntimeException x) {
                return null;
            }
        }
        switch (e) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return " ";
            case "copy": return "\u00a9";
            case "laquo": return "\u00ab";
            case "raquo": return "\u00bb";
            case "ndash": return "\u2013";
            case "mdash": return "\u2014";
            default: return null;
        }
    }
}
