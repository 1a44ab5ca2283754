/*
 * Stand-in for the carrier's HTTPS API, which cannot be reached from here: the sign-in chain and
 * its tokens and cookies, twinning relationships, notification channels and subscriptions, the
 * message store and its draft API, written from what the app sends and reads. It listens on
 * 127.0.0.1 at a free port with the key pair that the build makes (the same file the test JVM
 * trusts, javax.net.ssl.trustStore), and every host it hands back is its own. What the network
 * would push to the watch it keeps as WAP-push payloads (zlib JSON) for the run to deliver (or,
 * with large polling, as links to event lists that the watch fetches), enterCode plays the phone's
 * part of activation, and readOnPhone, remove and resetBox the phone's and the store's changes.
 * Errors take the carrier's JSON error form, as does the refusal of a message to more than
 * MAX_RECIPIENTS.
 */
package com.google.android.clockwork.numbersync.host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CarrierServer {
  /** The app's key and secret: the placeholders of its string resources. */
  public static final String APP_KEY = "placeholder-app-key";
  public static final String APP_SECRET = "placeholder-app-secret";
  /** The phone's line and its voicemail, which the relationship names once it is on. */
  public static final String PHONE = "tel:+15555550123";
  public static final String VOICEMAIL = "tel:+15555550100";

  public static final String RELATIONS = "/twinning/v1/acr:auth/twinningRelations";
  private static final String CHANNELS = "/notificationchannel/v1/acr:auth/channels";
  private static final String[][] SUBSCRIPTIONS = {
    {"/twinning/v1/acr:auth/subscriptions", "twinningSubscription", "callbackURL"},
    {"/voicemail/v1/acr:auth/subscriptions", "voicemailSubscription", "callbackURL"},
    {"/nms/v1/myMessages/acr:auth/subscriptions", "nmsSubscription", "notifyURL"},
  };
  private static final String STORE = "/nms/v1/base/" + PHONE + "/objects";
  private static final String DRAFTS = "/messages/v0/drafts/";
  private static final String POLLS = "/notificationchannel/v1/acr:auth/polls/";
  /** The most recipients one message may have. */
  public static final int MAX_RECIPIENTS = 10;
  private static final int LIFETIME_S = 86400;

  private final HttpsServer mServer;
  private final String mHost;
  private final Random mRandom = new Random();
  private int mNext;

  // What sign-in handed out, each checked when it comes back.
  private final Set<String> mAuthSessions = new HashSet<>();
  private final Set<String> mTwinningTokens = new HashSet<>();
  private final Set<String> mWebTguards = new HashSet<>();
  private final Set<String> mTguards = new HashSet<>();
  private final Map<String, String> mRefreshTokens = new HashMap<>();
  private final Set<String> mPdTokens = new HashSet<>();
  private final Map<String, String> mPdSessions = new HashMap<>();
  private final Map<String, String> mMsTokens = new HashMap<>();
  private final Set<String> mNmsTokens = new HashSet<>();

  private JSONObject mRelationship;
  private String mWebTguard;
  private final Map<String, JSONObject> mChannels = new LinkedHashMap<>();
  /** Subscriptions by path, each node with the key of its kind under "kind". */
  private final Map<String, JSONObject> mSubscriptions = new LinkedHashMap<>();
  /** Message store objects by path, oldest first. */
  private final Map<String, JSONObject> mObjects = new LinkedHashMap<>();
  private final Map<String, byte[]> mParts = new HashMap<>();
  private final Map<String, String> mDrafts = new HashMap<>();
  private final ArrayDeque<byte[]> mPushes = new ArrayDeque<>();
  /** Event lists kept for polling by path, when the network sends only their link. */
  private final Map<String, JSONObject> mPolls = new HashMap<>();
  private boolean mLargePolling;
  /** Answers set by a test: "METHOD path" to {status, message id, calls still let through}. */
  private final Map<String, Object[]> mFaults = new HashMap<>();
  private final List<String> mLog = new ArrayList<>();

  private CarrierServer() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    kmf.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(kmf.getKeyManagers(), null, null);
    mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
    mServer.createContext("/", this::handle);
    mHost = "127.0.0.1:" + mServer.getAddress().getPort();
  }

  public static CarrierServer start() throws Exception {
    CarrierServer server = new CarrierServer();
    server.mServer.start();
    return server;
  }

  public void stop() {
    mServer.stop(0);
  }

  /** The origin to set as the app's carrier host. */
  public String origin() {
    return "https://" + mHost;
  }

  /** Makes each call of "METHOD path" fail with the status and error code; null ends it. */
  public synchronized void fail(String methodAndPath, int status, String messageId) {
    failAfter(methodAndPath, 0, status, messageId);
  }

  /** As fail, once the given number of calls have been answered as usual. */
  public synchronized void failAfter(String methodAndPath, int passes, int status,
      String messageId) {
    if (messageId == null) {
      mFaults.remove(methodAndPath);
    } else {
      mFaults.put(methodAndPath, new Object[] {status, messageId, passes});
    }
  }

  /**
   * From now on the network pushes only a link to each message-store event list, which the watch
   * polls, as it does for lists too large for a push.
   */
  public synchronized void setLargePolling(boolean largePolling) {
    mLargePolling = largePolling;
  }

  /** The calls answered so far, as "METHOD path status". */
  public synchronized List<String> log() {
    return new ArrayList<>(mLog);
  }

  /** How many of the calls answered so far begin as the given "METHOD path status". */
  public synchronized long calls(String call) {
    return mLog.stream().filter(line -> line.startsWith(call)).count();
  }

  public synchronized String activationCode() {
    return mRelationship == null ? null : code(mRelationship);
  }

  /** "Pending", "On" or "Off", or null with no relationship. */
  public synchronized String relationshipStatus() {
    return mRelationship == null ? null : mRelationship.optString("twinningStatus");
  }

  /** The phone's part: the user enters the code, which switches its relationship on. */
  public synchronized boolean enterCode(String code) throws JSONException {
    if (mRelationship == null || !code.equals(code(mRelationship))
        || !"Pending".equals(mRelationship.getString("twinningStatus"))) {
      return false;
    }
    mRelationship.put("twinningStatus", "On").put("primaryDeviceVMAddress", VOICEMAIL)
        .put("otherDevice", new JSONObject().put("address", PHONE));
    pushTwinningEvent("Activated");
    return true;
  }

  /** A message reaches the phone's line: it becomes an object of the store. */
  public synchronized String receiveMessage(String from, String text) throws Exception {
    return store(from, new String[] {PHONE}, text, null, "IN", "");
  }

  /** A picture message reaches the phone's line: its parts are its text, a PNG and a SMIL. */
  public synchronized String receivePicture(String from, String text, byte[] png)
      throws Exception {
    return store(from, new String[] {PHONE}, text, png, "IN", "");
  }

  /** The phone's user reads the message, which flags it seen as the watch would. */
  public synchronized void readOnPhone(String url) throws JSONException {
    flagSeen(mObjects.get(url.substring(origin().length())));
  }

  /**
   * The message leaves the store: the phone's user deletes it (event "deletedObject"), or the
   * store drops it once it is too old ("expiredObject").
   */
  public synchronized void remove(String url, String event) throws JSONException {
    mObjects.remove(url.substring(origin().length()));
    pushStoreEvent(event, json("resourceURL", url));
  }

  /** The store is emptied and the subscribers are told to start over. */
  public synchronized void resetBox() throws JSONException {
    mObjects.clear();
    pushStoreEvent("resetBox", new JSONObject());
  }

  /** Takes the next payload the network would push to the watch, or null. */
  public synchronized byte[] nextPush() {
    return mPushes.poll();
  }

  private void handle(HttpExchange x) {
    String method = x.getRequestMethod();
    String path = x.getRequestURI().getRawPath();
    Reply reply;
    try {
      String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      synchronized (this) {
        Object[] fault = mFaults.get(method + " " + path);
        if (fault != null && (Integer) fault[2] > 0) {
          fault[2] = (Integer) fault[2] - 1;
          fault = null;
        }
        reply = fault != null ? error((Integer) fault[0], (String) fault[1])
            : route(x, method, path, body);
        mLog.add(method + " " + path + " " + reply.mStatus);
      }
    } catch (Exception e) {
      reply = new Reply(500).text(e.toString());
    }
    try {
      x.getResponseHeaders().add("Cache-Control", "no-cache");
      x.getResponseHeaders().putAll(reply.mHeaders);
      x.sendResponseHeaders(reply.mStatus, reply.mBody.length == 0 ? -1 : reply.mBody.length);
      x.getResponseBody().write(reply.mBody);
    } catch (Exception ignored) {
      // The client went away.
    }
    x.close();
  }

  private Reply route(HttpExchange x, String method, String path, String body) throws Exception {
    Map<String, String> query = form(x.getRequestURI().getRawQuery());
    switch (method + " " + path) {
      case "GET /oauth/v4/authorize":
        return authorize(query);
      case "GET /oauth/v4/authorize/consent":
        return consent(x);
      case "POST /commonLogin/nxsATS/TokenGen":
        return tokenGen(form(body));
      case "POST /oauth/v4/token":
        return pdToken(form(body));
      case "POST /commonLogin/nxsEDAM/controller.do":
        return pdSession(form(body));
      case "GET /encore/security/GetHUIMSToken":
        return huims(x);
      case "GET " + RELATIONS:
      case "POST " + RELATIONS:
        return bearer(x, mTwinningTokens) ? relationships(x, method) : unauthorized();
      case "POST " + CHANNELS:
        return bearer(x, mTwinningTokens) ? createChannel(new JSONObject(body)) : unauthorized();
      case "POST /messages/v0/drafts":
        return pdCookies(x) ? draft() : redirectToLogin();
    }
    if (path.startsWith("/handset/session/")) {
      return messageStoreLogin(x, path.substring("/handset/session".length()));
    }
    if (mRelationship != null && path.startsWith(localPath(mRelationship))) {
      return bearer(x, mTwinningTokens) ? relationship(method, path, body) : unauthorized();
    }
    if (mChannels.containsKey(path) && method.equals("DELETE")) {
      if (!bearer(x, mTwinningTokens)) {
        return unauthorized();
      }
      mChannels.remove(path);
      return new Reply(204);
    }
    for (String[] kind : SUBSCRIPTIONS) {
      if (path.startsWith(kind[0])) {
        Set<String> tokens = kind[1].startsWith("twinning") ? mTwinningTokens : mPdTokens;
        return bearer(x, tokens) ? subscription(kind, method, path, body) : unauthorized();
      }
    }
    if (path.startsWith(POLLS) && method.equals("GET")) {
      return !bearer(x, mTwinningTokens) ? unauthorized() : mPolls.containsKey(path)
          ? new Reply(200).json(json("notificationList", json("nmsEventList", mPolls.get(path))))
          : error(404, "SVC0404");
    }
    if (path.startsWith(STORE)) {
      return bearer(x, mNmsTokens) ? store(method, path.substring(STORE.length()), body)
          : unauthorized();
    }
    if (path.startsWith(DRAFTS)) {
      return pdCookies(x) ? sendDraft(path.substring(DRAFTS.length()), body) : redirectToLogin();
    }
    return error(404, "SVC0404");
  }

  // Sign-in.

  private Reply authorize(Map<String, String> query) {
    if (!APP_KEY.equals(query.get("client_id")) || !"token".equals(query.get("response_type"))) {
      return error(401, "POL0401");
    }
    String session = "as-" + (++mNext);
    mAuthSessions.add(session);
    return new Reply(302).header("Location", origin() + "/oauth/v4/authorize/consent")
        .header("Set-Cookie", "_auth_session=" + session + "; Path=/; Secure");
  }

  private Reply consent(HttpExchange x) {
    if (!mAuthSessions.remove(cookies(x).get("_auth_session"))) {
      return error(401, "POL0401");
    }
    String token = "tw-" + (++mNext);
    mTwinningTokens.add(token);
    // Only the last hop names localhost: the app ends its chain there.
    return new Reply(302).header("Location",
        "https://localhost/?#access_token=" + token + "&expires_in=" + LIFETIME_S);
  }

  private Reply tokenGen(Map<String, String> form) {
    if (!"TokenGen".equals(form.get("TG_OP")) || !mWebTguards.contains(form.get("tatsToken"))) {
      return new Reply(200).text("error=invalid token");
    }
    String tguard = "tg-" + (++mNext);
    mTguards.add(tguard);
    return new Reply(200).text("atsToken=" + tguard + "\n");
  }

  private Reply pdToken(Map<String, String> form) throws JSONException {
    if (!APP_KEY.equals(form.get("client_id")) || !APP_SECRET.equals(form.get("client_secret"))) {
      return error(401, "POL0401");
    }
    if ("refresh_token".equals(form.get("grant_type"))) {
      String old = mRefreshTokens.remove(form.get("refresh_token"));
      if (old == null) {
        return error(404, "SVC0404");
      }
      mPdTokens.remove(old);
    } else if (!"password".equals(form.get("grant_type")) || !relationshipOn()
        || !mTguards.contains(form.get("password"))
        || !PHONE.equals("tel:+1" + form.get("username"))) {
      return error(401, "POL0401");
    }
    String access = "pd-" + (++mNext);
    String refresh = "rf-" + mNext;
    mPdTokens.add(access);
    mRefreshTokens.put(refresh, access);
    // expires_in is reported here, but no token this server issues ever lapses. Each one stays
    // valid until a refresh grant replaces it. In OAuth 2.0, an access token stops being accepted
    // once that lifetime has passed.
    return new Reply(200).json(new JSONObject().put("access_token", access)
        .put("refresh_token", refresh).put("expires_in", LIFETIME_S));
  }

  private Reply pdSession(Map<String, String> form) {
    if (!"SessionGen".equals(form.get("TG_OP")) || !mTguards.contains(form.get("atsToken"))) {
      return error(401, "POL0401");
    }
    String id = "PD-ID=pd" + (++mNext);
    String session = "PD-S-SESSION-ID=ss" + mNext;
    mPdSessions.put(id, session);
    return new Reply(302).header("Location", form.get("targetURL"))
        .header("Set-Cookie", id + "; Path=/").header("Set-Cookie", session + "; Path=/");
  }

  private boolean pdCookies(HttpExchange x) {
    Map<String, String> cookies = cookies(x);
    String id = "PD-ID=" + cookies.get("PD-ID");
    return ("PD-S-SESSION-ID=" + cookies.get("PD-S-SESSION-ID")).equals(mPdSessions.get(id));
  }

  private Reply redirectToLogin() {
    return new Reply(302).header("Location", origin() + "/commonLogin/nxsEDAM/controller.do");
  }

  private Reply huims(HttpExchange x) {
    if (!pdCookies(x)) {
      return redirectToLogin();
    }
    String msToken = "/ms" + (++mNext);
    String serverId = "SERVERID=sv" + mNext;
    mMsTokens.put(msToken, serverId);
    return new Reply(200).header("Content-Type", "text/xml")
        .header("Set-Cookie", serverId + "; Path=/")
        .body("<HuimsToken msToken=\"" + msToken + "\" redirectDomain=\"" + mHost
            + "\" cometRedirectDomain=\"" + mHost + "\"/>");
  }

  private Reply messageStoreLogin(HttpExchange x, String rest) throws JSONException {
    String msToken = rest.substring(0, rest.indexOf('/', 1));
    String serverId = mMsTokens.get(msToken);
    if (serverId == null || !serverId.equals("SERVERID=" + cookies(x).get("SERVERID"))) {
      return redirectToLogin();
    }
    if (rest.endsWith("/logout")) {
      mMsTokens.remove(msToken);
      return new Reply(200);
    }
    String encrypted = "nm" + (++mNext);
    mNmsTokens.add("PAT_" + encrypted);
    return new Reply(200).json(new JSONObject().put("token",
        new JSONObject().put("Encrypted", encrypted)));
  }

  // Twinning.

  private Reply relationships(HttpExchange x, String method) throws JSONException {
    if (method.equals("POST")) {
      if (mRelationship != null) {
        return error(409, relationshipOn() ? "SVC9101" : "SVC9100");
      }
      String code = String.format("%06d", mRandom.nextInt(1000000));
      mWebTguard = "wt-" + (++mNext);
      mWebTguards.add(mWebTguard);
      mRelationship = new JSONObject().put("role", "Secondary").put("twinningStatus", "Pending")
          .put("name", "Watch").put("resourceURL", origin() + RELATIONS + "/r" + mNext)
          .put("activationCode", new JSONObject().put("code", code));
      return tguard(x, new Reply(201).json(new JSONObject().put("twinning", mRelationship)));
    }
    if (mRelationship == null) {
      return error(404, "SVC9109");
    }
    return tguard(x, new Reply(200).json(new JSONObject().put("twinningList",
        new JSONObject().put("twinning", mRelationship))));
  }

  /** Hands the relationship's sign-in token over in the header family that the app sends. */
  private Reply tguard(HttpExchange x, Reply reply) {
    for (String name : x.getRequestHeaders().keySet()) {
      String lower = name.toLowerCase();
      if (lower.endsWith("-clientversion")) {
        String prefix = lower.substring(0, lower.length() - "clientversion".length());
        reply.header(prefix + "ats-token", mWebTguard).header(prefix + "ats-token-type", "WEB");
      }
    }
    return reply;
  }

  private Reply relationship(String method, String path, String body) throws JSONException {
    if (method.equals("DELETE") && path.equals(localPath(mRelationship))) {
      mRelationship = null;
      mWebTguards.remove(mWebTguard);
      pushTwinningEvent("Deleted");
      return new Reply(204);
    }
    if (method.equals("PUT") && path.equals(localPath(mRelationship) + "/status")) {
      String status = new JSONObject(body).getJSONObject("status").getString("twinningStatus");
      if (!status.equals("On") && !status.equals("Off") || "Pending".equals(relationshipStatus())) {
        return error(403, "POL9113");
      }
      mRelationship.put("twinningStatus", status);
      pushTwinningEvent("StatusChanged");
      return new Reply(200).json(new JSONObject().put("status",
          new JSONObject().put("twinningStatus", status)));
    }
    return error(404, "SVC0404");
  }

  private boolean relationshipOn() {
    return mRelationship != null && "On".equals(mRelationship.optString("twinningStatus"));
  }

  /** The network tells the watch that its twinning changed, if the watch subscribed to that. */
  public synchronized void pushTwinningEvent(String type) {
    for (JSONObject sub : mSubscriptions.values()) {
      if (sub.optString("kind").equals("twinningSubscription")) {
        push("twinningEventNotification", json("eventType", type));
        return;
      }
    }
  }

  // Notification channels and subscriptions.

  private Reply createChannel(JSONObject body) throws JSONException {
    JSONObject request = body.getJSONObject("notificationChannel");
    String path = CHANNELS + "/c" + (++mNext);
    JSONObject channel = new JSONObject().put("channelType", request.getString("channelType"))
        .put("callbackURL", origin() + "/notificationchannel/v1/callbacks/c" + mNext)
        .put("resourceURL", origin() + path)
        .put("channelLifetime", request.optInt("channelLifetime", LIFETIME_S));
    mChannels.put(path, channel);
    return new Reply(201).json(new JSONObject().put("notificationChannel", channel));
  }

  private Reply subscription(String[] kind, String method, String path, String body)
      throws JSONException {
    JSONObject sub = mSubscriptions.get(path);
    if (path.equals(kind[0]) && method.equals("POST")) {
      JSONObject request = new JSONObject(body).getJSONObject(kind[1]);
      String callback = request.getJSONObject("callbackReference").getString(kind[2]);
      if (!channelCallbacks().contains(callback)) {
        return error(400, "SVC0002");
      }
      path = kind[0] + "/s" + (++mNext);
      sub = new JSONObject().put("kind", kind[1]).put("resourceURL", origin() + path)
          .put("callbackReference", json(kind[2], callback)).put("index", 0);
      mSubscriptions.put(path, sub);
      return subscriptionReply(kind, sub, request);
    } else if (sub == null) {
      return error(404, "SVC0404");
    } else if (method.equals("DELETE")) {
      mSubscriptions.remove(path);
      return new Reply(204);
    } else if (method.equals("POST")) {
      return subscriptionReply(kind, sub, new JSONObject(body).getJSONObject(kind[1] + "Update"));
    }
    return new Reply(200).json(json(kind[1], sub));
  }

  private Reply subscriptionReply(String[] kind, JSONObject sub, JSONObject request)
      throws JSONException {
    // The stored duration is never counted down, so subscriptions here last until they are
    // deleted, unlike the standard subscription APIs, which end a subscription when its duration
    // runs out. A requested duration of 0 also stays 0 here (min(0, 86400) = 0), whereas those
    // APIs read 0 as the service's default duration.
    sub.put("duration", Math.min(request.optInt("duration", LIFETIME_S), LIFETIME_S));
    if (kind[2].equals("notifyURL")) {
      sub.put("restartToken", "rt" + (++mNext));
    }
    return new Reply(201).json(json(kind[1], sub));
  }

  private Set<String> channelCallbacks() {
    Set<String> callbacks = new HashSet<>();
    for (JSONObject channel : mChannels.values()) {
      callbacks.add(channel.optString("callbackURL"));
    }
    return callbacks;
  }

  // The message store.

  private Reply store(String method, String rest, String body) throws Exception {
    if (rest.equals("/operations/search") && method.equals("POST")) {
      JSONObject criteria = new JSONObject(body).getJSONObject("selectionCriteria");
      List<JSONObject> newestFirst = new ArrayList<>(mObjects.values());
      Collections.reverse(newestFirst);
      int from = Integer.parseInt(criteria.optString("fromCursor", "0"));
      int to = Math.min(newestFirst.size(), from + criteria.optInt("maxEntries", 100));
      JSONObject list = json("object", new JSONArray(newestFirst.subList(from, to)));
      if (to < newestFirst.size()) {
        list.put("cursor", String.valueOf(to));
      }
      return new Reply(200).json(new JSONObject().put("objectList", list));
    }
    String path = STORE + rest;
    if (mParts.containsKey(path) && method.equals("GET")) {
      return new Reply(200).body(mParts.get(path));
    }
    String objectPath = path.replaceFirst("/flags/%5CSeen$", "");
    JSONObject object = mObjects.get(objectPath);
    if (object == null) {
      return error(404, "SVC0404");
    }
    if (method.equals("GET")) {
      return new Reply(200).json(json("object", object));
    } else if (method.equals("DELETE")) {
      mObjects.remove(objectPath);
      pushStoreEvent("deletedObject", json("resourceURL", object.getString("resourceURL")));
      return new Reply(204);
    } else if (method.equals("PUT") && !path.equals(objectPath)) {
      return new Reply(flagSeen(object) ? 201 : 204);
    }
    return error(405, "SVC0405");
  }

  /** Flags the object seen, if it was not, and tells the subscribers; false if it was. */
  private boolean flagSeen(JSONObject object) throws JSONException {
    JSONArray flags = object.getJSONObject("flags").getJSONArray("flag");
    if (flags.length() > 0) {
      return false;
    }
    flags.put("\\Seen");
    pushStoreEvent("changedObject", json("resourceURL", object.getString("resourceURL"))
        .put("flags", object.getJSONObject("flags")));
    return true;
  }

  private String store(String from, String[] to, String text, byte[] png, String direction,
      String correlationId) throws Exception {
    String path = STORE + "/o" + (++mNext);
    SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    date.setTimeZone(TimeZone.getTimeZone("UTC"));
    JSONArray attributes = new JSONArray().put(attribute("From", from))
        .put(attribute("To", to)).put(attribute("Date", date.format(new Date())))
        .put(attribute("Message-Context", png == null ? "pager-message" : "multimedia-message"))
        .put(attribute("Direction", direction));
    mParts.put(path + "/parts/0", text.getBytes(StandardCharsets.UTF_8));
    JSONArray parts = new JSONArray().put(new JSONObject().put("contentType", "text/plain")
        .put("href", origin() + path + "/parts/0"));
    if (png != null) {
      mParts.put(path + "/parts/1", png);
      parts.put(new JSONObject().put("contentType", "image/png")
          .put("href", origin() + path + "/parts/1"));
      // A picture message also lays out its parts in a SMIL presentation.
      mParts.put(path + "/parts/2", "<smil/>".getBytes(StandardCharsets.UTF_8));
      parts.put(new JSONObject().put("contentType", "application/smil")
          .put("href", origin() + path + "/parts/2"));
    }
    JSONObject object = new JSONObject().put("resourceURL", origin() + path)
        .put("correlationId", correlationId)
        .put("payloadPart", parts)
        .put("attributes", json("attribute", attributes))
        .put("flags", json("flag", new JSONArray()));
    mObjects.put(path, object);
    pushStoreEvent("changedObject", json("resourceURL", origin() + path)
        .put("correlationId", correlationId).put("flags", object.getJSONObject("flags")));
    return origin() + path;
  }

  private static JSONObject attribute(String name, Object values) throws JSONException {
    return new JSONObject().put("name", name).put("value",
        values instanceof String[] ? new JSONArray(values) : new JSONArray().put(values));
  }

  /** Tells every message-store subscription of the event, by push, in index order. */
  private void pushStoreEvent(String event, JSONObject object) throws JSONException {
    for (JSONObject sub : mSubscriptions.values()) {
      if (sub.optString("kind").equals("nmsSubscription")) {
        int index = sub.getInt("index");
        sub.put("index", index + 1).put("restartToken", "rt" + (++mNext));
        JSONObject events = new JSONObject()
            .put("link", new JSONArray().put(new JSONObject().put("rel", "subscription")
                .put("href", sub.getString("resourceURL"))))
            .put("index", index).put("restartToken", sub.getString("restartToken"))
            .put("nmsEvent", new JSONArray().put(json(event, object)));
        if (mLargePolling) {
          String poll = POLLS + "p" + (++mNext);
          mPolls.put(poll, events);
          push("largePollingNotification", json("channelURL", origin() + poll));
        } else {
          push("nmsEventList", events);
        }
      }
    }
  }

  // Drafts: a sent draft becomes an object of the store.

  private Reply draft() throws JSONException {
    String id = "d" + (++mNext);
    mDrafts.put(id, "");
    return new Reply(200).json(new JSONObject().put("status", "SUCCESS").put("messageId", id));
  }

  private Reply sendDraft(String rest, String body) throws Exception {
    String id = rest.endsWith("/parts") ? rest.substring(0, rest.length() - 6) : rest;
    if (!mDrafts.containsKey(id)) {
      return error(404, "SVC0404");
    }
    if (rest.endsWith("/parts")) {
      int start = body.indexOf("\r\n\r\n") + 4;
      mDrafts.put(id, body.substring(start, body.lastIndexOf("\r\n--WEAR--")));
      return new Reply(200).json(new JSONArray().put(json("Name", "text.txt")));
    }
    JSONObject request = new JSONObject(body);
    JSONArray to = request.getJSONArray("To");
    if (to.length() > MAX_RECIPIENTS) {
      return error(400, "ENCOREESB.MMS-3014");
    }
    String[] recipients = new String[to.length()];
    for (int i = 0; i < recipients.length; i++) {
      recipients[i] = to.getString(i);
    }
    String mmsId = "mms" + (++mNext);
    store(PHONE, recipients, mDrafts.remove(id), null, "OUT", mmsId);
    return new Reply(200).json(json("messages", new JSONArray().put(
        new JSONObject().put("uid", "u" + mNext).put("mmsMessageId", mmsId))));
  }

  // Helpers.

  private void push(String section, JSONObject content) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (DeflaterOutputStream zlib = new DeflaterOutputStream(bytes, new Deflater())) {
        zlib.write(json("notificationList", json(section, content)).toString()
            .getBytes(StandardCharsets.US_ASCII));
      }
      mPushes.add(bytes.toByteArray());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static JSONObject json(String key, Object value) {
    try {
      return new JSONObject().put(key, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private static String code(JSONObject relationship) {
    return relationship.optJSONObject("activationCode").optString("code");
  }

  private String localPath(JSONObject resource) {
    return resource.optString("resourceURL").substring(origin().length());
  }

  private static boolean bearer(HttpExchange x, Set<String> valid) {
    String auth = x.getRequestHeaders().getFirst("Authorization");
    return auth != null && auth.startsWith("Bearer ") && valid.contains(auth.substring(7));
  }

  private static Reply unauthorized() {
    return error(401, "POL0401");
  }

  private static Map<String, String> cookies(HttpExchange x) {
    Map<String, String> cookies = new HashMap<>();
    String header = x.getRequestHeaders().getFirst("Cookie");
    for (String cookie : header == null ? new String[0] : header.split(";")) {
      int eq = cookie.indexOf('=');
      if (eq > 0) {
        cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
      }
    }
    return cookies;
  }

  private static Map<String, String> form(String encoded) {
    Map<String, String> values = new HashMap<>();
    for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return values;
  }

  /** The carrier's error form: a policy (POL) or service exception with its message id. */
  private static Reply error(int status, String messageId) {
    String kind = messageId.startsWith("POL") ? "PolicyException" : "ServiceException";
    return new Reply(status).json(json("RequestError", json(kind,
        json("MessageId", messageId))).toString());
  }

  private static final class Reply {
    final int mStatus;
    final Headers mHeaders = new Headers();
    byte[] mBody = new byte[0];

    Reply(int status) {
      mStatus = status;
    }

    Reply header(String name, String value) {
      mHeaders.add(name, value);
      return this;
    }

    Reply body(String text) {
      return body(text.getBytes(StandardCharsets.UTF_8));
    }

    Reply body(byte[] bytes) {
      mBody = bytes;
      return this;
    }

    Reply text(String text) {
      return header("Content-Type", "text/plain; charset=utf-8").body(text);
    }

    Reply json(Object json) {
      return header("Content-Type", "application/json").body(json.toString());
    }
  }
}
