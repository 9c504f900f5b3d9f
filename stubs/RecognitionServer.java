/*
 * Stand-in for the MobileEye image-recognition server, on the JDK's HTTP server. It recognises a
 * posted picture by comparing its 8x8 colour thumbnail with those of the pictures that
 * stubs/catalogue.txt lists, and serves those pictures. Started from the project's root:
 * java -cp target/classes RecognitionServer [port]
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RecognitionServer implements HttpHandler {

    /** Mean difference of the thumbnails' colour values (0 to 255) up to which a picture is recognised. */
    private static final int THRESHOLD = 16;

    private final File pictures;
    /** code, short and long description, url, picture file */
    private final List<String[]> objects = new ArrayList<String[]>();
    private final List<int[]> thumbnails = new ArrayList<int[]>();

    RecognitionServer(File catalogue) throws IOException {
        pictures = new File(catalogue.getParentFile(), "pictures");
        for (String line : Files.readAllLines(catalogue.toPath())) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] object = line.split("\\|");
                objects.add(object);
                thumbnails.add(thumbnail(ImageIO.read(new File(pictures, object[4]))));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Recognition server stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Listens on localhost; port 0 takes a free one. */
    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new RecognitionServer(new File("stubs/catalogue.txt")));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/ImageServlet")) {
            // Always status 200: the phone reads the state from the XML.
            answer(exchange, 200, "text/xml", recognise(exchange).getBytes("US-ASCII"));
        } else if (path.endsWith("/ControllerServlet")) {
            Map<String, String> params = new HashMap<String, String>();
            String query = exchange.getRequestURI().getQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            String[] object = "images".equals(params.get("category")) && "retrieve".equals(params.get("action"))
                    ? find(params.get("code")) : null;
            if (object == null) {
                answer(exchange, 404, "text/plain", "No such picture".getBytes("US-ASCII"));
            } else {
                File picture = new File(pictures, object[4]);
                answer(exchange, 200, URLConnection.guessContentTypeFromName(picture.getName()),
                        Files.readAllBytes(picture.toPath()));
            }
        } else {
            answer(exchange, 404, "text/plain", "Not found".getBytes("US-ASCII"));
        }
    }

    private String[] find(String code) {
        for (String[] object : objects) {
            if (object[0].equals(code)) {
                return object;
            }
        }
        return null;
    }

    /** Reads the picture part of the multipart body that GaugeForm writes, and finds its object. */
    private String recognise(HttpExchange exchange) throws IOException {
        // As RFC 2046 has it: the type's parameters follow semicolons, and each part starts after
        // a line of "--" and the boundary.
        String type = exchange.getRequestHeaders().getFirst("Content-type");
        String delimiter = null;
        for (String parameter : (type == null ? "" : type).split(";")) {
            if (parameter.trim().startsWith("boundary=")) {
                delimiter = "--" + parameter.trim().substring(9);
            }
        }
        // ISO-8859-1 keeps one char a byte, so the picture's bytes come back unchanged.
        String body = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
        int part = delimiter == null ? -1 : body.indexOf(delimiter + "\r\n");
        int start = part < 0 ? -1 : body.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : body.indexOf("\r\n" + delimiter, start);
        if (end < 0) {
            return state(400, "No picture in the request");
        }
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(body.substring(start + 4, end).getBytes("ISO-8859-1")));
        if (picture == null) {
            return state(400, "The part sent is not a picture");
        }
        int[] thumbnail = thumbnail(picture);
        String[] best = null;
        int bestDistance = THRESHOLD + 1;
        for (int i = 0; i < objects.size(); i++) {
            int distance = distance(thumbnail, thumbnails.get(i));
            if (distance < bestDistance) {
                best = objects.get(i);
                bestDistance = distance;
            }
        }
        if (best == null) {
            return state(400, "Object not recognised");
        }
        return "<mobileeye><state code=\"200\">Recognised</state><code>" + best[0] + "</code><descShort>" + best[1]
                + "</descShort><descLong>" + best[2] + "</descLong><url>" + best[3] + "</url></mobileeye>";
    }

    private static String state(int code, String reason) {
        return "<mobileeye><state code=\"" + code + "\">" + reason + "</state></mobileeye>";
    }

    /** Mean red, green and blue of each of 8x8 cells. */
    private static int[] thumbnail(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        long[] sums = new long[8 * 8 * 3];
        int[] counts = new int[8 * 8];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cell = y * 8 / height * 8 + x * 8 / width;
                int rgb = image.getRGB(x, y);
                sums[cell * 3] += rgb >> 16 & 0xff;
                sums[cell * 3 + 1] += rgb >> 8 & 0xff;
                sums[cell * 3 + 2] += rgb & 0xff;
                counts[cell]++;
            }
        }
        int[] thumbnail = new int[sums.length];
        for (int i = 0; i < sums.length; i++) {
            thumbnail[i] = (int) (sums[i] / Math.max(1, counts[i / 3]));
        }
        return thumbnail;
    }

    private static int distance(int[] a, int[] b) {
        int sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum / a.length;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            bytes.write(chunk, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
