// Stand-in for the vendor's textual completion server: TLS socket server on 127.0.0.1 speaking 4-byte length + MessagePack frames, answering from each request's text.
package standin.server;

import com.obrolin.fasterxml.jackson.databind.ObjectMapper;
import org.msgpack.jackson.dataformat.MessagePackFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class TextualServer {
    private static final ObjectMapper MAPPER = new ObjectMapper(new MessagePackFactory());
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][\\w$]*");
    /** The last identifier and the punctuation after it, e.g. "foo." at the end of "x = foo.". */
    private static final Pattern QUALIFIER = Pattern.compile("[\\w$]+[^\\w$\\s]+$");
    private static final char[] PASSWORD = "standin".toCharArray();

    private final SSLServerSocket server;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger connections = new AtomicInteger();

    /** Makes a fresh key and certificate for 127.0.0.1 and localhost, and writes the certificate (PEM) to certificateFile. */
    private TextualServer(int port, Path certificateFile) throws Exception {
        Path dir = Files.createTempDirectory("textual-standin");
        Path keyStore = dir.resolve("server.p12");
        keytool("-genkeypair", "-alias", "textual", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin");
        keytool("-exportcert", "-rfc", "-alias", "textual", "-keystore", keyStore.toString(), "-storepass", "standin",
                "-file", certificateFile.toAbsolutePath().toString());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "textual stand-in accept");
        accept.setDaemon(true);
        accept.start();
    }

    public static TextualServer start(int port, Path certificateFile) {
        try {
            return new TextualServer(port, certificateFile);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the textual server on 127.0.0.1:" + port, e);
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket client : clients) client.close();
        }
    }

    /** Closes every open connection, as a server restart or network loss would. */
    public void dropConnections() throws IOException {
        synchronized (clients) {
            for (Socket client : clients) client.close();
            clients.clear();
        }
    }

    /** Waits for a logged line ("#n connect", "#n ZetaAuth TOKEN accepted", "#n Ping", "#n Complete ...", "#n disconnect"; n numbers the connection) that matches. */
    public String await(Predicate<String> line, long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (messages) {
            for (int seen = 0; ; ) {
                for (; seen < messages.size(); seen++) {
                    if (line.test(messages.get(seen))) return messages.get(seen);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    messages.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    private void log(String line) {
        System.out.println("[textual] " + line);
        synchronized (messages) {
            messages.add(line);
            messages.notifyAll();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                Thread t = new Thread(() -> serve(client), "textual stand-in connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void serve(Socket client) {
        String n = "#" + connections.incrementAndGet() + " ";
        try (client) {
            log(n + "connect");
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            boolean authenticated = false;
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                Map<String, Object> message = MAPPER.readValue(frame, Map.class);
                String type = message.keySet().stream().findFirst().orElse("");
                Map<String, Object> body = message.get(type) instanceof Map ? (Map<String, Object>) message.get(type) : Map.of();
                if (type.equals("ZetaAuth")) {
                    String token = (String) body.get("token");
                    authenticated = "Bearer".equals(body.get("token_type")) && validToken(token);
                    log(n + "ZetaAuth " + token + (authenticated ? " accepted" : " refused"));
                    send(out, authenticated ? Map.of("AuthSuccessful", Map.of()) : Map.of("AuthFailed", Map.of("reason", "invalid token")));
                } else if (!authenticated) {
                    log(n + type + " before authentication: closing");
                    return;
                } else if (type.equals("Ping")) {
                    log(n + "Ping");
                    send(out, Map.of("Pong", Map.of()));
                } else if (type.equals("Complete")) {
                    String preceding = String.valueOf(body.get("precedingText"));
                    String token = String.valueOf(body.get("currentToken"));
                    List<Map<String, Object>> predictions = predict(preceding, token);
                    log(n + "Complete " + body.get("filePath") + " token=" + token + " -> " + predictions.stream().map(p -> p.get("text")).collect(Collectors.toList()));
                    Map<String, Object> inform = new LinkedHashMap<>();
                    inform.put("tag", body.get("createdAt"));
                    inform.put("value", Map.of("predictions", predictions));
                    send(out, Map.of("Inform", inform));
                } else {
                    log(n + "unknown message " + type);
                }
            }
        } catch (IOException e) {
            log(n + "disconnect");
        } finally {
            clients.remove(client);
        }
    }

    private static void send(DataOutputStream out, Map<String, Object> message) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(message);
        synchronized (out) {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }

    /** A signed-in token of the vendor stand-in ("user." + base64url of an email) or a guest token. */
    private static boolean validToken(String token) {
        if (token == null) return false;
        if (token.equals("guest") || token.startsWith("guest-")) return true;
        if (!token.startsWith("user.")) return false;
        try {
            return new String(Base64.getUrlDecoder().decode(token.substring(5)), StandardCharsets.UTF_8).indexOf('@') > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Identifiers of the context that continue the current token (its leading blanks kept), or, with
     * no token, the identifiers that followed the same qualifier (e.g. "foo.") earlier; scored by how
     * often each occurs: log(count / total), at most 10.
     */
    static List<Map<String, Object>> predict(String preceding, String token) {
        String word = token.stripLeading();
        String lead = token.substring(0, token.length() - word.length());
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (!word.isEmpty()) {
            Matcher m = IDENTIFIER.matcher(preceding);
            while (m.find()) {
                if (m.group().startsWith(word) && m.group().length() > word.length()) counts.merge(m.group(), 1, Integer::sum);
            }
        } else {
            Matcher q = QUALIFIER.matcher(preceding);
            if (q.find()) {
                String qualifier = q.group();
                for (int i = preceding.indexOf(qualifier); i >= 0 && i < q.start(); i = preceding.indexOf(qualifier, i + 1)) {
                    Matcher m = IDENTIFIER.matcher(preceding).region(i + qualifier.length(), preceding.length());
                    if ((i == 0 || !Character.isJavaIdentifierPart(preceding.charAt(i - 1))) && m.lookingAt()) counts.merge(m.group(), 1, Integer::sum);
                }
            }
        }
        double total = counts.values().stream().mapToInt(Integer::intValue).sum();
        return counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(10)
                .map(e -> {
                    Map<String, Object> p = new LinkedHashMap<>();
                    p.put("text", lead + e.getKey());
                    p.put("logprob", Math.log(e.getValue() / total));
                    return p;
                })
                .collect(Collectors.toList());
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        Collections.addAll(command, args);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    public static void main(String[] args) throws Exception {
        TextualServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, Paths.get(args.length > 1 ? args[1] : "textual-standin.pem"));
        System.out.println("[textual] listening on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
