/*
 * Stand-in for the upload target (presigned S3-style PUT URLs), for runs of the app: an HTTP server
 * on 127.0.0.1 that accepts a PUT to any path, keeps the body, and answers 200 with an ETag of the
 * body's MD5 in quotes. A GET of the same path answers the kept body.
 * Run: java stubs/upload-server/UploadServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UploadServer {
	public static void main(String[] args) throws Exception {
		Map<String, byte[]> bodies = new ConcurrentHashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] answer = new byte[0];
			int code = 200;
			if ("PUT".equals(exchange.getRequestMethod())) {
				byte[] body = exchange.getRequestBody().readAllBytes();
				bodies.put(path, body);
				String etag;
				try {
					etag = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
				System.out.println("PUT " + path + " " + body.length + " bytes ETag \"" + etag + "\"");
			} else if (bodies.containsKey(path)) {
				answer = bodies.get(path);
			} else {
				code = 404;
			}
			exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.out.println("upload server on 127.0.0.1:" + args[0]);
	}
}
