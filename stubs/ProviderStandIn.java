/*
 * Static-map requests that carry center and size get a PNG of one solid colour, not a drawn map as
 * from Google's service; availability calls check the token (401) before the status body (422).
 */
package stubs;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import javax.imageio.ImageIO;

import okhttp3.mockwebserver.*;
import okio.Buffer;

/**
 * Stand-in, on this machine, for the provider API's availability endpoint (it takes any non-empty
 * Bearer token: it is no sign-in service) and for the static-map service (one solid colour).
 */
public class ProviderStandIn extends Dispatcher {

    private final Map<String, String> statusByToken = new ConcurrentHashMap<>();

    public static MockWebServer start(int port) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new ProviderStandIn());
        server.start(InetAddress.getLoopbackAddress(), port);
        return server;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if (path.contains("/staticmap")) {
            Matcher size = Pattern.compile("[?&]size=(\\d+)x(\\d+)").matcher(path);
            if (!path.contains("center=") || !size.find()) return new MockResponse().setResponseCode(400);
            BufferedImage map = new BufferedImage(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)), BufferedImage.TYPE_INT_RGB);
            Graphics graphics = map.getGraphics();
            graphics.setColor(new Color(0xB8D4E8));
            graphics.fillRect(0, 0, map.getWidth(), map.getHeight());
            Buffer png = new Buffer();
            try {
                ImageIO.write(map, "png", png.outputStream());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return new MockResponse().setBody(png);
        }
        String auth = request.getHeader("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer", "").trim();
        Matcher status = Pattern.compile("\"service_status\":\"(active|offline)\"").matcher(request.getBody().readUtf8());
        if (token.isEmpty()) return new MockResponse().setResponseCode(401);
        if (!status.find()) return new MockResponse().setResponseCode(422);
        statusByToken.put(token, status.group(1));
        return new MockResponse().setBody("{\"service_status\":\"" + statusByToken.get(token) + "\"}");
    }
}
