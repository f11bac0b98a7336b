/*
 * Stand-in for the applet's upload server (filebox.php), which can't be had here: a small working
 * replacement of the two calls that UploadLogic makes, on 127.0.0.1 only.
 *   GET  /filebox.php?act=exam&size=N          quota check for N bytes
 *   POST /filebox.php?act=upload_only&uid=…&gid=…&group_folder=…&unit=…   multipart upload
 * Each answer is one JSON line {"code":C}, C as UploadLogic's FILEBOX_ codes.
 *
 * Run: java stubs/FileboxServer.java [port] [folder] [file limit] [storage quota] [user quota] [part name]
 * (defaults: 8080 filebox 10485760 104857600 52428800 file; limits in bytes, port 0 takes a free one)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class FileboxServer {
    static final int OK = 0, FATAL = -1, NO_FILE = -2, TOO_LARGE_FILE = -3, EXCEEDS_DISK_QUOTA = -4,
            EXCEEDS_USER_QUOTA = -5;

    static Path folder;
    static long fileLimit, storageQuota, userQuota;
    static String partName;
    static final Map<String, Long> storedBySession = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(arg(args, 0, "8080"));
        folder = Paths.get(arg(args, 1, "filebox")).toAbsolutePath();
        fileLimit = Long.parseLong(arg(args, 2, "10485760"));
        storageQuota = Long.parseLong(arg(args, 3, "104857600"));
        userQuota = Long.parseLong(arg(args, 4, "52428800"));
        partName = arg(args, 5, "file");
        Files.createDirectories(folder);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/filebox.php", FileboxServer::handle);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + " storing in " + folder);
    }

    static String arg(String[] args, int index, String otherwise) {
        return args.length > index ? args[index] : otherwise;
    }

    static void handle(HttpExchange exchange) throws IOException {
        int code;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String session = session(exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("exam".equals(query.get("act"))) {
                code = quota(session, Long.parseLong(query.get("size")));
            } else if ("upload_only".equals(query.get("act"))) {
                code = upload(session, query, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                code = FATAL;
            }
        } catch (RuntimeException e) {
            code = FATAL;
        }
        byte[] answer = ("{\"code\":" + code + "}\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    static int quota(String session, long size) throws IOException {
        if (size > fileLimit) {
            return TOO_LARGE_FILE;
        }
        if (storedBytes() + size > storageQuota) {
            return EXCEEDS_DISK_QUOTA;
        }
        if (storedBySession.getOrDefault(session, 0L) + size > userQuota) {
            return EXCEEDS_USER_QUOTA;
        }
        return OK;
    }

    static int upload(String session, Map<String, String> query, String contentType, byte[] body) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return NO_FILE;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char a byte: indexes are byte offsets
        int headersEnd = text.indexOf("\r\n\r\n");
        int dataStart = headersEnd + 4;
        int dataEnd = text.lastIndexOf("\r\n--" + boundary.group(1).trim());
        if (headersEnd < 0 || dataEnd < dataStart) {
            return NO_FILE;
        }
        String headers = new String(body, 0, headersEnd, StandardCharsets.UTF_8);
        Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
        Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
        if (!name.find() || !partName.equals(name.group(1)) || !filename.find()) {
            return NO_FILE;
        }
        String lastName = Paths.get(filename.group(1).replace('\\', '/')).getFileName().toString();
        int size = dataEnd - dataStart;
        int code = quota(session, size);
        if (code != OK) {
            return code;
        }
        String owner = query.containsKey("gid") ? query.get("gid") : query.get("uid");
        Path dir = owner == null ? folder : folder.resolve(owner);
        Files.createDirectories(dir);
        Path stored = dir.resolve(lastName);
        Files.write(stored, Arrays.copyOfRange(body, dataStart, dataEnd));
        storedBySession.merge(session, (long) size, Long::sum);
        System.out.println("stored " + stored + " " + size + " bytes unit=" + query.get("unit"));
        return OK;
    }

    static long storedBytes() throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile).mapToLong(path -> path.toFile().length()).sum();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static String session(String cookie) {
        Matcher matcher = Pattern.compile("PHPSESSID=([^;]*)").matcher(cookie == null ? "" : cookie);
        return matcher.find() ? matcher.group(1).trim() : "";
    }
}
