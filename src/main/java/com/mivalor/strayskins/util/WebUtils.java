package com.mivalor.strayskins.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public final class WebUtils {
    /**
     * Fixed once per class load from the clock, giving a suffix from 0 to 65534; for example,
     * 1000000 ms yields "StraySkins/16975".
     */
    public static final String DEFAULT_USER_AGENT = String.format("StraySkins/%d",
        System.currentTimeMillis() % 65535);
    private static String USER_AGENT = DEFAULT_USER_AGENT;

    private WebUtils() {
    }

    public static String getUserAgent() {
        return USER_AGENT;
    }

    private static HttpClient HTTP_CLIENT = null;

    /**
     * Root proxy URL derived from the launcher's API host system properties, or null if none is
     * set or the host contains no {@code /https/} or {@code /http/} segment after its start.
     */
    public static String launcherProxyRoot() {
        String host = System.getProperty("minecraft.api.session.host");
        if (host == null) host = System.getProperty("minecraft.api.services.host");
        if (host == null) host = System.getProperty("minecraft.api.profiles.host");
        if (host == null) return null;
        int idx = host.indexOf("/https/");
        if (idx < 0) idx = host.indexOf("/http/");
        // An index of 0 is rejected too, since the root would be empty; "x/https/y" yields "x".
        return (idx <= 0) ? null : host.substring(0, idx);
    }

    /**
     * Rewrite an absolute URL through the launcher's proxy root, or null if no proxy is
     * configured or the URL has no host or cannot be parsed.
     */
    public static String toLauncherProxiedUrl(String url) {
        String root = launcherProxyRoot();
        if (root == null || url == null) return null;
        try {
            URI u = URI.create(url);
            if (u.getHost() == null) return null;
            String path = (u.getRawPath() == null) ? "" : u.getRawPath();
            String query = (u.getRawQuery() == null) ? "" : ("?" + u.getRawQuery());
            // The proxied path always uses /https/, and the port and fragment are not carried
            // over.
            return root + "/https/" + u.getHost() + path + query;
        } catch (Exception e) {
            return null;
        }
    }

    public static void recreateHttpClient() {
        USER_AGENT = DEFAULT_USER_AGENT;
        HTTP_CLIENT = buildClient();
    }

    private static HttpClient buildClient() {
        HttpClient.Builder builder = HttpClient.newBuilder();

        // Set timeouts
        builder.connectTimeout(Duration.ofSeconds(10));

        return builder.build();
    }

    public static HttpResponse<String> executeRequest(HttpRequest request) throws IOException {
        return executeRequest(request, HttpResponse.BodyHandlers.ofString());
    }

    public static <T> HttpResponse<T> executeRequest(HttpRequest request,
        HttpResponse.BodyHandler<T> bodyHandler) throws IOException {
        try {
            // Keeps all original headers. This 10-second timeout replaces any timeout the caller
            // set.
            HttpRequest modifiedRequest =
                HttpRequest.newBuilder(request, (name, value) -> true).header("User-Agent",
                    getUserAgent()).timeout(Duration.ofSeconds(10)).build();

            // HTTP_CLIENT stays null until recreateHttpClient runs, so that must be called before
            // any request.
            HttpResponse<T> response = HTTP_CLIENT.send(modifiedRequest, bodyHandler);

            // Check for server errors
            if (response.statusCode() >= 500) {
                throw new IOException("服务器错误 (HTTP " + response.statusCode() + ")");
            }

            return response;
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which would otherwise be lost by wrapping.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
