// Stand-in for the app's own server, for running and testing the app on this machine. It answers
// the calls the app makes (same paths, form fields and JSON envelope), keeps users, bindings,
// favourites and whatever the app reports in memory while it runs, and reads ingredients, the
// notice and the app list from server.json in its data folder. Files under images/ and files/ in
// that folder are served as they are. Listens on the loopback address only.
package com.cyveren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {

    /** Written in server.json (and in stored URLs) where the server's own address goes. */
    private static final String BASE = "{base}";

    /** The current notice; a test may replace it before the app asks for it. */
    public volatile JSONObject notice;
    /** When set, files go out in chunks without a length, as a streaming server sends them. */
    public volatile boolean streamFiles;

    private final File dataDir;
    private final Map<Integer, String> categoryNames = new LinkedHashMap<>();
    private final List<JSONObject> ingredients = new ArrayList<>();
    private final Set<String> ingredientIds = new LinkedHashSet<>();
    private final List<JSONObject> apps = new ArrayList<>();
    private final List<JSONObject> promoApps = new ArrayList<>();

    private final List<String> callPaths = new ArrayList<>();
    private final List<Map<String, String>> callFields = new ArrayList<>();
    private final Map<String, String> serials = new HashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> bindings = new HashMap<>();
    private final Map<Integer, Set<String>> favourites = new HashMap<>();
    private final List<byte[]> photos = new ArrayList<>();
    private int nextUserId = 10001;
    private volatile String base = "";
    private HttpServer server;

    private static final class User {
        int id;
        String email = "", password = "", nick = "", photo = BASE + "/images/avatar.png";
        int gender;
    }

    /** A refusal, answered as {"state":"fail","message":...}. */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;

        Refusal(String message) {
            super(message);
        }
    }

    public AppServer(File dataDir) {
        this.dataDir = dataDir;
        try {
            String text = new String(Files.readAllBytes(new File(dataDir, "server.json").toPath()), StandardCharsets.UTF_8);
            JSONObject data = new JSONObject(text);
            JSONArray cats = data.getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++) {
                categoryNames.put(cats.getJSONObject(i).getInt("id"), cats.getJSONObject(i).getString("name"));
            }
            JSONArray list = data.getJSONArray("ingredients");
            for (int i = 0; i < list.length(); i++) {
                JSONObject ingredient = list.getJSONObject(i);
                ingredient.put("category_name", categoryNames.get(ingredient.getInt("category_id")));
                ingredients.add(ingredient);
                ingredientIds.add(ingredient.getString("ingredient_id"));
            }
            wrapApks(data.getJSONArray("apps"), apps);
            wrapApks(data.getJSONArray("promo_apps"), promoApps);
            notice = data.getJSONObject("notice");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad server.json: " + e.getMessage(), e);
        }
    }

    private static void wrapApks(JSONArray from, List<JSONObject> to) throws JSONException {
        for (int i = 0; i < from.length(); i++) {
            to.add(new JSONObject().put("apk", from.getJSONObject(i)));
        }
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        AppServer appServer = new AppServer(dir);
        appServer.start(port);
        System.out.println("Stand-in server listening on " + appServer.base + " (data: " + dir.getAbsolutePath() + ")");
    }

    /** The form fields of every call received whose path starts with path, in order. */
    public synchronized List<Map<String, String>> calls(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        for (int i = 0; i < callPaths.size(); i++) {
            if (callPaths.get(i).startsWith(path)) {
                found.add(callFields.get(i));
            }
        }
        return found;
    }

    /** That user's favourite ingredient ids (a copy). */
    public synchronized Set<String> favourites(String userId) {
        try {
            return new LinkedHashSet<>(favourites.getOrDefault(Integer.parseInt(userId.trim()), Set.of()));
        } catch (NumberFormatException e) {
            return new LinkedHashSet<>();
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] seg = segments(ex.getRequestURI().getRawPath());
            if (seg.length == 2 && (seg[0].equals("images") || seg[0].equals("files") || seg[0].equals("photos"))) {
                byte[] bytes = file(seg[0], seg[1]);
                if (bytes == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, contentType(seg[1]), bytes, streamFiles && seg[0].equals("files"));
                }
                return;
            }
            Map<String, byte[]> files = new HashMap<>();
            Map<String, String> form = readForm(ex, files);
            JSONObject answer;
            try {
                Object result = answer(ex.getRequestURI().getPath(), seg, form, files);
                if (result == null) {
                    send(ex, 404, "application/json; charset=utf-8", fail("没有这个接口").toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                answer = new JSONObject().put("state", "success").put("result", result);
            } catch (Refusal r) {
                answer = fail(r.getMessage());
            }
            // The JSON text may escape "/", so the address is put in the same escaped form.
            String address = JSONObject.quote(base);
            String text = answer.toString().replace(BASE, address.substring(1, address.length() - 1));
            send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("state", "fail").put("message", message);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        send(ex, code, type, body, false);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, boolean chunked) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of 0 makes the server send the body in chunks.
        ex.sendResponseHeaders(code, chunked ? 0 : body.length);
        ex.getResponseBody().write(body);
    }

    /** The path's parts, URL-decoded; one leading and one trailing slash are dropped. */
    private static String[] segments(String rawPath) {
        String p = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
        if (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        String[] seg = p.split("/", -1);
        for (int i = 0; i < seg.length; i++) {
            seg[i] = decode(seg[i].replace("+", "%2B"));
        }
        return seg;
    }

    private synchronized byte[] file(String folder, String name) throws IOException {
        if (folder.equals("photos")) {
            Matcher m = Pattern.compile("(\\d+)\\.jpg").matcher(name);
            int n = m.matches() ? Integer.parseInt(m.group(1)) : 0;
            return n >= 1 && n <= photos.size() ? photos.get(n - 1) : null;
        }
        File f = new File(new File(dataDir, folder), name);
        if (name.startsWith(".") || name.contains("/") || name.contains("\\") || !f.isFile()) {
            return null;
        }
        return Files.readAllBytes(f.toPath());
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    /** Reads a url-encoded or multipart body; multipart file parts go into files. */
    private static Map<String, String> readForm(HttpExchange ex, Map<String, byte[]> files) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.toLowerCase().startsWith("multipart/form-data") && b.find()) {
            readMultipart(body, b.group(1).trim(), form, files);
            return form;
        }
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(decode(name), decode(value));
        }
        return form;
    }

    /** URL-decodes a form value; a malformed one is kept as it came. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void readMultipart(byte[] body, String boundary, Map<String, String> form, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next;
            if (end - 2 >= headEnd + 4 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
            String name = attribute(head, "name");
            if (name != null && attribute(head, "filename") != null) {
                files.put(name, data);
            } else if (name != null) {
                form.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- the calls ----

    /** The result of a call, or null for an unknown path. */
    private synchronized Object answer(String path, String[] seg, Map<String, String> form, Map<String, byte[]> files) throws Exception {
        callPaths.add(path);
        callFields.add(form);
        String call = seg.length >= 2 ? seg[0] + "/" + seg[1] : "";
        switch (call) {
            case "pad/active":
                return serials.computeIfAbsent(field(form, "imei") + "|" + field(form, "mac"),
                        k -> "SN" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
            case "app/broadcast":
                return new JSONObject().put("broadcast", notice);
            case "ingredients/category": {
                int id = number(seg, 2);
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject ingredient : ingredients) {
                    if (ingredient.getInt("category_id") == id) {
                        found.add(ingredient);
                    }
                }
                return new JSONObject().put("ingredients", slice(found, number(seg, 3), number(seg, 4)));
            }
            case "ingredients/search": {
                String word = seg.length > 2 ? seg[2].trim() : "";
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject ingredient : ingredients) {
                    if (ingredient.getString("title").contains(word)) {
                        found.add(ingredient);
                    }
                }
                return new JSONObject().put("ingredients", slice(found, number(seg, 3), number(seg, 4)));
            }
            case "user/signup": {
                User user = newAccount(form);
                return new JSONObject().put("userid", String.valueOf(user.id));
            }
            case "user/signin":
                return new JSONObject().put("user", userJson(checkPassword(form), true));
            case "user/info":
                return new JSONObject().put("relationship", 0).put("user", userJson(user(seg.length > 2 ? seg[2] : ""), false));
            case "user/addFeedback":
            case "app/statistics":
            case "app/log":
                return new JSONObject();
            case "user/syncfavos":
                return syncFavourites(user(field(form, "userid")), field(form, "id"));
            case "user/checkauid": {
                Integer id = bindings.get(bindingKey(form));
                if (id == null) {
                    throw new Refusal("该帐号尚未绑定");
                }
                return new JSONObject().put("user", userJson(users.get(id), true));
            }
            case "user/bindoldaccount": {
                String key = bindingKey(form);
                User user = checkPassword(form);
                bindings.put(key, user.id);
                return new JSONObject().put("user", userJson(user, true));
            }
            case "user/bindnewaccount": {
                String key = bindingKey(form);
                User user = newAccount(form);
                bindings.put(key, user.id);
                return new JSONObject().put("user", userJson(user, true));
            }
            case "user/sinaSignIn": {
                String key = bindingKey(form);
                Integer id = bindings.get(key);
                User user = id != null ? users.get(id) : addUser("", "", field(form, "nick"), field(form, "gender"));
                bindings.put(key, user.id);
                return new JSONObject().put("user", userJson(user, true));
            }
            case "user/uploadUserPhoto": {
                User user = user(field(form, "userid"));
                if (!field(form, "nick").isEmpty()) {
                    user.nick = field(form, "nick");
                }
                if (!field(form, "gender").isEmpty()) {
                    user.gender = gender(field(form, "gender"));
                }
                if (files.get("user_photo") != null) {
                    photos.add(files.get("user_photo"));
                    user.photo = BASE + "/photos/" + photos.size() + ".jpg";
                }
                return new JSONObject().put("user_photo", user.photo);
            }
            case "pad/exchangeAPK": {
                int offset = number(seg, 2);
                return new JSONObject().put("apks", slice(apps, offset, number(seg, 3)))
                        .put("promo_apks", offset == 0 ? new JSONArray(promoApps) : new JSONArray());
            }
            default:
                return null;
        }
    }

    private static String field(Map<String, String> form, String name) {
        String value = form.get(name);
        return value == null ? "" : value.trim();
    }

    private static int number(String[] seg, int i) throws Refusal {
        try {
            int n = Integer.parseInt(seg[i]);
            if (n >= 0) {
                return n;
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // refused below
        }
        throw new Refusal("参数错误");
    }

    private static JSONArray slice(List<JSONObject> list, int offset, int num) {
        JSONArray page = new JSONArray();
        for (int i = offset; i < list.size() && i < offset + num; i++) {
            page.put(list.get(i));
        }
        return page;
    }

    private static String bindingKey(Map<String, String> form) throws Refusal {
        if (field(form, "auid").isEmpty()) {
            throw new Refusal("参数错误");
        }
        return field(form, "channel") + "|" + field(form, "auid");
    }

    private static int gender(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private User user(String id) throws Refusal {
        try {
            User user = users.get(Integer.parseInt(id.trim()));
            if (user != null) {
                return user;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Refusal("用户不存在");
    }

    private User byEmail(String email) {
        for (User user : users.values()) {
            if (!email.isEmpty() && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private User checkPassword(Map<String, String> form) throws Refusal {
        User user = byEmail(field(form, "email"));
        if (user == null || !user.password.equals(form.getOrDefault("password", ""))) {
            throw new Refusal("邮箱或密码错误");
        }
        return user;
    }

    /** signup and bindnewaccount: a new account for an unused email. */
    private User newAccount(Map<String, String> form) throws Refusal {
        String email = field(form, "email");
        if (email.isEmpty()) {
            throw new Refusal("请填写邮箱");
        }
        if (byEmail(email) != null) {
            throw new Refusal("该邮箱已被注册");
        }
        String nick = field(form, "nick").isEmpty() ? email.split("@")[0] : field(form, "nick");
        return addUser(email, form.getOrDefault("password", ""), nick, field(form, "gender"));
    }

    private User addUser(String email, String password, String nick, String gender) {
        User user = new User();
        user.id = nextUserId++;
        user.email = email;
        user.password = password;
        user.nick = nick.isEmpty() ? "用户" + user.id : nick;
        user.gender = gender(gender);
        users.put(user.id, user);
        return user;
    }

    /** The user as the app reads it; user_id is a string for the login beans, an int for user info. */
    private static JSONObject userJson(User user, boolean idAsString) throws JSONException {
        return new JSONObject().put("user_id", idAsString ? String.valueOf(user.id) : user.id)
                .put("nick", user.nick).put("email", user.email).put("user_photo", user.photo)
                .put("gender", user.gender).put("verified", 0).put("followers_count", 0)
                .put("following_count", 0).put("diaries_count", 0).put("recipes_count", 0)
                .put("setted_email", user.email.isEmpty() ? 0 : 1).put("location", "");
    }

    /**
     * The user's set becomes (set + collection) - delete, unknown ingredient ids left out; answers
     * the full records of that set, in data order.
     */
    private JSONObject syncFavourites(User user, String json) throws Refusal, JSONException {
        JSONObject change;
        try {
            change = new JSONObject(json);
        } catch (JSONException e) {
            throw new Refusal("参数错误");
        }
        Set<String> set = favourites.computeIfAbsent(user.id, k -> new LinkedHashSet<>());
        JSONArray add = change.optJSONArray("collection");
        JSONArray delete = change.optJSONArray("delete");
        for (int i = 0; add != null && i < add.length(); i++) {
            String id = add.get(i).toString().trim();
            if (ingredientIds.contains(id)) {
                set.add(id);
            }
        }
        for (int i = 0; delete != null && i < delete.length(); i++) {
            set.remove(delete.get(i).toString().trim());
        }
        JSONArray records = new JSONArray();
        for (JSONObject ingredient : ingredients) {
            if (set.contains(ingredient.getString("ingredient_id"))) {
                records.put(ingredient);
            }
        }
        return new JSONObject().put("ingredients", records);
    }
}
