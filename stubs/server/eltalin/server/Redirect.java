/*
 * Part of the server stand-in: sends every https request for a host under ".example" (the
 * backend's placeholder hosts) to the local stand-in server over http, path and query unchanged.
 * Other hosts keep the JDK's own https handler. Installed once per JVM, before the app runs.
 */
package eltalin.server;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class Redirect extends URLStreamHandler {

    private static final String INSTALLED = "eltalin.redirect.installed";

    /** Made before the factory exists, so it keeps the JDK's https handler for other hosts. */
    private final URL jdkHttps;

    private Redirect(URL jdkHttps) {
        this.jdkHttps = jdkHttps;
    }

    public static synchronized void install() throws IOException {
        // The flag lives in the system properties: the factory can be set only once per JVM, and
        // each Robolectric sandbox loads this class anew.
        if (System.getProperty(INSTALLED) != null) {
            return;
        }
        Redirect handler = new Redirect(new URL("https://localhost/"));
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? handler : null);
        System.setProperty(INSTALLED, "true");
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (url.getHost().endsWith(".example")) {
            int port = Integer.parseInt(System.getProperty(StubServer.PORT_PROPERTY));
            return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
        }
        return new URL(jdkHttps, url.toString()).openConnection();
    }
}
