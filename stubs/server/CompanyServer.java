// Stand-in for the company's POS server (counter sign-in, product sync, stock/invoice/PDF upload) and for the licence server's /verifyapp, which always refuses.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * A small working server for the app's online calls, plain http on 127.0.0.1. It serves the
 * company, counter account, base units, categories and items of a line-based data file
 * (see stubs/server/data.properties), hands out a session token at sign-in and checks it on the
 * data calls, keeps what the app uploads (in memory, and as files when a store folder is given)
 * and answers with what it kept.
 *
 * <pre>java -cp target/classes server.CompanyServer stubs/server/data.properties 8085 [store-dir]</pre>
 * Then, in the app: URL setting -> custom address on -> http://127.0.0.1:8085
 */
public class CompanyServer {

    /** One item line: item.&lt;code&gt;=name|longname|category|baseunit|baseqty|price|taxrate|weightauto|priceedit|seqid|image */
    static class Item {
        String code, name, longName, category, baseUnit, baseQty, price, taxRate, weightAuto, priceEdit, seqId, image;
    }

    private final Map<String, String> conf = new LinkedHashMap<>();
    private final List<Item> items = new ArrayList<>();
    private final File dataDir;
    private final File storeDir;
    private HttpServer http;
    private ExecutorService pool;

    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private final List<String> inventoryUploads = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> invoices = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final Map<String, byte[]> invoicePdfs = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    private int nextInvoice = 1;

