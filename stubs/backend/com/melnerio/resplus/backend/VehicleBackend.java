/*
 * Stand-in for the vehicle backend: the server that logs the app's users in and commands their cars.
 * The real one cannot be had, so this small JDK-only program answers the app's form POSTs
 * (api/VehicleRequests, application/x-www-form-urlencoded, UTF-8) at
 * http://127.0.0.1:18080/resplus/<endpoint> with the XML that api/XmlResponseParser reads.
 * Every answer is computed from its own state: the accounts and their one vehicle come from a data file
 * (stubs/backend/accounts.properties), and logins, sessions and commands change that state in memory
 * (the file is only read). Each request prints one line: the endpoint and its fields, the password left out.
 *
 * Start: java com.melnerio.resplus.backend.VehicleBackend [dataFile] [port]; tests: VehicleBackend.start(file, port).
 */
package com.melnerio.resplus.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

public final class VehicleBackend implements HttpHandler {

    public static final int DEFAULT_PORT = 18080;
    public static final String DEFAULT_DATA_FILE = "stubs/backend/accounts.properties";

    /** Function flags (the car has it) and authority flags (this user may use it); per account, default 1. */
    static final String[] FLAGS = { "engineStart", "engineStop", "doorLock", "doorUnlock",
            "authEngineStart", "authDoorLock", "authDoorUnlock", "authCarLocation" };

    /** An account and its one vehicle. */
    static final class Account {
        String password, pin, phoneId, nickname, latitude, longitude, accuracy, location, tempC;
        boolean locked, doorsLocked;
        int runMinutes;
        final Map<String, String> flags = new LinkedHashMap<String, String>();
        long updateTime = System.currentTimeMillis(); // time of the vehicle's last status
        long engineEnd;                               // 0: engine off; else the end of the remote run time
    }

    /** A command accepted under a tracking ID, applied to the vehicle on the second poll. */
    static final class Command {
        final Account account;
        final String endpoint;
        int polls;
        Command(Account account, String endpoint) { this.account = account; this.endpoint = endpoint; }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Account> sessions = new HashMap<String, Account>();    // authInfo -> account
    private final Map<String, String> sessionPhones = new HashMap<String, String>(); // authInfo -> phone ID
    private final Map<String, Command> commands = new HashMap<String, Command>();    // trackingId -> command
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    private final Map<String, Map<String, String>> lastRequests = new HashMap<String, Map<String, String>>();
    private HttpServer server;

    /** Loads the accounts from dataFile and listens on 127.0.0.1:port. */
    public static VehicleBackend start(String dataFile, int port) throws IOException {
        VehicleBackend backend = new VehicleBackend();
        backend.load(dataFile);
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend.server.createContext("/resplus/", backend);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** The device-check reports received (url_safetynetError), each as its form fields. */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<Map<String, String>>(reports);
    }

    /** The form fields of the latest request to an endpoint (e.g. "enginestart"), or null if none came. */
    public synchronized Map<String, String> lastRequest(String endpoint) {
        return lastRequests.get(endpoint);
    }

    public static void main(String[] args) throws IOException {
        String file = args.length > 0 ? args[0] : DEFAULT_DATA_FILE;
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("backend.port", DEFAULT_PORT);
        start(file, port);
        System.out.println("vehicle backend stand-in on http://127.0.0.1:" + port + "/resplus/ with " + file);
    }

