// Stand-in for the log and statistics server (AppInfo.getServerUrl()), which a run can't reach:
// a small HTTP server on 127.0.0.1 that keeps every post it gets (its content type and body, in
// memory and as numbered files in a folder when one is given) and answers {"state":"1"}. Runs
// point AppInfo at it with the system property "airmore.server.url" (getUrl()).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogServer {

    /**
     * One post as it arrived.
     */
    public static class Post {
        public final String contentType;
        public final byte[] body;

        Post(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }

        /**
         * A form field of a url-encoded post, or null.
         */
        public String field(String name) throws IOException {
            return UpdateServer.formField(new String(body, "UTF-8"), name);
        }
    }

    private final File folder;
    private final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());
    private HttpServer server;

    public LogServer(File folder) {
        this.folder = folder;
    }

    public LogServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = UpdateServer.readAll(exchange.getRequestBody());
                posts.add(new Post(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                if (folder != null) {
                    folder.mkdirs();
                    FileOutputStream out = new FileOutputStream(new File(folder, "post-" + posts.size()));
                    try {
                        out.write(body);
                    } finally {
                        out.close();
                    }
                }
                UpdateServer.send(exchange, "application/json", "{\"state\":\"1\"}".getBytes("UTF-8"));
            }
        });
        server.start();
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<Post> getPosts() {
        return new ArrayList<>(posts);
    }

    public void stop() {
        server.stop(0);
    }
}