    public CompanyServer(File dataFile, File storeDir) throws IOException {
        this.dataDir = dataFile.getAbsoluteFile().getParentFile();
        this.storeDir = storeDir;
        for (String raw : new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
            String line = raw.trim();
            int eq = line.indexOf('=');
            if (line.length() == 0 || line.startsWith("#") || eq < 0) continue;
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            if (key.startsWith("item.")) {
                String[] f = (value + "|||||||||||").split("\\|", -1);
                Item it = new Item();
                it.code = key.substring(5);
                it.name = f[0]; it.longName = f[1]; it.category = f[2]; it.baseUnit = f[3]; it.baseQty = f[4];
                it.price = f[5]; it.taxRate = f[6]; it.weightAuto = f[7]; it.priceEdit = f[8]; it.seqId = f[9]; it.image = f[10];
                items.add(it);
            } else {
                conf.put(key, value);
            }
        }
        if (storeDir != null) storeDir.mkdirs();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: CompanyServer <data-file> <port> [store-dir]");
            System.exit(2);
        }
        CompanyServer s = new CompanyServer(new File(args[0]), args.length > 2 ? new File(args[2]) : null);
        int port = s.start(Integer.parseInt(args[1]));
        System.out.println("Company server stand-in on http://127.0.0.1:" + port + " (company " + s.c("company.name") + ", sign-in "
                + s.c("counter.email") + ")");
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(ex, 500, "application/json", "{\"status\":false,\"msg\":\"" + esc(String.valueOf(e)) + "\"}");
                } finally {
                    ex.close();
                }
            }
        });
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    // What the app uploaded, for tests.
    public List<String> inventoryUploads() { synchronized (inventoryUploads) { return new ArrayList<>(inventoryUploads); } }
    public Map<String, String> invoices() { synchronized (invoices) { return new LinkedHashMap<>(invoices); } }
    public Map<String, byte[]> invoicePdfs() { synchronized (invoicePdfs) { return new LinkedHashMap<>(invoicePdfs); } }

    private String c(String key) {
        String v = conf.get(key);
        return v == null ? "" : v;
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        System.out.println(method + " " + ex.getRequestURI());

        if (path.equals("/verifyapp")) {
            // The licence is never approved here.
            json(ex, 200, "[{\"approved_status\":false,\"imei\":\"" + esc(q.get("imei")) + "\",\"name\":\"" + esc(q.get("name"))
                    + "\",\"msg\":\"Licence not approved\"}]");
            return;
        }
        if (path.equals("/counterloginsession") && method.equals("POST")) {
            login(ex, new String(body(ex), StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/companybaseunit") || path.equals("/viewallcategory") || path.equals("/viewcompanyitems")
                || path.equals("/itemwithprice")) {
            if (!authorized(ex)) return;
            if (!c("company.id").equals(q.get("company_id"))) {
                json(ex, 200, "{\"status\":false,\"msg\":\"Unknown company\",\"data\":[]}");
                return;
            }
            if (path.equals("/companybaseunit")) json(ex, 200, listOf("base_unit", c("baseunits")));
            else if (path.equals("/viewallcategory")) json(ex, 200, listOf("categoryname", c("categories")));
            else if (path.equals("/viewcompanyitems")) json(ex, 200, companyItems());
            else json(ex, 200, itemPrices());
            return;
        }
        if (path.equals("/counterwiseinventory") && method.equals("POST")) {
            if (!authorized(ex)) return;
            inventory(ex, new String(body(ex), StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/offlineinvoice") && method.equals("POST")) {
            if (!authorized(ex)) return;
            invoice(ex, new String(body(ex), StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/offlineinvoicepdf") && method.equals("POST")) {
            if (!authorized(ex)) return;
            invoicePdf(ex, q, body(ex));
            return;
        }
        // Product images: /<company name>/<image name>
        String[] seg = path.split("/");
        if (method.equals("GET") && seg.length == 3 && seg[1].equals(c("company.name"))) {
            image(ex, seg[2]);
            return;
        }
        send(ex, 404, "application/json", "{\"status\":false,\"msg\":\"Not found\"}");
    }

    private void login(HttpExchange ex, String body) throws IOException {
        String email = jsonString(body, "email"), password = jsonString(body, "password");
        if (email == null || password == null || !email.trim().equalsIgnoreCase(c("counter.email")) || !password.equals(c("counter.password"))) {
            json(ex, 401, "{\"status\":false,\"msg\":\"Invalid email or password\",\"data\":[]}");
            return;
        }
        byte[] rnd = new byte[16];
        new SecureRandom().nextBytes(rnd);
        StringBuilder token = new StringBuilder();
        for (byte b : rnd) token.append(String.format("%02x", b));
        tokens.add(token.toString());
        json(ex, 200, "{\"status\":true,\"msg\":\"Signed in to " + esc(c("counter.name")) + "\",\"data\":[{"
                + "\"counter_id\":\"" + esc(c("counter.id")) + "\",\"countername\":\"" + esc(c("counter.name"))
                + "\",\"company_id\":\"" + esc(c("company.id")) + "\",\"companyname\":\"" + esc(c("company.name"))
                + "\",\"store_id\":\"" + esc(c("store.id")) + "\",\"storename\":\"" + esc(c("store.name"))
                + "\",\"email\":\"" + esc(c("counter.email")) + "\",\"contactperson\":\"" + esc(c("contact.person"))
                + "\",\"mobileno\":\"" + esc(c("contact.mobile")) + "\",\"status\":\"active\",\"token\":\"" + token + "\"}]}");
    }

    /** Data calls need the Bearer token handed out at sign-in (in this server run). */
    private boolean authorized(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7).trim())) return true;
        json(ex, 401, "{\"status\":false,\"msg\":\"Session expired. Please sign in again.\",\"data\":[]}");
        return false;
    }

    private String listOf(String key, String csv) {
        StringBuilder sb = new StringBuilder("{\"status\":true,\"data\":[");
        int n = 0;
        for (String v : csv.split(",")) {
            if (v.trim().length() == 0) continue;
            sb.append(n++ > 0 ? "," : "").append("{\"").append(key).append("\":\"").append(esc(v.trim())).append("\"}");
        }
        return sb.append("]}").toString();
    }

    /** Items grouped by category: data[i] = {categoryname, items:[...]}. */
    private String companyItems() {
        Map<String, List<Item>> byCat = new LinkedHashMap<>();
        for (Item it : items) {
            if (!byCat.containsKey(it.category)) byCat.put(it.category, new ArrayList<Item>());
            byCat.get(it.category).add(it);
        }
        StringBuilder sb = new StringBuilder("{\"status\":true,\"data\":[");
        int n = 0;
        for (Map.Entry<String, List<Item>> e : byCat.entrySet()) {
            sb.append(n++ > 0 ? "," : "").append("{\"categoryname\":\"").append(esc(e.getKey())).append("\",\"items\":[");
            int m = 0;
            for (Item it : e.getValue()) {
                sb.append(m++ > 0 ? "," : "").append("{")
                        .append("\"itemcode\":\"").append(esc(it.code))
                        .append("\",\"itemname\":\"").append(esc(it.name))
                        .append("\",\"longname\":\"").append(esc(it.longName))
                        .append("\",\"categoryname\":\"").append(esc(it.category))
                        .append("\",\"baseunit\":\"").append(esc(it.baseUnit))
                        .append("\",\"baseqty\":\"").append(esc(it.baseQty))
                        .append("\",\"itemprice\":\"").append(esc(it.price))
                        .append("\",\"itemtaxrate\":\"").append(esc(it.taxRate))
                        .append("\",\"weightauto\":\"").append(esc(it.weightAuto))
                        .append("\",\"priceedit\":\"").append(esc(it.priceEdit))
                        .append("\",\"seqid\":\"").append(esc(it.seqId))
                        .append("\",\"itemimage\":\"").append(esc(it.image)).append("\"}");
            }
            sb.append("]}");
        }
        return sb.append("]}").toString();
    }

    private String itemPrices() {
        StringBuilder sb = new StringBuilder("{\"status\":true,\"data\":[");
        int n = 0;
        for (Item it : items) {
            sb.append(n++ > 0 ? "," : "").append("{\"itemcode\":\"").append(esc(it.code)).append("\",\"itemname\":\"")
                    .append(esc(it.name)).append("\",\"itemprice\":\"").append(esc(it.price)).append("\"}");
        }
        return sb.append("]}").toString();
    }

    private void inventory(HttpExchange ex, String body) throws IOException {
        String counterId = jsonString(body, "counter_id");
        if (!c("company.id").equals(jsonString(body, "company_id")) || !c("counter.id").equals(counterId)) {
            send(ex, 400, "text/plain", "Stock not saved: unknown company or counter.");
            return;
        }
        inventoryUploads.add(body);
        keep("inventory_" + counterId + "_" + System.currentTimeMillis() + ".json", body.getBytes(StandardCharsets.UTF_8));
        List<String> names = all(body, "itemname");
        List<String> stock = all(body, "itemcurrentstock");
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            list.append(i > 0 ? ", " : "").append(names.get(i)).append(' ').append(i < stock.size() ? stock.get(i) : "");
        }
        // The app shows the first line of this answer as its toast.
        send(ex, 200, "text/plain", "Current stock saved for " + c("counter.name") + ": " + names.size() + " item(s)"
                + (names.isEmpty() ? "" : " (" + list + ")") + "\n");
    }

    private void invoice(HttpExchange ex, String body) throws IOException {
        String companyId = jsonString(body, "company_id"), counterId = jsonString(body, "counter_id");
        if (!c("company.id").equals(companyId) || !c("counter.id").equals(counterId)) {
            json(ex, 400, "{\"status\":false,\"msg\":\"Unknown company or counter\"}");
            return;
        }
        String invoiceId, saleId;
        synchronized (this) {
            saleId = String.valueOf(nextInvoice++);
            invoiceId = saleId;
        }
        invoices.put(invoiceId, body);
        keep("invoice_" + invoiceId + ".json", body.getBytes(StandardCharsets.UTF_8));
        json(ex, 200, "{\"status\":true,\"msg\":\"Invoice saved (bill " + esc(jsonString(body, "bill_no")) + ", "
                + all(body, "itemcode").size() + " item(s), total " + esc(jsonNumber(body, "grand_total")) + ")\",\"data\":{"
                + "\"invoice_id\":\"" + invoiceId + "\",\"sale_id\":\"" + saleId + "\",\"company_id\":\"" + esc(companyId)
                + "\",\"counter_id\":\"" + esc(counterId) + "\"}}");
    }

    private void invoicePdf(HttpExchange ex, Map<String, String> q, byte[] pdf) throws IOException {
        String invoiceId = q.get("invoice_id");
        if (invoiceId == null || !invoices.containsKey(invoiceId)) {
            json(ex, 404, "{\"status\":false,\"msg\":\"Unknown invoice\"}");
            return;
        }
        if (pdf.length < 5 || !new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            json(ex, 400, "{\"status\":false,\"msg\":\"Not a PDF\"}");
            return;
        }
        invoicePdfs.put(invoiceId, pdf);
        keep("invoice_" + invoiceId + ".pdf", pdf);
        json(ex, 200, "{\"status\":true,\"msg\":\"PDF saved\",\"data\":{\"invoice_id\":\"" + esc(invoiceId)
                + "\",\"sale_id\":\"" + esc(q.get("sale_id")) + "\",\"bytes\":" + pdf.length + "}}");
    }

    /** An image file beside the data file (images/&lt;name&gt;), else a small PNG in the item's colour. */
    private void image(HttpExchange ex, String name) throws IOException {
        File f = new File(new File(dataDir, "images"), name);
        if (f.isFile() && f.getParentFile().equals(new File(dataDir, "images"))) {
            send(ex, 200, name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
            return;
        }
        for (Item it : items) {
            if (it.image.equals(name)) {
                send(ex, 200, "image/png", png(96, 96, it.name.hashCode()));
                return;
            }
        }
        send(ex, 404, "text/plain", "No such image");
    }

    private void keep(String name, byte[] data) {
        if (storeDir == null) return;
        try (FileOutputStream out = new FileOutputStream(new File(storeDir, name))) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ── small helpers ──

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq < 0) continue;
            m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch == '\n') sb.append("\\n");
            else if (ch == '\r') sb.append("\\r");
            else if (ch == '\t') sb.append("\\t");
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.toString();
    }

    private static String unesc(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\\' || i + 1 >= s.length()) { sb.append(ch); continue; }
            char n = s.charAt(++i);
            if (n == 'n') sb.append('\n');
            else if (n == 't') sb.append('\t');
            else if (n == 'r') sb.append('\r');
            else if (n == 'b') sb.append('\b');
            else if (n == 'f') sb.append('\f');
            else if (n == 'u' && i + 4 < s.length()) { sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else sb.append(n);
        }
        return sb.toString();
    }

    private static final String STR = "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"";

    /** Every string value of the key, in order (enough for the flat bodies the app sends). */
    static List<String> all(String json, String key) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + STR).matcher(json);
        while (m.find()) out.add(unesc(m.group(1)));
        return out;
    }

    static String jsonString(String json, String key) {
        List<String> v = all(json, key);
        return v.isEmpty() ? null : v.get(0);
    }

    static String jsonNumber(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?[0-9.eE+-]+)").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /** A solid-colour RGB PNG, written by hand (no imaging library). */
    static byte[] png(int w, int h, int seed) throws IOException {
        int r = 80 + (seed & 0x7f), g = 80 + ((seed >> 8) & 0x7f), b = 80 + ((seed >> 16) & 0x7f);
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0;
            for (int x = 0; x < w; x++) { raw[p++] = (byte) r; raw[p++] = (byte) g; raw[p++] = (byte) b; }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int32(ihdr, w); int32(ihdr, h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void int32(ByteArrayOutputStream o, int v) {
        o.write(v >>> 24); o.write(v >>> 16); o.write(v >>> 8); o.write(v);
    }

    private static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        int32(o, data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(o, (int) crc.getValue());
    }
}
