/* Test helper: one HTTP request to a server on this machine, answering {code, body}. */
package dz.masjidi.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class Web {
    private Web() {}

    /**
     * Sends the x-token header only when a token is given, and writes a body only when one is
     * given. Codes of 400 and up are read from the error stream, which may be null and then gives
     * an empty body. The result is {status code as text, body decoded as UTF-8}.
     */
    static String[] call(String method, String url, String token, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("x-token", token);
        if (body != null) { c.setDoOutput(true); c.getOutputStream().write(body); }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (in != null) { byte[] b = new byte[8192]; for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n); }
        return new String[]{String.valueOf(code), o.toString("UTF-8")};
    }

    static String[] post(String url, String token, String body) throws Exception {
        return call("POST", url, token, body.getBytes("UTF-8"));
    }

    /** Sets the billing stand-in's paid flag, which only tests may do. */
    static void paid(boolean on) throws Exception {
        // paid is a private static field, so it is set with a null target. The value then holds
        // for every later call in this JVM until it is set again.
        java.lang.reflect.Field f = billing.Billing.class.getDeclaredField("paid");
        f.setAccessible(true);
        f.setBoolean(null, on);
    }
}
