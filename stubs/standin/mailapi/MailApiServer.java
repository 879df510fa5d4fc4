/*
 * Stand-in for the mail service's own HTTP API (the server of HTTP accounts, the registration
 * server and the ad/configuration endpoints), written from the requests the app's commands make
 * (ru.pelraro.mailbox.cmd.server, unnamed.*Command, ru.pelraro.registration.request) and the
 * replies their parsers read. It runs on 127.0.0.1 with the JDK's HTTP server and keeps its
 * mailboxes in memory, seeded from seed.json: accounts with passwords, folders (one protected by a
 * password), messages and threads, contacts and filters.
 *
 * Wire: every reply is HTTP 200 with {"status": code, "body": ...}; 403 = no session or a wrong
 * password, 304 = not modified, 400 = bad request (body: the fields in error, or {"error": key}),
 * 404 = the message is gone, 423 = the folder is locked. The session is the cookie
 * "Mpop=<session>" from the login reply's body "session". Mail sent to an address of one of its
 * accounts is delivered to that account's inbox; the sender gets a copy in Sent. Codes that a real
 * service would send by SMS or call are kept in getSentCodes() (and printed).
 */
package standin.mailapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public class MailApiServer {

    static final long INBOX = 0;
    static final long SENT = 500000;
    static final long DRAFTS = 500001;
    static final long TRASH = 500002;
    static final long SPAM = 950;

    private static final int OK = 200;
    private static final int NOT_MODIFIED = 304;
    private static final int BAD_REQUEST = 400;
    private static final int NO_AUTH = 403;
    private static final int NOT_FOUND = 404;
    private static final int FOLDER_LOCKED = 423;
    private static final int SWITCH_TO_IMAP = 723;

    private static final int CODE_LENGTH = 6;
    private static final int CODE_WAIT_SECONDS = 60;
    private static final int MAX_CODE_ATTEMPTS = 3;

    static class Folder {
        long id;
        String name;
        long parentId;
        boolean system;
        String password;
        long lastModified;
    }

    static class Message {
        String id;
        long folderId;
        String from;
        String to;
        String cc = "";
        String bcc = "";
        String subject = "";
        String text = "";
        String html = "";
        long date;
        boolean unread;
        boolean flagged;
        boolean replied;
        boolean forwarded;
        boolean unsubscribed;
        /** The seed's "mailing_list": the message came from a list one can leave. */
        boolean mailingList;
        /** The sender's card as the seed's "meta" gives it. */
        String meta = "";
        int priority = 3;
        String threadId;
        final List<String> attaches = new ArrayList<>();
    }

    static class Filter {
        String id;
        List<String> froms = new ArrayList<>();
        List<String> folders = new ArrayList<>();
        long moveTo;
        boolean markRead;
        boolean enabled = true;
    }

    static class Account {
        String login;
        String password;
        String firstName = "";
        String lastName = "";
        String nickname = "";
        String phone = "";
        String country = "";
        String transport;
        Map<String, Object> imapSettings;
        boolean threads = true;
        byte[] avatar;
        final Map<Long, Folder> folders = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();
        final List<Map<String, Object>> contacts = new ArrayList<>();
        final List<Filter> filters = new ArrayList<>();
        final Map<String, List<String>> cloud = new LinkedHashMap<>();
        final Map<String, PendingCode> codes = new HashMap<>();
        /** The tokens of its phone sign-ins, each good as its password. */
        final Set<String> tokens = new HashSet<>();
        long nextFolderId = 100;
    }

    static class Session {
        final String id;
        final String login;
        final Set<Long> unlockedFolders = new HashSet<>();

        Session(String id, String login) {
            this.id = id;
            this.login = login;
        }
    }

    /**
     * A code sent to a phone for one purpose; confirming it hands out the next token.
     */
    static class PendingCode {
        final String purpose;
        final String phone;
        final String code;
        final String token;
        int attempts;
        int sentCount = 1;

        PendingCode(String purpose, String phone, String code, String token) {
            this.purpose = purpose;
            this.phone = phone;
            this.code = code;
            this.token = token;
        }
    }

    static class Registration {
        final String id;
        final Map<String, String> form;
        final String code;
        String sessionToken;

        Registration(String id, Map<String, String> form, String code) {
            this.id = id;
            this.form = form;
            this.code = code;
        }
    }

    /**
     * What a handler answers: an envelope status with its body, or raw bytes.
     */
    static class Reply {
        final int status;
        final Object body;
        final Map<String, Object> extra = new LinkedHashMap<>();
        String cookie;
        /**
         * Bytes sent as they are, without the envelope.
         */
        byte[] data;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    static class Request {
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final byte[] raw;
        final Map<String, String> cookies;
        final String contentType;

        Request(String path, Map<String, String> query, Map<String, String> form, byte[] raw,
                Map<String, String> cookies, String contentType) {
            this.path = path;
            this.query = query;
            this.form = form;
            this.raw = raw;
            this.cookies = cookies;
            this.contentType = contentType;
        }

        /**
         * A param of the form, else of the query.
         */
        String param(String name) {
            String value = form.get(name);
            return value != null ? value : query.get(name);
        }

        String param(String name, String fallback) {
            String value = param(name);
            return value != null ? value : fallback;
        }

        long longParam(String name, long fallback) {
            String value = param(name);
            if (value == null || value.isEmpty()) {
                return fallback;
            }
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<String, Registration> mRegistrations = new HashMap<>();
    /**
     * The signup code last sent for each free address checked with the whole form.
     */
    private final Map<String, String> mSignupCodes = new HashMap<>();
    private final Map<String, String> mPeopleSessions = new HashMap<>();
    private final Map<String, byte[]> mUploads = new HashMap<>();
    private final List<String> mSentCodes = new ArrayList<>();
    private final List<String> mSentSms = new ArrayList<>();
    private final List<String> mPongs = new ArrayList<>();
    private final Set<String> mPushDevices = new HashSet<>();
    private Map<String, Object> mConfig = new LinkedHashMap<>();
    private List<Object> mAds = new ArrayList<>();
    private final List<String> mAdHits = new ArrayList<>();
    private final List<String> mConfigVersions = new ArrayList<>();
    private long mNextMessageId = 1;
    private long mClock = 1000;
    private HttpServer mServer;

    public MailApiServer() {
        this((InputStream) null);
    }

    /**
     * @param seed the seed file's content; null for the seed.json next to this class
     */
    public MailApiServer(InputStream seed) {
        try {
            InputStream in = seed != null ? seed : openDefaultSeed();
            try {
                loadSeed(new String(readAll(in), "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't read the seed", e);
        }
    }

    private static InputStream openDefaultSeed() throws IOException {
        InputStream in = MailApiServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            in = new FileInputStream(new File("stubs/standin/mailapi/seed.json"));
        }
        return in;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        MailApiServer server = args.length > 1
                ? new MailApiServer(new FileInputStream(args[1])) : new MailApiServer();
        System.out.println("MailApiServer listening on 127.0.0.1:" + server.start(port));
    }

    /**
     * Starts on 127.0.0.1; port 0 takes any free port. Returns the port.
     */
    public synchronized int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    public synchronized int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * The codes sent so far, as "phone code" lines, newest last.
     */
    public synchronized List<String> getSentCodes() {
        return new ArrayList<>(mSentCodes);
    }

    /**
     * The invitations sent by SMS so far, as "phone message type" lines.
     */
    public synchronized List<String> getSentSms() {
        return new ArrayList<>(mSentSms);
    }

    /**
     * Sets the ad configuration (a JSON array of ad contents, as "ads" of the seed); the statistic
     * links in it may point at /api/v1/ads/track?event=..., whose hits {@link #getAdHits()} lists.
     */
    @SuppressWarnings("unchecked")
    public synchronized void setAds(String json) {
        mAds = (List<Object>) Json.parse(json);
    }

    /**
     * The events of the ad statistic links called so far, oldest first.
     */
    public synchronized List<String> getAdHits() {
        return new ArrayList<>(mAdHits);
    }

    /**
     * The app versions the configuration requests named so far, oldest first.
     */
    public synchronized List<String> getConfigAppVersions() {
        return new ArrayList<>(mConfigVersions);
    }

    public synchronized List<String> getPongs() {
        return new ArrayList<>(mPongs);
    }

    public synchronized boolean hasAccount(String login) {
        return mAccounts.containsKey(login);
    }

    /**
     * Whether the account shows its mail as threads, as settings/threads answers it.
     */
    public synchronized boolean isThreadsEnabled(String login) {
        return mAccounts.get(login).threads;
    }

    /**
     * The subjects of the messages in a folder of an account, newest first.
     */
    public synchronized List<String> getSubjects(String login, long folderId) {
        List<String> subjects = new ArrayList<>();
        for (Message message : sorted(mAccounts.get(login).messages, folderId)) {
            subjects.add(message.subject);
        }
        return subjects;
    }

    /**
     * The files of the messages in a folder of an account, by name.
     */
    public synchronized Map<String, byte[]> getFiles(String login, long folderId) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (Message message : sorted(mAccounts.get(login).messages, folderId)) {
            for (String id : message.attaches) {
                files.put(id.substring(id.indexOf('-') + 1), mUploads.get(id));
            }
        }
        return files;
    }

    /**
     * The names of the folders of an account, in their order.
     */
    public synchronized List<String> getFolderNames(String login) {
        List<String> names = new ArrayList<>();
        for (Folder folder : mAccounts.get(login).folders.values()) {
            names.add(folder.name);
        }
        return names;
    }

    // ---------------------------------------------------------------------------------------
    // seed

    @SuppressWarnings("unchecked")
    private void loadSeed(String text) {
        Map<String, Object> seed = (Map<String, Object>) Json.parse(text);
        if (seed.get("config") != null) {
            mConfig = (Map<String, Object>) seed.get("config");
        }
        mAds = new ArrayList<>(list(seed.get("ads")));
        for (Object a : list(seed.get("accounts"))) {
            Map<String, Object> json = (Map<String, Object>) a;
            Account account = new Account();
            account.login = str(json.get("login"));
            account.password = str(json.get("password"));
            account.firstName = str(json.get("first_name"));
            account.lastName = str(json.get("last_name"));
            account.nickname = str(json.get("nickname"));
            account.phone = str(json.get("phone"));
            account.country = str(json.get("country"));
            account.transport = (String) json.get("transport");
            account.imapSettings = (Map<String, Object>) json.get("imap_settings");
            account.threads = !Boolean.FALSE.equals(json.get("threads"));
            for (Object f : list(json.get("folders"))) {
                Map<String, Object> fj = (Map<String, Object>) f;
                Folder folder = new Folder();
                folder.id = ((Number) fj.get("id")).longValue();
                folder.name = str(fj.get("name"));
                folder.system = Boolean.TRUE.equals(fj.get("system"));
                folder.password = (String) fj.get("password");
                folder.parentId = fj.get("parent") != null ? ((Number) fj.get("parent")).longValue() : 0;
                folder.lastModified = ++mClock;
                account.folders.put(folder.id, folder);
                if (!folder.system) {
                    account.nextFolderId = Math.max(account.nextFolderId, folder.id + 1);
                }
            }
            for (Object m : list(json.get("messages"))) {
                Map<String, Object> mj = (Map<String, Object>) m;
                Message message = newMessage(((Number) mj.get("folder")).longValue());
                message.from = str(mj.get("from"));
                message.to = str(mj.get("to"));
                message.subject = str(mj.get("subject"));
                message.text = str(mj.get("text"));
                message.html = mj.get("html") != null ? str(mj.get("html")) : "<p>" + message.text + "</p>";
                message.date = ((Number) mj.get("date")).longValue();
                message.unread = Boolean.TRUE.equals(mj.get("unread"));
                message.flagged = Boolean.TRUE.equals(mj.get("flagged"));
                message.mailingList = Boolean.TRUE.equals(mj.get("mailing_list"));
                message.meta = str(mj.get("meta"));
                message.threadId = mj.get("thread") != null ? str(mj.get("thread")) : "t" + message.id;
                for (Object f : list(mj.get("attachments"))) {
                    // a file as an upload would leave it: {name, base64}
                    Map<String, Object> fj = (Map<String, Object>) f;
                    String fileId = "file" + (mUploads.size() + 1) + "-" + str(fj.get("name"));
                    mUploads.put(fileId, java.util.Base64.getDecoder().decode(str(fj.get("base64"))));
                    message.attaches.add(fileId);
                }
                account.messages.add(message);
            }
            for (Object c : list(json.get("contacts"))) {
                account.contacts.add((Map<String, Object>) c);
            }
            for (Object f : list(json.get("filters"))) {
                Map<String, Object> fj = (Map<String, Object>) f;
                Filter filter = new Filter();
                filter.id = str(fj.get("id"));
                for (Object from : list(fj.get("from"))) {
                    filter.froms.add(str(from));
                }
                for (Object folder : list(fj.get("folders"))) {
                    filter.folders.add(String.valueOf(folder));
                }
                filter.moveTo = fj.get("move_to") != null ? ((Number) fj.get("move_to")).longValue() : INBOX;
                filter.markRead = Boolean.TRUE.equals(fj.get("mark_read"));
                account.filters.add(filter);
            }
            mAccounts.put(account.login, account);
        }
    }

    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }

    private static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request request = readRequest(exchange);
            Reply reply;
            synchronized (this) {
                reply = route(request, exchange);
            }
            if (reply == null) {
                send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"), null);
                return;
            }
            if (reply.data != null) {
                send(exchange, 200, "application/octet-stream", reply.data, reply.cookie);
                return;
            }
            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("status", reply.status);
            envelope.put("body", reply.body);
            envelope.putAll(reply.extra);
            send(exchange, 200, "application/json; charset=UTF-8", Json.write(envelope).getBytes("UTF-8"), reply.cookie);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"), null);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data, String cookie) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static Request readRequest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        byte[] raw = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                ? parseForm(new String(raw, "UTF-8")) : new HashMap<String, String>();
        Map<String, String> cookies = new HashMap<>();
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String part : header.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                    }
                }
            }
        }
        return new Request(decode(path), query, form, raw, cookies, contentType);
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                params.put(decode(pair), "");
            } else {
                params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static byte[] defaultAvatar(int width, int height) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Math.max(width, 1), Math.max(height, 1),
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Reply ok(Object body) {
        return new Reply(OK, body);
    }

    private static Reply raw(byte[] data) {
        Reply reply = new Reply(OK, null);
        reply.data = data;
        return reply;
    }

    private static Reply status(int status) {
        return new Reply(status, new LinkedHashMap<String, Object>());
    }

    private static Reply error(int status, String key) {
        return new Reply(status, map("error", key));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    // ---------------------------------------------------------------------------------------
    // routes

    private Reply route(Request r, HttpExchange exchange) {
        String prefix = "/api/v1/";
        if (r.path.startsWith("/avatar/")) {
            Account owner = mAccounts.get(r.path.substring("/avatar/".length()));
            return owner != null && owner.avatar != null ? raw(owner.avatar) : null;
        }
        if (r.path.equals("/avatar")) {
            // the avatar host: the uploaded picture of an account, else a plain default picture
            Account owner = mAccounts.get(r.param("email", ""));
            return owner != null && owner.avatar != null ? raw(owner.avatar)
                    : raw(defaultAvatar((int) r.longParam("width", 90), (int) r.longParam("height", 90)));
        }
        if (!r.path.startsWith(prefix)) {
            return null;
        }
        String p = r.path.substring(prefix.length());
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        // requests that need no session
        if (p.equals("auth/login")) {
            return login(r);
        } else if (p.equals("auth/sms")) {
            return smsLogin(r);
        } else if (p.equals("ads")) {
            // the ad contents as configured; none (no ad) unless the seed or setAds gives some
            return ok(map("ads", mAds));
        } else if (p.equals("ads/track")) {
            mAdHits.add(r.param("event", ""));
            return ok(map());
        } else if (p.equals("config")) {
            mConfigVersions.add(r.param("app_version", ""));
            return ok(mConfig);
        } else if (p.equals("stat/appstart")) {
            return ok(map());
        } else if (p.startsWith("user/exists")) {
            return userExists(r);
        } else if (p.startsWith("user/signup")) {
            return signup(p.substring("user/signup".length()), r, exchange);
        } else if (p.equals("preview")) {
            // the image of an uploaded file; none gives HTTP 404, which the app reads as "no image"
            byte[] image = mUploads.get(r.param("id", ""));
            return image != null ? raw(image) : null;
        } else if (p.equals("push/pong")) {
            mPongs.add(r.param("id", ""));
            return ok(map());
        }
        Session session = mSessions.get(r.cookies.get("Mpop"));
        if (session == null) {
            return status(NO_AUTH);
        }
        String email = r.query.get("email");
        if (email != null && !email.equals(session.login)) {
            return status(NO_AUTH);
        }
        Account account = mAccounts.get(session.login);
        if (account == null) {
            return status(NO_AUTH);
        }
        switch (p) {
            case "auth/logout":
                mSessions.remove(session.id);
                return ok(map());
            case "auth/terminate":
                return terminate(session);
            case "folders":
                return folders(account);
            case "folders/create":
                return createFolder(account, r);
            case "folders/update":
                return updateFolder(account, r);
            case "folders/delete":
                return deleteFolder(account, r);
            case "folders/clear":
                return clearFolder(account, r);
            case "folders/login":
                return folderLogin(account, session, r);
            case "messages":
                return messages(account, session, r);
            case "messages/message":
                return message(account, session, r);
            case "messages/mark":
                return mark(account, r, false);
            case "messages/move":
                return move(account, r);
            case "messages/unsubscribe":
                return unsubscribe(account, r);
            case "messages/search":
            case "messages/find":
                return search(account, session, r, p.equals("messages/find"));
            case "messages/send":
                return send(account, r.param("to", ""), r.param("cc", ""), r.param("bcc", ""), r.param("subject", ""),
                        r.param("body_text", ""), r.param("body_html", ""), r.param("reply"), r.param("forward"),
                        r.param("draft"), r.param("attaches"), (int) r.longParam("priority", 3));
            case "messages/draft":
                return saveDraft(account, r.param("to", ""), r.param("cc", ""), r.param("bcc", ""), r.param("subject", ""),
                        r.param("body_text", ""), r.param("body_html", ""), r.param("draft", r.param("id")));
            case "messages/redirect":
                return redirect(account, r.param("id"), r.param("to", ""));
            case "messages/form":
                return form(account, r);
            case "messages/attach":
                return attach(account, r);
            case "messages/attach/remove":
                return removeAttach(account, r);
            case "messages/attach/file":
                return attachFile(account, r);
            case "messages/links":
                return ok(map("links", new ArrayList<Object>()));
            case "upload":
                return upload(r);
            case "threads":
                return threads(account, session, r);
            case "threads/thread":
                return thread(account, r);
            case "threads/mark":
                return mark(account, r, true);
            case "threads/move":
                return moveThreads(account, r, r.longParam("folder", INBOX));
            case "threads/spam":
                return moveThreads(account, r, SPAM);
            case "threads/unspam":
                return moveThreads(account, r, INBOX);
            case "threads/remove":
                return moveThreads(account, r, TRASH);
            case "filters":
                return filters(account);
            case "filters/add":
                return saveFilter(account, r, new Filter());
            case "filters/update":
                return updateFilter(account, r);
            case "filters/delete":
                return deleteFilters(account, r);
            case "settings/threads":
                return ok(map("threads", account.threads));
            case "settings/threads/save":
                account.threads = Boolean.parseBoolean(r.param("threads", "false"));
                return ok(map());
            case "user/profile":
                return ok(map("first_name", account.firstName, "last_name", account.lastName, "nickname",
                        account.nickname, "phone", account.phone, "avatar", account.avatar != null
                                ? "http://127.0.0.1:" + getPort() + "/avatar/" + account.login : "", "country", account.country));
            case "user/name":
                account.firstName = r.param("first_name", "");
                account.lastName = r.param("last_name", "");
                return ok(map());
            case "user/avatar":
                return avatar(account, r);
            case "user/delete":
                return sendCode(account, "delete_account", account.phone);
            case "user/delete/confirm":
                return deleteConfirm(account, session, r);
            case "user/phone/check":
                return sendCode(account, "check_phone", account.phone);
            case "user/phone/check/confirm":
                return confirmCode(account, "check_phone", r);
            case "user/phone/change":
                return changePhone(account, r);
            case "user/phone/change/confirm":
                return changePhoneConfirm(account, r);
            case "user/phone/call":
                return call(account, r);
            case "addressbook":
                return ok(map("contacts", account.contacts));
            case "people/session":
                return peopleSession(account);
            case "people/search":
                return people(account, r);
            case "suggestions":
                return suggestions(account, r);
            case "share/mail":
                return shareMail(account, r);
            case "share/sms":
                return shareSms(r);
            case "cloud/save":
                return saveToCloud(account, r);
            case "push/unregister":
                mPushDevices.remove(account.login + "/" + r.param("device_id", ""));
                return ok(map());
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // sessions

    private Reply login(Request r) {
        Account account = mAccounts.get(r.param("Login", ""));
        if (account == null || !account.password.equals(r.param("Password", ""))
                && !account.tokens.contains(r.param("Password", ""))) {
            return status(NO_AUTH);
        }
        if ("imap".equals(account.transport)) {
            return new Reply(SWITCH_TO_IMAP, map("imap_settings", account.imapSettings));
        }
        Session session = newSession(account.login);
        Reply reply = ok(map("session", session.id));
        reply.cookie = "Mpop=" + session.id + "; Path=/";
        return reply;
    }

    /**
     * Sign-in by phone. With a phone only, a code goes by SMS (or, with "call", by a call) to the
     * account of that phone; with the code too, a right one hands out the account's login and a
     * token that signs it in as its password would (a wrong code counts, see checkCode).
     */
    private Reply smsLogin(Request r) {
        String phone = r.param("phone", "").replaceAll("[^+0-9]", "");
        Account account = null;
        for (Account candidate : mAccounts.values()) {
            if (!phone.isEmpty() && phone.equals(candidate.phone.replaceAll("[^+0-9]", ""))) {
                account = candidate;
            }
        }
        if (account == null) {
            return error(BAD_REQUEST, "unknown_phone");
        }
        if (r.param("code") == null) {
            issueCode(account, "sms_login", account.phone);
            return ok(map("phone", account.phone, "code_length", CODE_LENGTH, "wait_seconds", CODE_WAIT_SECONDS));
        }
        Reply refused = checkCode(account, "sms_login", r);
        if (refused != null) {
            return refused;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        account.tokens.add(token);
        return ok(map("login", account.login, "token", token));
    }

    private Session newSession(String login) {
        Session session = new Session(UUID.randomUUID().toString().replace("-", ""), login);
        mSessions.put(session.id, session);
        return session;
    }

    private Reply terminate(Session current) {
        List<String> others = new ArrayList<>();
        for (Session session : mSessions.values()) {
            if (session.login.equals(current.login) && session != current) {
                others.add(session.id);
            }
        }
        for (String id : others) {
            mSessions.remove(id);
        }
        return ok(map("terminated", others.size()));
    }

    // ---------------------------------------------------------------------------------------
    // folders

    private Map<String, Object> folderJson(Account account, Folder folder) {
        int unread = 0;
        int total = 0;
        for (Message message : account.messages) {
            if (message.folderId == folder.id) {
                total++;
                if (message.unread) {
                    unread++;
                }
            }
        }
        return map("Id", folder.id, "Name", folder.name, "Unread", unread, "Messages", total,
                "Secure", folder.password != null ? 1 : 0, "ParentId", folder.parentId,
                "IsSubfolder", folder.parentId != 0 ? 1 : 0);
    }

    private Reply folders(Account account) {
        List<Object> folders = new ArrayList<>();
        for (Folder folder : account.folders.values()) {
            folders.add(folderJson(account, folder));
        }
        return ok(map("folders", folders));
    }

    private Reply createFolder(Account account, Request r) {
        String name = r.param("name", "").trim();
        if (name.isEmpty() || findFolder(account, name) != null) {
            return new Reply(BAD_REQUEST, map("name", map("error", name.isEmpty() ? "required" : "invalid")));
        }
        Folder folder = new Folder();
        folder.id = account.nextFolderId++;
        folder.name = name;
        folder.parentId = r.longParam("parent", 0);
        folder.lastModified = ++mClock;
        account.folders.put(folder.id, folder);
        return ok(map("id", folder.id));
    }

    private static Folder findFolder(Account account, String name) {
        for (Folder folder : account.folders.values()) {
            if (folder.name.equalsIgnoreCase(name)) {
                return folder;
            }
        }
        return null;
    }

    private Reply updateFolder(Account account, Request r) {
        Folder folder = account.folders.get(r.longParam("folder", -1));
        String name = r.param("name", "").trim();
        if (folder == null || folder.system || name.isEmpty()) {
            return error(BAD_REQUEST, "invalid_folder");
        }
        folder.name = name;
        return ok(map("id", folder.id));
    }

    private Reply deleteFolder(Account account, Request r) {
        Folder folder = account.folders.get(r.longParam("folder", -1));
        if (folder == null || folder.system) {
            return error(BAD_REQUEST, "invalid_folder");
        }
        // its mail goes to the trash
        for (Message message : account.messages) {
            if (message.folderId == folder.id) {
                moveTo(account, message, TRASH);
            }
        }
        account.folders.remove(folder.id);
        return ok(map("id", folder.id));
    }

    private Reply clearFolder(Account account, Request r) {
        long folderId = r.longParam("folder", -1);
        if (!account.folders.containsKey(folderId)) {
            return error(BAD_REQUEST, "invalid_folder");
        }
        List<Message> keep = new ArrayList<>();
        for (Message message : account.messages) {
            if (message.folderId != folderId) {
                keep.add(message);
            }
        }
        account.messages.clear();
        account.messages.addAll(keep);
        touch(account, folderId);
        return ok(map());
    }

    private Reply folderLogin(Account account, Session session, Request r) {
        Folder folder = account.folders.get(r.longParam("folder", -1));
        if (folder == null) {
            return error(BAD_REQUEST, "invalid_folder");
        }
        if (folder.password != null && !folder.password.equals(r.param("password", ""))) {
            return status(FOLDER_LOCKED);
        }
        session.unlockedFolders.add(folder.id);
        return ok(map());
    }

    private static boolean isLocked(Account account, Session session, long folderId) {
        Folder folder = account.folders.get(folderId);
        return folder != null && folder.password != null && !session.unlockedFolders.contains(folderId);
    }

    private void touch(Account account, long folderId) {
        Folder folder = account.folders.get(folderId);
        if (folder != null) {
            folder.lastModified = ++mClock;
        }
    }

    // ---------------------------------------------------------------------------------------
    // messages

    private Message newMessage(long folderId) {
        Message message = new Message();
        // the service's ids grow with time and keep one width: the app sorts and pages by them as strings
        message.id = String.format("%020d", mNextMessageId++);
        message.folderId = folderId;
        message.date = System.currentTimeMillis() / 1000L;
        return message;
    }

    private static List<Message> sorted(List<Message> messages, long folderId) {
        List<Message> result = new ArrayList<>();
        for (Message message : messages) {
            if (message.folderId == folderId) {
                result.add(message);
            }
        }
        sortByDate(result);
        return result;
    }

    private static void sortByDate(List<Message> messages) {
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                int byDate = Long.compare(b.date, a.date);
                return byDate != 0 ? byDate : Long.compare(Long.parseLong(b.id), Long.parseLong(a.id));
            }
        });
    }

    private static <T> List<T> page(List<T> items, long offset, long limit) {
        int from = (int) Math.min(Math.max(offset, 0), items.size());
        int to = limit > 0 ? (int) Math.min(items.size(), from + limit) : items.size();
        return new ArrayList<>(items.subList(from, to));
    }

    private static Map<String, Object> messageJson(Message message) {
        String snippet = message.text.length() > 100 ? message.text.substring(0, 100) : message.text;
        return map("id", message.id, "folder", message.folderId, "subject", message.subject, "from", message.from,
                "to", message.to, "date", message.date, "unread", message.unread, "flagged", message.flagged,
                "replied", message.replied, "forwarded", message.forwarded, "attach", !message.attaches.isEmpty(),
                "snippet", snippet, "thread", message.threadId, "priority", message.priority);
    }

    private static Message findMessage(Account account, String id) {
        for (Message message : account.messages) {
            if (message.id.equals(id)) {
                return message;
            }
        }
        return null;
    }

    private Reply messages(Account account, Session session, Request r) {
        long folderId = r.longParam("folder", INBOX);
        Folder folder = account.folders.get(folderId);
        if (folder == null) {
            return error(BAD_REQUEST, "invalid_folder");
        }
        if (isLocked(account, session, folderId)) {
            return status(FOLDER_LOCKED);
        }
        long lastModified = r.longParam("last_modified", 0);
        // the stamp is the first page's: a deeper page (load more) is sent whatever it says
        if (lastModified > 1 && lastModified == folder.lastModified && r.longParam("offset", 0) == 0) {
            return status(NOT_MODIFIED);
        }
        List<Object> messages = new ArrayList<>();
        for (Message message : page(sorted(account.messages, folderId), r.longParam("offset", 0), r.longParam("limit", 0))) {
            messages.add(messageJson(message));
        }
        // the folder list with it, which the app merges whole (after a folder is created, renamed or deleted)
        List<Object> folders = new ArrayList<>();
        for (Folder one : account.folders.values()) {
            folders.add(folderJson(account, one));
        }
        return ok(map("messages", messages, "folder", folderJson(account, folder), "folders", folders,
                "last_modified", folder.lastModified));
    }

    private Reply message(Account account, Session session, Request r) {
        Message message = findMessage(account, r.param("id", ""));
        if (message == null) {
            return status(NOT_FOUND);
        }
        if (isLocked(account, session, message.folderId)) {
            return status(FOLDER_LOCKED);
        }
        Map<String, Object> json = messageJson(message);
        json.put("cc", message.cc);
        json.put("bcc", message.bcc);
        json.put("reply_to", message.from);
        json.put("body_text", message.text);
        json.put("body_html", message.html);
        json.put("has_images", message.html.matches("(?is).*<img[^>]+src\\s*=\\s*[\"']?https?:.*"));
        json.put("meta", message.meta);
        json.put("can_unsubscribe", message.mailingList && !message.unsubscribed);
        json.put("attachments", attachmentsJson(message));
        return ok(map("message", json));
    }

    /**
     * The message's files, each with the link that downloads it from this server.
     */
    private List<Object> attachmentsJson(Message message) {
        List<Object> attachments = new ArrayList<>();
        for (String id : message.attaches) {
            String name = id.substring(id.indexOf('-') + 1);
            String type = java.net.URLConnection.guessContentTypeFromName(name);
            byte[] data = mUploads.get(id);
            try {
                attachments.add(map("id", id, "name", name, "content_type", type != null ? type : "application/octet-stream",
                        "size", data != null ? data.length : 0, "href", "http://127.0.0.1:" + mServer.getAddress().getPort()
                                + "/api/v1/messages/attach/file?message=" + message.id + "&id=" + java.net.URLEncoder.encode(id, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return attachments;
    }

    /**
     * A file of the message, as its link in the message's answer gives it.
     */
    private Reply attachFile(Account account, Request r) {
        Message message = findMessage(account, r.param("message", ""));
        String id = r.param("id", "");
        return message != null && message.attaches.contains(id) && mUploads.containsKey(id) ? raw(mUploads.get(id)) : null;
    }

    /**
     * Applies the operations UNREAD_SET, UNREAD_UNSET, FLAG_SET, FLAG_UNSET to the messages (or,
     * for threads, the "thread:folder" items) they name.
     */
    private Reply mark(Account account, Request r, boolean threads) {
        String[] operations = {"UNREAD_SET", "UNREAD_UNSET", "FLAG_SET", "FLAG_UNSET"};
        for (String operation : operations) {
            for (Message message : threads ? threadMessages(account, r.param(operation)) : byIds(account, r.param(operation))) {
                if (operation.startsWith("UNREAD")) {
                    message.unread = operation.endsWith("_SET");
                } else {
                    message.flagged = operation.endsWith("_SET");
                }
                touch(account, message.folderId);
            }
        }
        return ok(map());
    }

    private static List<Message> byIds(Account account, String ids) {
        List<Message> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        for (String id : ids.split(",")) {
            Message message = findMessage(account, id.trim());
            if (message != null) {
                result.add(message);
            }
        }
        return result;
    }

    private static List<Message> threadMessages(Account account, String items) {
        List<Message> result = new ArrayList<>();
        if (items == null || items.isEmpty()) {
            return result;
        }
        for (String item : items.split(",")) {
            String[] parts = item.trim().split(":");
            for (Message message : account.messages) {
                if (message.threadId.equals(parts[0])
                        && (parts.length < 2 || String.valueOf(message.folderId).equals(parts[1]))) {
                    result.add(message);
                }
            }
        }
        return result;
    }

    private void moveTo(Account account, Message message, long folderId) {
        touch(account, message.folderId);
        message.folderId = folderId;
        touch(account, folderId);
    }

    private Reply move(Account account, Request r) {
        long folderId = r.longParam("folder", -1);
        if (!account.folders.containsKey(folderId)) {
            return error(BAD_REQUEST, "invalid_folder");
        }
        for (Message message : byIds(account, r.param("ids"))) {
            moveTo(account, message, folderId);
        }
        return ok(map());
    }

    private Reply moveThreads(Account account, Request r, long folderId) {
        if (!account.folders.containsKey(folderId)) {
            return error(BAD_REQUEST, "invalid_folder");
        }
        for (Message message : threadMessages(account, r.param("threads"))) {
            moveTo(account, message, folderId);
        }
        return ok(map());
    }

    private Reply unsubscribe(Account account, Request r) {
        for (Message message : byIds(account, r.param("ids"))) {
            message.unsubscribed = true;
            // the list's messages go to spam, as the app moves them on its side
            moveTo(account, message, SPAM);
        }
        return ok(map());
    }

    // ---------------------------------------------------------------------------------------
    // threads

    private Reply threads(Account account, Session session, Request r) {
        long folderId = r.longParam("folder", INBOX);
        Folder folder = account.folders.get(folderId);
        if (folder == null) {
            return error(BAD_REQUEST, "invalid_folder");
        }
        if (isLocked(account, session, folderId)) {
            return status(FOLDER_LOCKED);
        }
        long lastModified = r.longParam("last_modified", 0);
        // the stamp is the first page's: a deeper page (load more) is sent whatever it says
        if (lastModified > 1 && lastModified == folder.lastModified && r.longParam("offset", 0) == 0) {
            return status(NOT_MODIFIED);
        }
        // threads in the order of their newest message in the folder
        Map<String, List<Message>> byThread = new LinkedHashMap<>();
        for (Message message : sorted(account.messages, folderId)) {
            List<Message> thread = byThread.get(message.threadId);
            if (thread == null) {
                thread = new ArrayList<>();
                byThread.put(message.threadId, thread);
            }
            thread.add(message);
        }
        List<Object> threads = new ArrayList<>();
        for (String threadId : page(new ArrayList<>(byThread.keySet()), r.longParam("offset", 0), r.longParam("limit", 0))) {
            List<Message> inFolder = byThread.get(threadId);
            List<Message> all = new ArrayList<>();
            for (Message message : account.messages) {
                if (message.threadId.equals(threadId)) {
                    all.add(message);
                }
            }
            Message newest = inFolder.get(0);
            int unread = 0;
            int flagged = 0;
            boolean attach = false;
            for (Message message : inFolder) {
                unread += message.unread ? 1 : 0;
                flagged += message.flagged ? 1 : 0;
                attach |= !message.attaches.isEmpty();
            }
            Map<String, Object> representation = map("folder", folderId, "subject", newest.subject,
                    "snippet", messageJson(newest).get("snippet"), "from", newest.from, "to", newest.to,
                    "date", newest.date, "unread", unread, "flagged", flagged, "length", inFolder.size(),
                    "attach", attach, "replied", newest.replied, "forwarded", newest.forwarded,
                    "last_message", newest.id);
            threads.add(map("id", threadId, "priority", newest.priority, "length", all.size(),
                    "representations", Collections.singletonList(representation)));
        }
        // the thread status answer carries the counters of all folders, as the app merges them whole
        List<Object> folders = new ArrayList<>();
        for (Folder one : account.folders.values()) {
            folders.add(folderJson(account, one));
        }
        return ok(map("threads", threads, "folder", folderJson(account, folder), "folders", folders,
                "last_modified", folder.lastModified));
    }

    private Reply thread(Account account, Request r) {
        String threadId = r.param("thread", "");
        List<Message> all = new ArrayList<>();
        for (Message message : account.messages) {
            if (message.threadId.equals(threadId)) {
                all.add(message);
            }
        }
        sortByDate(all);
        List<Object> messages = new ArrayList<>();
        for (Message message : page(all, r.longParam("offset", 0), r.longParam("limit", 0))) {
            messages.add(messageJson(message));
        }
        return ok(map("messages", messages, "last_modified", mClock));
    }

    // ---------------------------------------------------------------------------------------
    // search

    private Reply search(Account account, Session session, Request r, boolean byOffset) {
        List<Message> found = new ArrayList<>();
        String folder = r.param("q_folder");
        if (folder == null && byOffset && r.longParam("folder", -1) >= 0) {
            folder = String.valueOf(r.longParam("folder", -1));
        }
        long begin = date(r, "ddb", "dmb", "dyb", false);
        long end = date(r, "dde", "dme", "dye", true);
        for (Message message : account.messages) {
            if (isLocked(account, session, message.folderId)
                    || (folder != null && !folder.isEmpty() && !folder.equals(String.valueOf(message.folderId)))
                    || !"*".equals(r.param("q_query"))
                            && !contains(message.subject + " " + message.text + " " + message.from + " " + message.to, r.param("q_query"))
                    || !contains(message.from, r.param("q_from"))
                    || !contains(message.to, r.param("q_to"))
                    || !contains(message.subject, r.param("q_subj"))
                    || ("2".equals(r.param("q_flag")) && !message.flagged)
                    || ("1".equals(r.param("q_flag")) && message.flagged)
                    || ("2".equals(r.param("q_read")) && !message.unread)
                    || ("1".equals(r.param("q_read")) && message.unread)
                    || ("1".equals(r.param("q_attach")) && message.attaches.isEmpty())
                    || (begin > 0 && message.date < begin)
                    || (end > 0 && message.date >= end)) {
                continue;
            }
            found.add(message);
        }
        sortByDate(found);
        List<Message> chunk;
        if (byOffset) {
            chunk = page(found, r.longParam("offset", 0), 100);
        } else {
            long size = r.longParam("pagesize", 100);
            chunk = page(found, (r.longParam("page", 1) - 1) * size, size);
        }
        List<Object> messages = new ArrayList<>();
        for (Message message : chunk) {
            messages.add(messageJson(message));
        }
        return ok(map("messages", messages, "total", found.size()));
    }

    private static boolean contains(String text, String query) {
        return query == null || query.isEmpty() || text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    /**
     * The date of day, month (1 to 12, as MailboxSearch sends it) and year params, in seconds; the
     * end date counts its whole day. 0 when the params are absent.
     */
    private static long date(Request r, String day, String month, String year, boolean endOfDay) {
        if (r.param(year) == null) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set((int) r.longParam(year, 1970), (int) r.longParam(month, 1) - 1, (int) r.longParam(day, 1));
        if (endOfDay) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis() / 1000L;
    }

    // ---------------------------------------------------------------------------------------
    // sending

    private static List<String> addresses(String... lists) {
        List<String> result = new ArrayList<>();
        for (String list : lists) {
            if (list == null) {
                continue;
            }
            for (String part : list.split("[,;]")) {
                String address = part.trim();
                int lt = address.indexOf('<');
                int gt = address.indexOf('>');
                if (lt >= 0 && gt > lt) {
                    address = address.substring(lt + 1, gt).trim();
                }
                if (!address.isEmpty()) {
                    result.add(address);
                }
            }
        }
        return result;
    }

    private static boolean isAddress(String address) {
        int at = address.indexOf('@');
        return at > 0 && at == address.lastIndexOf('@') && address.indexOf('.', at) > at + 1 && !address.endsWith(".");
    }

    private Reply send(Account account, String to, String cc, String bcc, String subject, String text, String html,
                       String replyTo, String forwardOf, String draftId, String attaches, int priority) {
        List<String> recipients = addresses(to, cc, bcc);
        if (recipients.isEmpty()) {
            return error(BAD_REQUEST, "empty_recipients");
        }
        for (String recipient : recipients) {
            if (!isAddress(recipient)) {
                return error(BAD_REQUEST, "invalid_recipient");
            }
        }
        Message original = replyTo != null && !replyTo.isEmpty() ? findMessage(account, replyTo) : null;
        Message forwarded = forwardOf != null && !forwardOf.isEmpty() ? findMessage(account, forwardOf) : null;
        String threadId = original != null ? original.threadId : null;
        List<String> files = new ArrayList<>();
        if (attaches != null && !attaches.isEmpty()) {
            files.addAll(Arrays.asList(attaches.split(",")));
        }
        if (forwarded != null) {
            files.addAll(forwarded.attaches);
        }
        Message sent = newMessage(SENT);
        fill(sent, account.login, to, cc, bcc, subject, text, html, priority);
        sent.threadId = threadId != null ? threadId : "t" + sent.id;
        sent.attaches.addAll(files);
        account.messages.add(sent);
        touch(account, SENT);
        for (String recipient : recipients) {
            Account target = mAccounts.get(recipient);
            if (target != null) {
                deliver(target, account.login, to, cc, subject, text, html, priority, files,
                        original != null && recipient.equals(original.from) ? threadId : null);
            }
        }
        if (original != null) {
            original.replied = true;
            touch(account, original.folderId);
        }
        if (forwarded != null) {
            forwarded.forwarded = true;
            touch(account, forwarded.folderId);
        }
        removeDraft(account, draftId);
        return ok(map("message_id", sent.id));
    }

    private static void fill(Message message, String from, String to, String cc, String bcc, String subject,
                             String text, String html, int priority) {
        message.from = from;
        message.to = to;
        message.cc = cc != null ? cc : "";
        message.bcc = bcc != null ? bcc : "";
        message.subject = subject != null ? subject : "";
        message.text = text != null && !text.isEmpty() ? text : stripTags(html);
        message.html = html != null && !html.isEmpty() ? html : message.text;
        message.priority = priority;
    }

    private static String stripTags(String html) {
        return html == null ? "" : html.replaceAll("<[^>]*>", "").trim();
    }

    /**
     * Files an incoming message in the account's inbox, or where its filters say.
     */
    private void deliver(Account target, String from, String to, String cc, String subject, String text, String html,
                         int priority, List<String> files, String threadId) {
        Message message = newMessage(INBOX);
        fill(message, from, to, cc, "", subject, text, html, priority);
        message.unread = true;
        message.attaches.addAll(files);
        message.threadId = threadId != null ? threadId : "t" + message.id;
        for (Filter filter : target.filters) {
            if (filter.enabled && (filter.folders.isEmpty() || filter.folders.contains(String.valueOf(INBOX)))) {
                for (String filterFrom : filter.froms) {
                    if (from.equalsIgnoreCase(filterFrom.trim()) && target.folders.containsKey(filter.moveTo)) {
                        message.folderId = filter.moveTo;
                        message.unread = !filter.markRead;
                    }
                }
            }
        }
        target.messages.add(message);
        touch(target, message.folderId);
    }

    private void removeDraft(Account account, String draftId) {
        Message draft = draftId != null && !draftId.isEmpty() ? findMessage(account, draftId) : null;
        if (draft != null && draft.folderId == DRAFTS) {
            account.messages.remove(draft);
            touch(account, DRAFTS);
        }
    }

    private Reply saveDraft(Account account, String to, String cc, String bcc, String subject, String text,
                            String html, String draftId) {
        Message draft = draftId != null && !draftId.isEmpty() ? findMessage(account, draftId) : null;
        if (draft == null || draft.folderId != DRAFTS) {
            draft = newMessage(DRAFTS);
            draft.threadId = "t" + draft.id;
            account.messages.add(draft);
        }
        fill(draft, account.login, to, cc, bcc, subject, text, html, 3);
        draft.date = System.currentTimeMillis() / 1000L;
        touch(account, DRAFTS);
        return ok(map("message_id", draft.id));
    }

    private Reply redirect(Account account, String id, String to) {
        Message message = id != null ? findMessage(account, id) : null;
        if (message == null) {
            return status(NOT_FOUND);
        }
        List<String> recipients = addresses(to);
        if (recipients.isEmpty()) {
            return error(BAD_REQUEST, "empty_recipients");
        }
        for (String recipient : recipients) {
            Account target = mAccounts.get(recipient);
            if (target != null) {
                deliver(target, message.from, message.to, message.cc, message.subject, message.text, message.html,
                        message.priority, message.attaches, null);
            }
        }
        return ok(map("message_id", message.id));
    }

    /**
     * The legacy form: func_name "send", "message_to_draft" or "ajax_bounce_msg".
     */
    private Reply form(Account account, Request r) {
        String func = r.param("func_name", "send");
        boolean html = "1".equals(r.param("HTMLMessage"));
        String body = r.param("Body", "");
        if ("ajax_bounce_msg".equals(func)) {
            return redirect(account, r.param("id"), r.param("RedirectTo", ""));
        } else if ("message_to_draft".equals(func) || "1".equals(r.param("draft"))) {
            return saveDraft(account, r.param("To", ""), r.param("CC", ""), r.param("BCC", ""), r.param("Subject", ""),
                    html ? "" : body, html ? body : "", r.param("draft_msg", r.param("message")));
        }
        return send(account, r.param("To", ""), r.param("CC", ""), r.param("BCC", ""), r.param("Subject", ""),
                html ? "" : body, html ? body : "", r.param("re_msg"), r.param("fwd_msg"), r.param("draft_msg"),
                null, 3);
    }

    private Reply attach(Account account, Request r) {
        Message message = findMessage(account, r.param("message", ""));
        String fileId = storeUpload(r);
        if (message != null) {
            message.attaches.add(fileId);
            touch(account, message.folderId);
        }
        return ok(map("file_id", fileId));
    }

    private Reply removeAttach(Account account, Request r) {
        Message message = findMessage(account, r.param("message", ""));
        if (message == null || !message.attaches.remove(r.param("attach", ""))) {
            return status(NOT_FOUND);
        }
        touch(account, message.folderId);
        return ok(map());
    }

    private String storeUpload(Request r) {
        String fileId = "file" + (mUploads.size() + 1) + "-" + r.param("name", "attach");
        mUploads.put(fileId, r.raw);
        return fileId;
    }

    private Reply upload(Request r) {
        return ok(map("file_id", storeUpload(r)));
    }

    private Reply saveToCloud(Account account, Request r) {
        Message message = findMessage(account, r.param("message", ""));
        String folder = r.param("folder", "");
        List<String> saved = new ArrayList<>();
        if (message != null) {
            List<String> files = account.cloud.get(folder);
            if (files == null) {
                files = new ArrayList<>();
                account.cloud.put(folder, files);
            }
            for (String id : r.param("ids", "").split(",")) {
                if (!id.isEmpty() && message.attaches.contains(id)) {
                    files.add(id);
                    saved.add(id);
                }
            }
        }
        return ok(map("saved", saved, "destination", folder));
    }

    // ---------------------------------------------------------------------------------------
    // filters

    private static Map<String, Object> filterJson(Filter filter) {
        List<Object> conditions = new ArrayList<>();
        for (String from : filter.froms) {
            conditions.add(map("name", "from", "value", from));
        }
        return map("id", filter.id, "move_to", filter.moveTo, "mark_read", filter.markRead, "enabled", filter.enabled,
                "conditions", conditions, "folders", filter.folders);
    }

    private Reply filters(Account account) {
        List<Object> filters = new ArrayList<>();
        for (Filter filter : account.filters) {
            filters.add(filterJson(filter));
        }
        return ok(map("filters", filters));
    }

    private Reply saveFilter(Account account, Request r, Filter filter) {
        List<String> froms = addresses(r.param("from", ""));
        if (froms.isEmpty()) {
            return new Reply(BAD_REQUEST, map("from", map("error", "required")));
        }
        long moveTo = r.longParam("move_to", INBOX);
        if (!account.folders.containsKey(moveTo)) {
            return error(BAD_REQUEST, "invalid_folder");
        }
        filter.froms = froms;
        filter.folders = new ArrayList<>();
        for (String folder : r.param("folders", "").split(",")) {
            if (!folder.trim().isEmpty()) {
                filter.folders.add(folder.trim());
            }
        }
        filter.moveTo = moveTo;
        filter.markRead = Boolean.parseBoolean(r.param("mark_read", "false"));
        if (filter.id == null) {
            filter.id = "f" + UUID.randomUUID().toString().substring(0, 8);
            account.filters.add(filter);
        }
        return ok(map("id", filter.id));
    }

    private Reply updateFilter(Account account, Request r) {
        for (Filter filter : account.filters) {
            if (filter.id.equals(r.param("id"))) {
                return saveFilter(account, r, filter);
            }
        }
        return status(NOT_FOUND);
    }

    private Reply deleteFilters(Account account, Request r) {
        Set<String> ids = new HashSet<>(Arrays.asList(r.param("ids", "").split(",")));
        List<Filter> keep = new ArrayList<>();
        for (Filter filter : account.filters) {
            if (!ids.contains(filter.id)) {
                keep.add(filter);
            }
        }
        account.filters.clear();
        account.filters.addAll(keep);
        return ok(map());
    }

    // ---------------------------------------------------------------------------------------
    // profile and phone

    private Reply avatar(Account account, Request r) {
        if (r.raw.length == 0) {
            return error(BAD_REQUEST, "UNKNOWN_FORMAT");
        }
        account.avatar = r.raw;
        return ok(map());
    }

    private String newCode() {
        StringBuilder code = new StringBuilder();
        java.util.Random random = new java.util.Random();
        for (int i = 0; i < CODE_LENGTH; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    private PendingCode issueCode(Account account, String purpose, String phone) {
        PendingCode previous = account.codes.get(purpose);
        PendingCode code = new PendingCode(purpose, phone, newCode(), UUID.randomUUID().toString());
        if (previous != null) {
            code.sentCount = previous.sentCount + 1;
        }
        account.codes.put(purpose, code);
        String line = phone + " " + code.code;
        mSentCodes.add(line);
        System.out.println("MailApiServer code for " + purpose + ": " + line);
        return code;
    }

    private Reply sendCode(Account account, String purpose, String phone) {
        if (phone == null || phone.isEmpty()) {
            return error(BAD_REQUEST, "no_phone");
        }
        PendingCode code = issueCode(account, purpose, phone);
        return ok(map("login", account.login, "remaining_seconds", CODE_WAIT_SECONDS, "sent_sms_count", code.sentCount,
                "token", code.token));
    }

    /**
     * Checks the code of a purpose; a wrong one counts, and too many end the step.
     */
    private Reply checkCode(Account account, String purpose, Request r) {
        PendingCode pending = account.codes.get(purpose);
        if (pending == null) {
            return error(BAD_REQUEST, "no_code");
        }
        if (!pending.code.equals(r.param("code", ""))) {
            pending.attempts++;
            if (pending.attempts >= MAX_CODE_ATTEMPTS) {
                account.codes.remove(purpose);
                return error(BAD_REQUEST, "attempts_exceeded");
            }
            return error(BAD_REQUEST, "invalid_code");
        }
        account.codes.remove(purpose);
        return null;
    }

    private Reply confirmCode(Account account, String purpose, Request r) {
        PendingCode pending = account.codes.get(purpose);
        Reply refused = checkCode(account, purpose, r);
        if (refused != null) {
            return refused;
        }
        account.codes.put(purpose + "_confirmed", pending);
        return ok(map("token", pending.token));
    }

    private Reply deleteConfirm(Account account, Session session, Request r) {
        Reply refused = checkCode(account, "delete_account", r);
        if (refused != null) {
            return refused;
        }
        mAccounts.remove(account.login);
        List<String> sessions = new ArrayList<>();
        for (Session s : mSessions.values()) {
            if (s.login.equals(account.login)) {
                sessions.add(s.id);
            }
        }
        for (String id : sessions) {
            mSessions.remove(id);
        }
        return ok(map());
    }

    private Reply changePhone(Account account, Request r) {
        PendingCode checked = account.codes.get("check_phone_confirmed");
        if (checked == null || !checked.token.equals(r.param("token"))) {
            return error(BAD_REQUEST, "invalid_token");
        }
        String phone = r.param("phone", "").trim();
        if (phone.isEmpty()) {
            return new Reply(BAD_REQUEST, map("phone", map("error", "required")));
        }
        PendingCode code = issueCode(account, "change_phone", phone);
        return ok(map("token", code.token, "code_length", CODE_LENGTH, "wait_seconds", CODE_WAIT_SECONDS));
    }

    private Reply changePhoneConfirm(Account account, Request r) {
        PendingCode pending = account.codes.get("change_phone");
        Reply refused = checkCode(account, "change_phone", r);
        if (refused != null) {
            return refused;
        }
        account.phone = pending.phone;
        account.codes.remove("check_phone_confirmed");
        return ok(map("token", pending.token));
    }

    /**
     * The code of a step once more, by a call: a new code replaces the old one.
     */
    private Reply call(Account account, Request r) {
        String target = r.param("target", "");
        if (!Arrays.asList("delete_account", "check_phone", "change_phone").contains(target)) {
            return error(BAD_REQUEST, "invalid_target");
        }
        PendingCode pending = account.codes.get(target);
        String phone = pending != null ? pending.phone : r.param("phone", account.phone);
        PendingCode code = issueCode(account, target, phone);
        return ok(map("token", code.token, "code_length", CODE_LENGTH, "wait_seconds", CODE_WAIT_SECONDS));
    }

    // ---------------------------------------------------------------------------------------
    // people, suggestions, sharing

    /**
     * The account's contacts and everyone it has mail from or to.
     */
    private List<Map<String, Object>> people(Account account) {
        Map<String, Map<String, Object>> people = new LinkedHashMap<>();
        for (Map<String, Object> contact : account.contacts) {
            people.put(str(contact.get("email")).toLowerCase(Locale.ROOT), map("name", str(contact.get("name")),
                    "email", str(contact.get("email"))));
        }
        for (Message message : account.messages) {
            for (String address : addresses(message.from, message.to)) {
                String key = address.toLowerCase(Locale.ROOT);
                if (!key.equals(account.login) && !people.containsKey(key)) {
                    people.put(key, map("name", "", "email", address));
                }
            }
        }
        return new ArrayList<>(people.values());
    }

    private Reply peopleSession(Account account) {
        String id = UUID.randomUUID().toString();
        mPeopleSessions.put(id, account.login);
        return ok(map("session_id", id));
    }

    private Reply people(Account account, Request r) {
        if (!account.login.equals(mPeopleSessions.get(r.param("session_id", "")))) {
            return error(BAD_REQUEST, "invalid_session");
        }
        return ok(map("people", people(account)));
    }

    private Reply suggestions(Account account, Request r) {
        String query = r.param("q", "").toLowerCase(Locale.ROOT);
        List<Object> suggestions = new ArrayList<>();
        for (Map<String, Object> person : people(account)) {
            String text = (person.get("name") + " " + person.get("email")).toLowerCase(Locale.ROOT);
            if (text.contains(query)) {
                suggestions.add(map("title", person.get("email"), "order", suggestions.size()));
            }
        }
        return ok(map("suggestions", suggestions));
    }

    private Reply shareMail(Account account, Request r) {
        List<String> recipients = addresses(r.param("to", ""));
        if (recipients.isEmpty()) {
            return error(BAD_REQUEST, "empty_recipients");
        }
        String type = r.param("msg_type", "invite");
        for (String recipient : recipients) {
            Account target = mAccounts.get(recipient);
            if (target != null) {
                deliver(target, account.login, recipient, "", "Invitation",
                        account.login + " invites you (" + type + ").", "", 3, Collections.<String>emptyList(), null);
            }
        }
        return ok(map("sent", recipients.size()));
    }

    private Reply shareSms(Request r) {
        String to = r.param("to", "");
        if (to.isEmpty()) {
            return error(BAD_REQUEST, "empty_recipients");
        }
        for (String phone : to.split(",")) {
            mSentSms.add(phone.trim() + " " + r.param("msg_type", "invite"));
        }
        return ok(map());
    }

    // ---------------------------------------------------------------------------------------
    // registration (replies whose body is a string, as the registration requests read it)

    private static String nameOf(Map<String, String> form, String key) {
        try {
            Object name = Json.parse(form.containsKey("name") ? form.get("name") : "{}");
            return name instanceof Map ? str(((Map<?, ?>) name).get(key)) : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private Reply userExists(Request r) {
        String email = r.param("email", "");
        Map<String, Object> body = new LinkedHashMap<>();
        List<Object> alternatives = new ArrayList<>();
        if (email.isEmpty()) {
            // alternatives built from the name
            String first = nameOf(r.form, "first").toLowerCase(Locale.ROOT);
            String last = nameOf(r.form, "last").toLowerCase(Locale.ROOT);
            for (String candidate : new String[]{first + "." + last, last + "." + first, first + last}) {
                String address = candidate + "@example.test";
                if (!candidate.startsWith(".") && !candidate.endsWith(".") && !mAccounts.containsKey(address)) {
                    alternatives.add(address);
                }
            }
        } else {
            int n = 1;
            while (alternatives.size() < 3 && mAccounts.containsKey(email)) {
                String alternative = email.replace("@", n + "@");
                if (!mAccounts.containsKey(alternative)) {
                    alternatives.add(alternative);
                }
                n++;
            }
        }
        body.put("alternatives", alternatives);
        body.put("exists", mAccounts.containsKey(email));
        if (!email.isEmpty() && !mAccounts.containsKey(email) && !nameOf(r.form, "first").isEmpty()) {
            // the app checks the whole form right before its confirmation screen: the code is sent then
            String code = newCode();
            mSignupCodes.put(email, code);
            mSentCodes.add(email + " " + code);
            System.out.println("MailApiServer code for signup of " + email + ": " + code);
        }
        Reply reply = ok(Json.write(body));
        reply.extra.put("email", email);
        return reply;
    }

    private Map<String, Object> formErrors(Map<String, String> form) {
        Map<String, Object> errors = new LinkedHashMap<>();
        if (nameOf(form, "first").isEmpty()) {
            errors.put("firstname", map("error", "required"));
        }
        if (nameOf(form, "last").isEmpty()) {
            errors.put("lastname", map("error", "required"));
        }
        String email = form.containsKey("email") ? form.get("email") : "";
        if (email.isEmpty()) {
            errors.put("email", map("error", "required"));
        } else if (!isAddress(email)) {
            errors.put("email", map("error", "invalid"));
        } else if (mAccounts.containsKey(email)) {
            errors.put("email", map("error", "exists"));
        }
        // the form has no password: the service sets one when it creates the mailbox
        String password = form.containsKey("password") ? form.get("password") : "";
        if (!password.isEmpty() && password.length() < 6) {
            errors.put("password", map("error", "invalid"));
        }
        return errors;
    }

    private Reply signup(String step, Request r, HttpExchange exchange) {
        if (step.isEmpty()) {
            Map<String, Object> errors = formErrors(r.form);
            if (!errors.isEmpty()) {
                return new Reply(BAD_REQUEST, Json.write(errors));
            }
            // the form comes with the code sent when its address was checked
            String code = mSignupCodes.get(r.form.get("email"));
            if (code == null || !code.equals(r.param("code", ""))) {
                return new Reply(BAD_REQUEST, Json.write(map("code", map("error", "invalid"))));
            }
            mSignupCodes.remove(r.form.get("email"));
            Registration registration = new Registration(UUID.randomUUID().toString(), r.form, code);
            mRegistrations.put(registration.id, registration);
            return ok(registration.id);
        }
        Registration registration = mRegistrations.get(r.param("id", ""));
        if (step.equals("/phone/confirm") && registration == null) {
            // a registration by phone has no earlier step: the form comes with the token of the
            // phone the sign-in started it from, if any (the stand-in issues none, so any is taken)
            Map<String, Object> errors = formErrors(r.form);
            if (!errors.isEmpty()) {
                return new Reply(BAD_REQUEST, Json.write(errors));
            }
            registration = new Registration(UUID.randomUUID().toString(), r.form, r.param("code", ""));
            mRegistrations.put(registration.id, registration);
            return ok(createAccount(registration, exchange));
        }
        if (step.equals("/token")) {
            // the confirmed registration becomes a mailbox; the token is the password the service set
            if (registration == null || mAccounts.containsKey(registration.form.get("email"))) {
                return new Reply(BAD_REQUEST, Json.write(map("id", map("error", "invalid"))));
            }
            createAccount(registration, exchange);
            return ok(mAccounts.get(registration.form.get("email")).password);
        } else if (step.equals("/secret")) {
            if (registration == null) {
                return new Reply(BAD_REQUEST, Json.write(map("id", map("error", "invalid"))));
            }
            return ok(registration.id);
        } else if (step.equals("/check") || step.equals("/phone/confirm")) {
            if (registration == null) {
                return new Reply(BAD_REQUEST, Json.write(map("id", map("error", "invalid"))));
            }
            if (!registration.code.equals(r.param("code", ""))) {
                return new Reply(BAD_REQUEST, Json.write(map("code", map("error", "invalid"))));
            }
            return ok(createAccount(registration, exchange));
        } else if (step.equals("/confirm")) {
            // a captcha step: reg_token {"id", "capcha", "value"} or reg_anketa {"capcha", "id"}
            Map<?, ?> token = parseObject(r.param("reg_token", r.param("reg_anketa", "{}")));
            registration = mRegistrations.get(str(token.get("id")));
            if (registration == null) {
                return new Reply(449, "");
            }
            String value = token.get("value") != null ? str(token.get("value")) : str(token.get("capcha"));
            if (!registration.code.equals(value)) {
                return new Reply(449, "");
            }
            Reply reply = ok(createAccount(registration, exchange));
            reply.extra.put("email", registration.form.get("email"));
            reply.extra.put("last_modified", ++mClock);
            return reply;
        } else if (step.equals("/session")) {
            for (Registration done : mRegistrations.values()) {
                if (done.sessionToken != null && done.sessionToken.equals(r.param("token"))) {
                    Session session = newSession(done.form.get("email"));
                    done.sessionToken = null;
                    // read as the new account's credentials: the password the service set
                    Reply reply = raw(mAccounts.get(done.form.get("email")).password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    reply.cookie = "Mpop=" + session.id + "; Path=/";
                    return reply;
                }
            }
            return status(NO_AUTH);
        }
        return null;
    }

    private static Map<?, ?> parseObject(String text) {
        try {
            Object value = Json.parse(text);
            return value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap();
        } catch (IllegalArgumentException e) {
            return Collections.emptyMap();
        }
    }

    /**
     * Creates the mailbox of a registration; returns the URL that hands out its first session.
     */
    private String createAccount(Registration registration, HttpExchange exchange) {
        Account account = new Account();
        account.login = registration.form.get("email");
        account.password = registration.form.containsKey("password") ? registration.form.get("password")
                : UUID.randomUUID().toString().substring(0, 12);
        account.firstName = nameOf(registration.form, "first");
        account.lastName = nameOf(registration.form, "last");
        long[] ids = {INBOX, SENT, DRAFTS, TRASH, SPAM};
        String[] names = {"Inbox", "Sent", "Drafts", "Trash", "Spam"};
        for (int i = 0; i < ids.length; i++) {
            Folder folder = new Folder();
            folder.id = ids[i];
            folder.name = names[i];
            folder.system = true;
            folder.lastModified = ++mClock;
            account.folders.put(folder.id, folder);
        }
        mAccounts.put(account.login, account);
        registration.sessionToken = UUID.randomUUID().toString();
        return "http://" + exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort()
                + "/api/v1/user/signup/session?token=" + registration.sessionToken;
    }
}
