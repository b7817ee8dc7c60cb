// Stand-in for Mojang's servers (api.mojang.com, sessionserver.mojang.com, textures.minecraft.net):
// an HTTPS server on this machine that answers from a folder of accounts (<Name>/skin.png, cape.png, slim).
package standin.mojang;

import com.google.common.hash.Hashing;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * Serves the three endpoints the mod calls. Its key store is the file named by
 * {@code javax.net.ssl.trustStore}, so the JVM that trusts that file trusts this server.
 */
public final class MojangStandIn implements AutoCloseable {

    private static final String TEXTURE_URL = "https://textures.minecraft.net/texture/";

    private final Path accountsDir;
    private final HttpsServer server;

    private MojangStandIn(Path accountsDir, HttpsServer server) {
        this.accountsDir = accountsDir;
        this.server = server;
    }

    /** Creates the key store if missing, binds the loopback address on port 443 and serves on a daemon thread. */
    public static MojangStandIn start(Path accountsDir) throws IOException {
        String storeName = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (storeName == null || password == null) {
            throw new IOException("javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword must be set");
        }
        Path store = Path.of(storeName).toAbsolutePath();
        if (!Files.exists(store)) {
            Files.createDirectories(store.getParent());
            int exit = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "mojang", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=api.mojang.com",
                    "-ext", "SAN=dns:api.mojang.com,dns:sessionserver.mojang.com,dns:textures.minecraft.net",
                    "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", password, "-keypass", password)
                    .inheritIO().start().onExit().join().exitValue();
            if (exit != 0) {
                throw new IOException("keytool exited with " + exit + " while creating " + store);
            }
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(store, password.toCharArray())));
        MojangStandIn standIn = new MojangStandIn(accountsDir, server);
        server.createContext("/users/profiles/minecraft/", standIn::handleName);
        server.createContext("/session/minecraft/profile/", standIn::handleProfile);
        server.createContext("/texture/", standIn::handleTexture);
        // The server's dispatcher thread takes the daemon flag of the thread that starts it.
        CompletableFuture.runAsync(server::start, task -> {
            Thread starter = new Thread(task, "mojang-stand-in-start");
            starter.setDaemon(true);
            starter.start();
        }).join();
        return standIn;
    }

    /** The UUID this server gives the account {@code name}, or null when it has no such account. */
    public UUID uuidOf(String name) {
        Path account = account(name);
        return account == null ? null : uuid(account);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static SSLContext sslContext(Path store, char[] password) throws IOException {
        try (InputStream in = Files.newInputStream(store)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load key store " + store, e);
        }
    }

    /** GET /users/profiles/minecraft/<name> -> {"id","name"}, or 204 for an unknown name. */
    private void handleName(HttpExchange exchange) throws IOException {
        Path account = account(tail(exchange, "/users/profiles/minecraft/"));
        if (account == null) {
            send(exchange, 204, null, null);
            return;
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("id", compact(uuid(account)));
        profile.addProperty("name", account.getFileName().toString());
        send(exchange, 200, "application/json", profile.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET /session/minecraft/profile/<id> -> profile with its Base64 "textures" property, or 204 for an unknown id. */
    private void handleProfile(HttpExchange exchange) throws IOException {
        // The query string is never read, so a request with unsigned=false still gets no signature
        // on the textures property, unlike Mojang's session server, which then signs it.
        String id = tail(exchange, "/session/minecraft/profile/").replace("-", "");
        Path account = accounts().filter(a -> compact(uuid(a)).equalsIgnoreCase(id)).findFirst().orElse(null);
        if (account == null) {
            send(exchange, 204, null, null);
            return;
        }
        JsonObject skin = new JsonObject();
        skin.addProperty("url", TEXTURE_URL + sha256(Files.readAllBytes(account.resolve("skin.png"))));
        if (Files.exists(account.resolve("slim"))) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("model", "slim");
            skin.add("metadata", metadata);
        }
        JsonObject textures = new JsonObject();
        textures.add("SKIN", skin);
        if (Files.isRegularFile(account.resolve("cape.png"))) {
            JsonObject cape = new JsonObject();
            cape.addProperty("url", TEXTURE_URL + sha256(Files.readAllBytes(account.resolve("cape.png"))));
            textures.add("CAPE", cape);
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("timestamp", System.currentTimeMillis());
        payload.addProperty("profileId", compact(uuid(account)));
        payload.addProperty("profileName", account.getFileName().toString());
        payload.add("textures", textures);

        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        property.addProperty("value",
                Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)));
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject profile = new JsonObject();
        profile.addProperty("id", compact(uuid(account)));
        profile.addProperty("name", account.getFileName().toString());
        profile.add("properties", properties);
        // Formatted over several lines, with a space after each colon, as Mojang's session server formats it.
        send(exchange, 200, "application/json",
                new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(profile).getBytes(StandardCharsets.UTF_8));
    }

    /** GET /texture/<SHA-256 hex of the image> -> the image bytes, or 404. */
    private void handleTexture(HttpExchange exchange) throws IOException {
        String hash = tail(exchange, "/texture/");
        for (Path account : accounts().toList()) {
            for (Path image : List.of(account.resolve("skin.png"), account.resolve("cape.png"))) {
                byte[] bytes = Files.isRegularFile(image) ? Files.readAllBytes(image) : null;
                if (bytes != null && sha256(bytes).equalsIgnoreCase(hash)) {
                    send(exchange, 200, "image/png", bytes);
                    return;
                }
            }
        }
        send(exchange, 404, null, null);
    }

    /** The account folders, read afresh: entries of the accounts folder that hold a skin.png. */
    private Stream<Path> accounts() throws IOException {
        try (Stream<Path> entries = Files.list(accountsDir)) {
            return entries.filter(p -> Files.isRegularFile(p.resolve("skin.png"))).toList().stream();
        }
    }

    private Path account(String name) {
        try {
            return accounts().filter(a -> a.getFileName().toString().equalsIgnoreCase(name)).findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The id is a name-based (version 3) UUID of the folder name, so renaming a folder changes the
     * account's id; Mojang gives each account a random (version 4) UUID that does not follow its
     * name.
     */
    private static UUID uuid(Path account) {
        return UUID.nameUUIDFromBytes(("MojangStandIn:" + account.getFileName()).getBytes(StandardCharsets.UTF_8));
    }

    private static String compact(UUID uuid) {
        return uuid.toString().replace("-", "");
    }

    private static String sha256(byte[] bytes) {
        return Hashing.sha256().hashBytes(bytes).toString();
    }

    private static String tail(HttpExchange exchange, String prefix) {
        return exchange.getRequestURI().getPath().substring(prefix.length());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        try (exchange) {
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
        }
    }
}
