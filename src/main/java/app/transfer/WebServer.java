package app.transfer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP/1.0 server on one port: each GET is handed to serve(Request); a null response or
 * the default serve answers 404. start() binds and starts the accept thread, stop() closes it.
 */
public class WebServer {
    private final int port;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public WebServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        final ServerSocket ss = serverSocket;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        final Socket socket = ss.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        break;
                    }
                }
            }
        });
        acceptThread.start();
    }

    public void stop() {
        StreamUtils.closeQuietly(serverSocket);
    }

    public Response serve(Request request) {
        return new Response(Response.Status.NOT_FOUND, "text/plain", new ByteArrayInputStream("Not Found".getBytes()), 9);
    }

    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(15000);
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                // headers are not used
            }
            Response response = null;
            if (requestLine != null) {
                String[] parts = requestLine.split(" ");
                if (parts.length >= 2) {
                    response = serve(new Request(parts[0], parts[1]));
                }
            }
            if (response == null) {
                response = new Response(Response.Status.NOT_FOUND, "text/plain", new ByteArrayInputStream("Not Found".getBytes()), 9);
            }
            response.send(socket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(socket);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') {
            if (ch != '\r') sb.append((char) ch);
        }
        return ch == -1 && sb.length() == 0 ? null : sb.toString();
    }

    public static class Request {
        private final String method;
        private final String uri;
        private final Map<String, List<String>> parameters = new HashMap<>();

        Request(String method, String target) {
            this.method = method;
            int q = target.indexOf('?');
            this.uri = q >= 0 ? target.substring(0, q) : target;
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = decode(eq >= 0 ? pair.substring(0, eq) : pair);
                    String value = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
                    List<String> values = parameters.get(key);
                    if (values == null) {
                        values = new ArrayList<>();
                        parameters.put(key, values);
                    }
                    values.add(value);
                }
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return s;
            }
        }

        public String getMethod() {
            return method;
        }

        public String getUri() {
            return uri;
        }

        public Map<String, List<String>> getParameters() {
            return parameters;
        }
    }

    public static class Response {
        public enum Status {
            OK(200, "OK"), NOT_FOUND(404, "Not Found");

            private final int code;
            private final String description;

            Status(int code, String description) {
                this.code = code;
                this.description = description;
            }

            public int getCode() {
                return code;
            }
        }

        private final Status status;
        private final String mimeType;
        private final InputStream data;
        private final long length;

        public Response(Status status, String mimeType, InputStream data, long length) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.length = length;
        }

        void send(OutputStream outputStream) throws IOException {
            OutputStream out = new BufferedOutputStream(outputStream);
            String head = "HTTP/1.0 " + status.code + " " + status.description + "\r\n"
                    + "Content-Type: " + mimeType + "\r\n"
                    + "Content-Length: " + length + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes("UTF-8"));
            try {
                if (data != null) {
                    byte[] buffer = new byte[8192];
                    long left = length;
                    int len;
                    while (left > 0 && (len = data.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                        out.write(buffer, 0, len);
                        left -= len;
                    }
                }
            } finally {
                StreamUtils.closeQuietly(data);
            }
            out.flush();
        }
    }
}
