/*
 * Stand-in for the publisher's store server, which cannot be had here. A small HTTP server on this
 * machine that answers the app's url_* requests from a sample catalogue kept as plain files:
 *
 *   GET /<publisher>/books/<bid>.xml    books/<bid>/metadata.xml (book metadata); for a book the
 *                                       catalogue lacks, an empty record (mebooks with no bid), which
 *                                       is how the store says it has no such book
 *   GET /<publisher>/covers/<bid>.png   books/<bid>/cover.png
 *   GET /<publisher>/content/<bid>.zip  a flat zip of the files in books/<bid>/content/;
 *                                       "Range: bytes=N-" gets 206 and the rest from byte N
 *   GET /<publisher>/promos.xml         promos.xml (promo list)
 *   GET /<publisher>/banners/<name>     banners/<name>
 *
 * all under <catalogue>/<publisher>/; other missing files get 404.
 * Run: StoreServer <catalogue dir> <port>.
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StoreServer {
    private static final String NAME = "[A-Za-z0-9][A-Za-z0-9_.-]*";
    private static final Pattern ROUTE = Pattern.compile(
            "/(" + NAME + ")/(?:(books|covers|content)/(" + NAME + ")\\.(xml|png|zip)|(promos\\.xml)|banners/(" + NAME + "))");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final byte[] NO_BOOK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mebooks/>\n"
            .getBytes(StandardCharsets.UTF_8);

    private final File mCatalogue;
    private final HttpServer mServer;

    private StoreServer(File catalogue, int port) throws IOException {
        mCatalogue = catalogue;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public static StoreServer start(File catalogue, int port) throws IOException {
        StoreServer server = new StoreServer(catalogue, port);
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Store stand-in serving " + args[0] + " on port " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
            byte[] body = null;
            String type = "application/octet-stream";
            if ("GET".equals(exchange.getRequestMethod()) && route.matches()) {
                File publisher = new File(mCatalogue, route.group(1));
                if (route.group(5) != null) {
                    body = read(new File(publisher, "promos.xml"));
                    type = "text/xml; charset=utf-8";
                } else if (route.group(6) != null) {
                    body = read(new File(new File(publisher, "banners"), route.group(6)));
                    type = "image/png";
                } else {
                    File book = new File(new File(publisher, "books"), route.group(3));
                    String kind = route.group(2) + "." + route.group(4);
                    if (kind.equals("books.xml")) {
                        body = read(new File(book, "metadata.xml"));
                        if (body == null) {
                            body = NO_BOOK;
                        }
                        type = "text/xml; charset=utf-8";
                    } else if (kind.equals("covers.png")) {
                        body = read(new File(book, "cover.png"));
                        type = "image/png";
                    } else if (kind.equals("content.zip")) {
                        body = zipContent(new File(book, "content"));
                        type = "application/zip";
                    }
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            sendRange(exchange, body);
        } finally {
            exchange.close();
        }
    }

    private static void sendRange(HttpExchange exchange, byte[] body) throws IOException {
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        boolean partial = matcher != null && matcher.matches();
        if (partial) {
            long start = Long.parseLong(matcher.group(1));
            if (start >= body.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            from = (int) start;
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        exchange.sendResponseHeaders(partial ? 206 : 200, body.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, from, body.length - from);
        }
    }

    private static byte[] read(File file) throws IOException {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** The same files always give the same bytes, so that a download can resume. */
    private static byte[] zipContent(File directory) throws IOException {
        File[] files = directory.listFiles(File::isFile);
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
