/*
 * HttpURLConnection decorator that forwards nearly every call to a wrapped connection while fixing
 * three behaviours. Redirects are turned off at construction. Connect and read timeouts are pinned
 * to 30 seconds, and later setters ignore changes. Repeated Set-Cookie headers are split into
 * separate map keys. CellularRequestQueue's stack wraps each network-bound connection in it, so
 * Volley's HurlStack reaches that connection only through these overrides.
 */
package com.google.android.clockwork.numbersync.requests;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HttpUrlConnectionWrapper extends HttpURLConnection {

    private HttpURLConnection mWrapped;

    public HttpUrlConnectionWrapper(HttpURLConnection wrap) {
        // The superclass gets a null URL and its inherited state is not used. Behaviour comes from
        // the overrides that forward to mWrapped, so any newly overridden getter must delegate
        // too.
        super(null);
        mWrapped = wrap;
        // This goes through the override to mWrapped, so the wrapped connection does not follow
        // redirects and a 3xx status reaches the caller as the response.
        setInstanceFollowRedirects(false);
        // Set directly on mWrapped, because this class's own timeout setters discard changes.
        mWrapped.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(30));
        mWrapped.setReadTimeout((int) TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * Delegated, so disconnect releases the wrapped network connection itself.
     */
    @Override
    public void disconnect() {
        mWrapped.disconnect();
    }

    @Override
    public String getContentEncoding() {
        return mWrapped.getContentEncoding();
    }

    /**
     * HttpURLConnection exposes the body of an error status here, while getInputStream throws for
     * such codes. Both come from the wrapped connection.
     */
    @Override
    public InputStream getErrorStream() {
        return mWrapped.getErrorStream();
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        return mWrapped.getHeaderFieldDate(field, defaultValue);
    }
    @Override
    public boolean getInstanceFollowRedirects() {
        // Reports the wrapped flag, which stays false from the constructor unless
        // setInstanceFollowRedirects changes it.
        return mWrapped.getInstanceFollowRedirects();
    }

    @Override
    public Permission getPermission() throws IOException {
        return mWrapped.getPermission();
    }

    @Override
    public String getRequestMethod() {
        return mWrapped.getRequestMethod();
    }

    @Override
    public int getResponseCode() throws IOException {
        // The response code, message and streams all come from the wrapped connection, which sends
        // the request on first access if it has not yet connected.
        return mWrapped.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return mWrapped.getResponseMessage();
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        mWrapped.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        mWrapped.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        mWrapped.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        // Unlike the timeout setters this one forwards, so a caller can turn redirects back on
        // after construction.
        mWrapped.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // The wrapped connection enforces the method rules, throwing ProtocolException for an
        // unknown method or a change after connecting.
        mWrapped.setRequestMethod(method);
    }

    @Override
    public boolean usingProxy() {
        return mWrapped.usingProxy();
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        mWrapped.addRequestProperty(field, newValue);
    }

    @Override
    public void connect() throws IOException {
        mWrapped.connect();
    }

    @Override
    public boolean getAllowUserInteraction() {
        return mWrapped.getAllowUserInteraction();
    }

    @Override
    public int getConnectTimeout() {
        // The wrapped value is 30000 ms, because this class never changes it after construction.
        return mWrapped.getConnectTimeout();
    }

    @Override
    public Object getContent(Class[] types) throws IOException {
        return mWrapped.getContent(types);
    }

    @Override
    public Object getContent() throws IOException {
        return mWrapped.getContent();
    }

    @Override
    public int getContentLength() {
        return mWrapped.getContentLength();
    }

    @Override
    public String getContentType() {
        return mWrapped.getContentType();
    }

    @Override
    public long getDate() {
        return mWrapped.getDate();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return mWrapped.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return mWrapped.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return mWrapped.getDoOutput();
    }

    @Override
    public long getExpiration() {
        return mWrapped.getExpiration();
    }

    @Override
    public String getHeaderField(String key) {
        return mWrapped.getHeaderField(key);
    }

    @Override
    public String getHeaderField(int pos) {
        return mWrapped.getHeaderField(pos);
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        return mWrapped.getHeaderFieldInt(field, defaultValue);
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        return mWrapped.getHeaderFieldKey(posn);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        // A new map is built on each call, so edits to it do not touch the wrapped connection's
        // headers.
        Map<String, List<String>> returnHeaders = new HashMap<>();
        Set<Entry<String, List<String>>> headers = mWrapped.getHeaderFields().entrySet();

        // Multiple Set-Cookie values are split into separate "key~index" entries
        Iterator<Entry<String, List<String>>> headerIterator = headers.iterator();
        while (headerIterator.hasNext()) {
            Entry<String, List<String>> header = headerIterator.next();
            // The null check comes first because HttpURLConnection lists the status line under a
            // null key. Upper-casing with Locale.US makes the match case-insensitive without
            // locale surprises.
            if (header.getKey() != null && header.getKey().toUpperCase(Locale.US).equals("SET-COOKIE")
                    && header.getValue().size() > 1) {
                List<String> cookies = header.getValue();
                for (int i = 0; i < cookies.size(); i++) {
                    ArrayList<String> entry = new ArrayList<>();
                    entry.add(cookies.get(i));
                    // For example, Set-Cookie with values "a=1" and "b=2" becomes "Set-Cookie~0"
                    // mapped to ["a=1"] and "Set-Cookie~1" mapped to ["b=2"], with the key keeping
                    // its original case. A header with one cookie stays under its plain key.
                    returnHeaders.put(header.getKey() + "~" + i, entry);
                }
            } else {
                // Every other header, including the null status-line key that HashMap accepts, is
                // copied with its full value list.
                returnHeaders.put(header.getKey(), header.getValue());
            }
        }

        return returnHeaders;
    }

    @Override
    public long getIfModifiedSince() {
        return mWrapped.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return mWrapped.getInputStream();
    }

    @Override
    public long getLastModified() {
        return mWrapped.getLastModified();
    }

    /**
     * The wrapped connection provides the request body stream, which with the standard
     * implementation needs setDoOutput(true) beforehand.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return mWrapped.getOutputStream();
    }

    @Override
    public int getReadTimeout() {
        return mWrapped.getReadTimeout();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return mWrapped.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String field) {
        return mWrapped.getRequestProperty(field);
    }

    @Override
    public URL getURL() {
        return mWrapped.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return mWrapped.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        mWrapped.setAllowUserInteraction(newValue);
    }

    /**
     * A timeout set by any caller, such as Volley's stack applying a request's timeout, is
     * discarded, and 30 seconds still applies.
     */
    @Override
    public void setConnectTimeout(int timeoutMillis) {
        // the timeout is fixed in the constructor
        return;
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        mWrapped.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        mWrapped.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        mWrapped.setDoOutput(newValue);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        mWrapped.setIfModifiedSince(newValue);
    }

    /**
     * The read timeout is likewise fixed at 30 seconds whatever a caller passes.
     */
    @Override
    public void setReadTimeout(int timeoutMillis) {
        // the timeout is fixed in the constructor
        return;
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        mWrapped.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        mWrapped.setUseCaches(newValue);
    }

    @Override
    public String toString() {
        // Describes the wrapped connection, so log output shows the real URL.
        return mWrapped.toString();
    }
}
