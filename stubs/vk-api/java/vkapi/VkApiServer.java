/*
 * Stand-in for VK's API servers (api.vk.com), for local runs and tests only: VK cannot be reached here.
 * Clients are pointed at it by JVM settings: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>
 * -Djavax.net.ssl.trustStore=<store> -Djavax.net.ssl.trustStorePassword=<pw>. It is an HTTPS proxy on 127.0.0.1:<port>
 * that answers "CONNECT api.vk.com:443" itself: TLS with a certificate for api.vk.com that keytool makes on the first
 * start (beside the trust store, which it also makes), then /method/<name> as VK's API 5.x from its data file.
 */
package vkapi;

import com.google.gson.*;

import java.awt.image.*;
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.*;
import java.security.*;
import java.util.*;

import javax.imageio.*;
import javax.net.ssl.*;

/** The stand-in's server and its public API for tests and the launcher, which run it in-process. */
public final class VkApiServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final String HOST = "api.vk.com";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** One class per VK section; each of its static methods (Call) -> JsonElement serves "<section>.<method>". */
    private static final Class<?>[] SECTIONS = {People.Users.class, People.Friends.class, People.Account.class, People.Fave.class,
            People.Stats.class, Media.Photos.class, Media.Video.class, Media.Audio.class, Media.Docs.class, Posts.Wall.class,
            Posts.Newsfeed.class, Posts.Likes.class, Communities.Groups.class, Communities.Apps.class, Communities.Database.class,
            Messages.class, Execute.class};

    /** The methods served, by VK name ("users.get", ..., "execute"). */
    static final Map<String, Method> METHODS = new TreeMap<String, Method>();

    static {
        for (Class<?> section : SECTIONS) {
            String name = Character.toLowerCase(section.getSimpleName().charAt(0)) + section.getSimpleName().substring(1);
            for (Method m : section.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && !Modifier.isPrivate(m.getModifiers()) && m.getReturnType() == JsonElement.class
                        && Arrays.equals(m.getParameterTypes(), new Class<?>[]{Call.class})) {
                    METHODS.put(name + "." + m.getName(), m);
                }
            }
        }
        METHODS.put("execute", METHODS.remove("execute.execute"));
    }

    private static VkApiServer instance;

    private final JsonObject data = new JsonObject();
    private final boolean local;
    private SSLSocketFactory tls;
    private Thread acceptor;

    private VkApiServer(boolean local) {
        this.local = local;
        load(data);
    }

    /**
     * Starts the stand-in in this JVM, once: loads the data, makes the certificate and trust store when missing and
     * listens on a daemon thread. When something else already listens on the port, the answer only reports that
     * (isLocal() false; its data() is a copy of the data file, since the live data lives in that other process).
     * The JVM settings that point clients here are set to their defaults where they are unset.
     */
    public static synchronized VkApiServer ensureRunning() {
        if (instance != null) return instance;
        String[] settings = {"https.proxyHost", "127.0.0.1", "https.proxyPort", String.valueOf(port()),
                "javax.net.ssl.trustStore", trustStore().getPath(), "javax.net.ssl.trustStorePassword", password()};
        for (int i = 0; i < settings.length; i += 2) if (System.getProperty(settings[i]) == null) System.setProperty(settings[i], settings[i + 1]);
        final ServerSocket socket;
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port()));
        } catch (IOException busy) {
            close(socket);
            return instance = new VkApiServer(false);
        }
        final VkApiServer server = new VkApiServer(true);
        try {
            server.tls = sslSocketFactory();
        } catch (Exception e) {
            close(socket);
            throw new IllegalStateException("VK stand-in: no TLS certificate: " + e.getMessage(), e);
        }
        server.acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket connection = socket.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                server.serve(connection);
                            }
                        }, "vk-api-connection");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        close(socket);
                    }
                }
            }
        }, "vk-api-server");
        server.acceptor.setDaemon(true);
        server.acceptor.start();
        return instance = server;
    }

    /** Standalone: java -cp <gson, rhino, classes> vkapi.VkApiServer; serves until stopped. */
    public static void main(String[] args) throws InterruptedException {
        VkApiServer server = ensureRunning();
        if (!server.isLocal()) {
            System.err.println("VK stand-in: port " + port() + " is already in use");
            System.exit(1);
        }
        System.out.println("VK stand-in on 127.0.0.1:" + port() + "; point clients at it with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="
                + port() + " -Djavax.net.ssl.trustStore=" + trustStore().getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + password());
        server.acceptor.join();
    }

    /** The access token that the stand-in issues for its signed-in account. */
    public static String token() {
        return account().get("access_token").getAsString();
    }

    /** The id of the signed-in account. */
    public static long signedInUserId() {
        return account().get("user_id").getAsLong();
    }

    private static JsonObject account() {
        VkApiServer s;
        synchronized (VkApiServer.class) {
            s = instance;
        }
        JsonObject d = s != null ? s.data : load(new JsonObject());
        synchronized (d) {
            return d.getAsJsonObject("account");
        }
    }

    /** The live data: calls read and write it. Synchronize on it to read or change it while calls may run. */
    public JsonObject data() {
        return data;
    }

    /** Reloads the data file, dropping what calls and tests changed. */
    public void reset() {
        synchronized (data) {
            List<String> keys = new ArrayList<String>();
            for (Map.Entry<String, JsonElement> e : data.entrySet()) keys.add(e.getKey());
            for (String key : keys) data.remove(key);
            load(data);
        }
    }

    /** Whether this JVM serves (false: something else already listened on the port). */
    public boolean isLocal() {
        return local;
    }

    public static int port() {
        return Integer.getInteger("https.proxyPort", 18443);
    }

    // ---- answers

    /** Runs one method on the data; VK errors come as Call.ApiException. */
    static JsonElement invoke(String method, Call call) {
        Method m = METHODS.get(method);
        if (m == null) throw Call.error(3, "Unknown method passed");
        try {
            return (JsonElement) m.invoke(null, call);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static volatile long lastAnswer;

    /** Waits until no call has been answered for the given time (tests: the calls of the one before have ended). */
    public static void awaitQuiet(long millis) {
        try {
            while (System.currentTimeMillis() - lastAnswer < millis) Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The JSON text that VK answers to /method/<method> with these parameters. */
    String answer(String method, Map<String, String> params) {
        lastAnswer = System.currentTimeMillis();
        JsonObject out = new JsonObject();
        synchronized (data) {
            try {
                String token = params.get("access_token");
                if (token == null || !token.equals(data.getAsJsonObject("account").get("access_token").getAsString())) {
                    throw Call.error(5, "User authorization failed: " + (token == null ? "no access_token passed." : "invalid access_token (4)."));
                }
                // Tests make a method fail as VK does at times: data "errors": {"<method>": <VK error code>}.
                JsonObject failing = data.has("errors") ? data.getAsJsonObject("errors") : new JsonObject();
                if (failing.has(method)) throw Call.error(failing.get(method).getAsInt(), "Flood control");
                JsonArray errors = new JsonArray();
                out.add("response", invoke(method, new Call(params, data, errors)));
                if (errors.size() > 0) out.add("execute_errors", errors);
            } catch (Call.ApiException e) {
                out = error(method, params, e);
            } catch (RuntimeException e) {
                e.printStackTrace();
                out = error(method, params, Call.error(10, "Internal server error: " + e));
            }
        }
        return GSON.toJson(out);
    }

    private static JsonObject error(String method, Map<String, String> params, Call.ApiException e) {
        JsonArray request = new JsonArray();
        request.add(Call.obj("key", "oauth", "value", "1"));
        request.add(Call.obj("key", "method", "value", method));
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (!p.getKey().equals("access_token")) request.add(Call.obj("key", p.getKey(), "value", p.getValue()));
        }
        return Call.obj("error", Call.obj("error_code", e.code, "error_msg", e.getMessage(), "request_params", request));
    }

    // ---- data

    private static File dataFile() {
        return new File(System.getProperty("vk.data", "stubs/vk-api/data.json"));
    }

    private static JsonObject load(JsonObject into) {
        Reader in = null;
        try {
            in = new InputStreamReader(new FileInputStream(dataFile()), UTF8);
            JsonObject loaded = new JsonParser().parse(in).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : loaded.entrySet()) into.add(e.getKey(), e.getValue());
            return into;
        } catch (IOException e) {
            throw new IllegalStateException("VK stand-in: cannot read " + dataFile().getAbsolutePath(), e);
        } finally {
            if (in != null) close(in);
        }
    }

    // ---- TLS

    private static File trustStore() {
        return new File(System.getProperty("javax.net.ssl.trustStore", "target/vk-api/truststore.jks")).getAbsoluteFile();
    }

    private static String password() {
        return System.getProperty("javax.net.ssl.trustStorePassword", "vkstandin");
    }

    /** The server side of TLS; makes server.jks beside the trust store, and imports its certificate there, when missing. */
    private static SSLSocketFactory sslSocketFactory() throws Exception {
        File trust = trustStore(), dir = trust.getParentFile();
        File keys = new File(dir, "server.jks"), cert = new File(dir, "server.cer");
        String pw = password();
        dir.mkdirs();
        boolean fresh = !keys.exists();
        if (fresh) {
            keytool(false, "-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST,
                    "-ext", "SAN=dns:" + HOST, "-keystore", keys.getPath(), "-storepass", pw, "-keypass", pw);
        }
        if (fresh || !trust.exists()) {
            keytool(false, "-exportcert", "-rfc", "-alias", HOST, "-keystore", keys.getPath(), "-storepass", pw, "-file", cert.getPath());
            if (trust.exists()) keytool(true, "-delete", "-alias", HOST, "-keystore", trust.getPath(), "-storepass", pw);
            keytool(false, "-importcert", "-noprompt", "-alias", HOST, "-file", cert.getPath(), "-keystore", trust.getPath(), "-storepass", pw);
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(keys);
        try {
            store.load(in, pw.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pw.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context.getSocketFactory();
    }

    private static void keytool(boolean mayFail, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        Collections.addAll(command, args);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(p.getInputStream(), output);
        if (p.waitFor() != 0 && !mayFail) throw new IOException("keytool " + args[0] + ": " + new String(output.toByteArray(), UTF8));
    }

    // ---- HTTP

    /** One connection: a CONNECT tunnel into TLS, or plain HTTP; then requests until the client closes. */
    private void serve(Socket raw) {
        try {
            raw.setSoTimeout(120000);
            InputStream in = raw.getInputStream();
            OutputStream out = raw.getOutputStream();
            String line = readLine(in);
            if (line != null && line.startsWith("CONNECT ")) {
                String host = line.split(" ")[1].split(":")[0];
                readHeaders(in);
                if (!host.equals(HOST)) {
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(LATIN1));
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(LATIN1));
                out.flush();
                SSLSocket secure = (SSLSocket) tls.createSocket(raw, host, 443, true);
                secure.setUseClientMode(false);
                secure.startHandshake();
                in = new BufferedInputStream(secure.getInputStream());
                out = secure.getOutputStream();
                line = readLine(in);
            } else {
                in = new BufferedInputStream(in);
            }
            for (; line != null; line = readLine(in)) {
                if (line.isEmpty()) continue;
                Map<String, String> headers = readHeaders(in);
                byte[] body = readBody(in, headers);
                respond(out, line.split(" ").length > 1 ? line.split(" ")[1] : "/", body);
                if ("close".equalsIgnoreCase(headers.get("connection"))) break;
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            close(raw);
        }
    }

    private void respond(OutputStream out, String target, byte[] body) throws IOException {
        String path = target.replaceFirst("^https?://[^/]*", "");
        String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
        path = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        byte[] content;
        String type;
        if (path.startsWith("/method/")) {
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(query, params);
            parseForm(new String(body, UTF8), params);
            content = answer(path.substring("/method/".length()), params).getBytes(UTF8);
            type = "application/json; charset=utf-8";
        } else if (path.startsWith("/images/")) {
            content = image(path);
            type = "image/png";
        } else {
            content = "<html><body style=\"background:#000\"></body></html>".getBytes(UTF8);
            type = "text/html; charset=utf-8";
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + content.length + "\r\n\r\n").getBytes(LATIN1));
        out.write(content);
        out.flush();
    }

    /** A plain square PNG whose colour comes from the name and whose side from its last number (50 for u1002_50.png). */
    private static byte[] image(String path) throws IOException {
        String digits = path.replaceAll(".*?(\\d+)\\.png$", "$1");
        int side = Math.max(16, Math.min(400, digits.matches("\\d{1,4}") ? Integer.parseInt(digits) : 100));
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[side * side];
        Arrays.fill(pixels, java.awt.Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.4f, 0.85f));
        img.setRGB(0, 0, side, side, pixels, 0, side);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** A line without its CR LF, read byte by byte (so that nothing past a CONNECT's headers is consumed); null at the end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') line.write(b);
        if (b == -1 && line.size() == 0) return null;
        return new String(line.toByteArray(), LATIN1).replaceFirst("\r$", "");
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) readFully(in, size, body);
            readHeaders(in);
        } else if (headers.containsKey("content-length")) {
            readFully(in, Integer.parseInt(headers.get("content-length")), body);
        }
        return body.toByteArray();
    }

    private static void readFully(InputStream in, int length, ByteArrayOutputStream into) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; length > 0 && (n = in.read(buffer, 0, Math.min(buffer.length, length))) != -1; length -= n) into.write(buffer, 0, n);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // Nothing to do.
        }
    }
}