    private void load(String dataFile) throws IOException {
        Properties p = new Properties();
        Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        for (String id : p.getProperty("accounts", "").split(",")) {
            id = id.trim();
            if (id.isEmpty()) {
                continue;
            }
            Account a = new Account();
            a.password = p.getProperty(id + ".password", "");
            a.pin = p.getProperty(id + ".pin", "");
            a.phoneId = p.getProperty(id + ".phoneId", "");
            a.locked = "1".equals(p.getProperty(id + ".locked", "0"));
            a.nickname = p.getProperty(id + ".nickname", "");
            a.latitude = p.getProperty(id + ".latitude", "");
            a.longitude = p.getProperty(id + ".longitude", "");
            a.accuracy = p.getProperty(id + ".accuracy", "10");
            a.location = p.getProperty(id + ".location", "");
            a.tempC = p.getProperty(id + ".tempC", "");
            a.doorsLocked = !"unlocked".equals(p.getProperty(id + ".doors", "locked"));
            a.runMinutes = Integer.parseInt(p.getProperty(id + ".runMinutes", "10"));
            for (String flag : FLAGS) {
                a.flags.put(flag, p.getProperty(id + "." + flag, "1"));
            }
            accounts.put(id, a);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String endpoint = exchange.getRequestURI().getPath().substring("/resplus/".length());
            Map<String, String> form = new LinkedHashMap<String, String>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder(endpoint);
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                form.put(name, value);
                if (!name.equals("password")) {
                    line.append(' ').append(name).append('=').append(value);
                }
            }
            System.out.println(line);
            String xml = "POST".equals(exchange.getRequestMethod()) ? answer(endpoint, form) : null;
            byte[] out = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(xml == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The XML answer for one request, or null for an unknown endpoint. */
    synchronized String answer(String endpoint, Map<String, String> f) {
        lastRequests.put(endpoint, f);
        if (endpoint.equals("loginfirst")) {
            return login(f);
        }
        if (endpoint.equals("safetynetError")) {
            reports.add(f);
            return ok("");
        }
        String authInfo = value(f, "authInfo");
        Account a = sessions.get(authInfo);
        if (a == null) {
            return error("APA-0002");                       // unknown or ended authInfo
        }
        if (!a.phoneId.equals(sessionPhones.get(authInfo))) {
            return error("APA-0011");                       // another phone took over the account since
        }
        expireEngine(a);
        String pinHash = sha256(a.pin + authInfo);          // what Helper.hashSha256(authInfo, pin) makes
        switch (endpoint) {
            case "logout":
                sessions.remove(authInfo);
                sessionPhones.remove(authInfo);
                return ok("");
            case "ecuinfo":
            case "carinfo":
                return ok(status(a));
            case "enginestart":
                if (!has(a, "engineStart") || !has(a, "authEngineStart")) {
                    return error("APA-0003");
                }
                return pinHash.equals(f.get("pin")) ? accept(a, endpoint, f) : error("APA-0028");
            case "enginestop":
                if (!has(a, "engineStop") || !has(a, "authEngineStart")) {
                    return error("APA-0005");
                }
                return a.engineEnd != 0 ? accept(a, endpoint, f) : error("APA-0020");
            case "lock":
                return has(a, "doorLock") && has(a, "authDoorLock") ? accept(a, endpoint, f) : error("APA-0006");
            case "unlock":
                if (!has(a, "doorUnlock") || !has(a, "authDoorUnlock")) {
                    return error("APA-0007");
                }
                return pinHash.equals(f.get("pin")) ? accept(a, endpoint, f) : error("APA-0028");
            case "resupdate":
                return accept(a, endpoint, f);
            case "command":
                return poll(a, value(f, "trackingId"));
            default:
                return null;
        }
    }

    private String login(Map<String, String> f) {
        Account a = accounts.get(value(f, "id"));
        if (a != null && a.locked) {
            return error("APA-0027");
        }
        if (a == null || !a.password.equals(value(f, "password"))) {
            return error("APA-0009");                       // shown as "login failed"
        }
        String phoneId = value(f, "phoneId");
        if (!a.phoneId.isEmpty() && !a.phoneId.equals(phoneId) && !"1".equals(f.get("phoneIdUpdate"))) {
            return error("APA-0010");
        }
        a.phoneId = phoneId;                                // binds on the first login or on phoneIdUpdate=1
        String authInfo = UUID.randomUUID().toString().replace("-", "");
        sessions.put(authInfo, a);
        sessionPhones.put(authInfo, phoneId);
        expireEngine(a);
        return ok(tag("authInfo", authInfo) + status(a));
    }

    private String accept(Account a, String endpoint, Map<String, String> f) {
        commands.put(value(f, "trackingId"), new Command(a, endpoint));
        return ok("");
    }

    /** eventState 0 on the first poll; on the next the change is applied to the vehicle and 1 answered. */
    private String poll(Account a, String trackingId) {
        Command c = commands.get(trackingId);
        if (c == null || c.account != a) {
            return ok(tag("eventState", "9999"));           // no such command for this account
        }
        if (++c.polls == 1) {
            return ok(tag("eventState", "0"));
        }
        if (c.polls == 2) {
            long now = System.currentTimeMillis();
            if (c.endpoint.equals("enginestart")) {
                a.engineEnd = now + a.runMinutes * 60000L;
            } else if (c.endpoint.equals("enginestop")) {
                a.engineEnd = 0;
            } else if (c.endpoint.equals("lock")) {
                a.doorsLocked = true;
            } else if (c.endpoint.equals("unlock")) {
                a.doorsLocked = false;
            }
            a.updateTime = now;
        }
        return ok(tag("eventState", "1"));
    }

    /** The run time is over: the engine stopped at its end. */
    private static void expireEngine(Account a) {
        if (a.engineEnd != 0 && System.currentTimeMillis() >= a.engineEnd) {
            a.updateTime = a.engineEnd;
            a.engineEnd = 0;
        }
    }

    /** The vehicle's status tags; updateTime first, as XmlResponseParser keeps empty positions only after it. */
    private static String status(Account a) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.S", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        boolean on = a.engineEnd != 0;
        String tempF = "";
        String tempC = a.tempC;
        if (!tempC.isEmpty()) {
            double c = Double.parseDouble(tempC);
            tempC = String.format(Locale.ROOT, "%.1f", c);
            tempF = String.format(Locale.ROOT, "%.1f", c * 9 / 5 + 32);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(tag("updateTime", utc.format(new Date(a.updateTime))));
        // remaining run time in 5-second units from updateTime, as Helper.getRemainingSeconds reads it
        sb.append(tag("remainderTime", on ? String.valueOf((a.engineEnd - a.updateTime + 4999) / 5000) : "0"));
        sb.append(tag("engineState", on ? "3" : "1"));     // 3 running; 1 off
        sb.append(tag("canStopEngine", on ? "1" : "0"));
        sb.append(tag("ignState", on ? "2" : "0"));        // 2 with 3 and 1: remote run, see Helper.getRefreshInterval
        sb.append(tag("doorState", a.doorsLocked ? "1" : "2"));
        sb.append(tag("latitude", a.latitude)).append(tag("longitude", a.longitude));
        sb.append(tag("accuracy", a.accuracy)).append(tag("location", a.location));
        sb.append(tag("temp_f", tempF)).append(tag("temp_c", tempC));
        sb.append(tag("resEcuNickName", a.nickname));
        for (Map.Entry<String, String> flag : a.flags.entrySet()) {
            sb.append(tag(flag.getKey(), flag.getValue()));
        }
        return sb.toString();
    }

    private static boolean has(Account a, String flag) {
        return "1".equals(a.flags.get(flag));
    }

    private static String value(Map<String, String> f, String name) {
        String v = f.get(name);
        return v == null ? "" : v;
    }

    private static String ok(String tags) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result>success</result>" + tags + "</response>";
    }

    private static String error(String code) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result>error</result>" + tag("code", code)
                + "</response>";
    }

    private static String tag(String name, String text) {
        String t = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + t + "</" + name + ">";
    }

    private static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
