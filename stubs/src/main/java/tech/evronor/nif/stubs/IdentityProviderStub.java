/*
 * A STAND-IN for an outside OpenID Connect sign-in server (identity provider / IAM). It is not part of the
 * framework and is never shipped: it exists so that the example application and the end-to-end tests have a
 * provider to talk to. It serves only what the framework's OIDC code calls, on 127.0.0.1:
 *
 *   GET  /.well-known/openid-configuration       discovery document
 *   GET  /oauth2/authorize                       302 back to redirect_uri with code + the same state (no login
 *                                                form: the user is `login_hint` if given, else the first user)
 *   POST /oauth2/token                           authorization_code (client secret, redirect_uri and PKCE S256
 *                                                checked) and client_credentials
 *   GET  /oauth2/userinfo                        claims of the Bearer access token's user
 *   GET  /oauth2/jwks                            the public key set
 *   GET  /oauth2/logout                          end-session page
 *   GET  /api/open/{clientId}/user-info          the user of ?accessToken= (access or refresh token) as AuthUser JSON
 *
 * Every token is a JWT signed (RS256) with an RSA key generated at start. Clients and users are the fixed
 * in-memory sets below. Start: `java ... tech.evronor.nif.stubs.IdentityProviderStub [port] [issuer base URL]`
 * (or -Didp.port / -Didp.issuer); in tests: IdentityProviderStub.start(0).
 */
package tech.evronor.nif.stubs;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class IdentityProviderStub {

    /** Registered clients: client_id -> client_secret. */
    public static final Map<String, String> CLIENTS = new HashMap<>(Map.of("demo", "demo-secret"));

    /** The provider's users (the first one signs in when no login_hint is given). */
    public static final Map<String, User> USERS = new LinkedHashMap<>();

    static {
        USERS.put("alice", new User("alice", "Alice Admin", "alice@example.test", "13800000001", "female",
                List.of("admin", "user"), List.of("user:read", "user:write")));
        USERS.put("bob", new User("bob", "Bob User", "bob@example.test", "13800000002", "male",
                List.of("user"), List.of("user:read")));
    }

    public static final long ACCESS_TOKEN_SECONDS = 3600;
    public static final long REFRESH_TOKEN_SECONDS = 7200;

    public record User(String name, String fullName, String email, String phone, String gender,
                       List<String> roles, List<String> permissions) {
    }

    private record Grant(String clientId, String redirectUri, String nonce, String codeChallenge, String user,
                         String scope) {
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final String issuer;
    private final RSAKey key;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();

    private IdentityProviderStub(int port, String issuer) throws IOException, JOSEException {
        this.key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).keyUse(KeyUse.SIGNATURE)
                .algorithm(JWSAlgorithm.RS256).generate();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.issuer = issuer != null && !issuer.isBlank() ? issuer.replaceAll("/+$", "")
                : "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/.well-known/openid-configuration", ex -> handle(ex, this::discovery));
        server.createContext("/oauth2/authorize", ex -> handle(ex, this::authorize));
        server.createContext("/oauth2/token", ex -> handle(ex, this::token));
        server.createContext("/oauth2/userinfo", ex -> handle(ex, this::userinfo));
        server.createContext("/oauth2/jwks", ex -> handle(ex, e -> json(e, 200, new JWKSet(key).toJSONObject(true))));
        server.createContext("/oauth2/logout", ex -> handle(ex, e -> send(e, 200, "text/plain", "signed out")));
        server.createContext("/api/open/", ex -> handle(ex, this::openUserInfo));
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port); the issuer is http://127.0.0.1:port. */
    public static IdentityProviderStub start(int port) {
        return start(port, null);
    }

    /** Starts the stand-in on 127.0.0.1:port and names its endpoints under the given issuer base URL. */
    public static IdentityProviderStub start(int port, String issuer) {
        try {
            return new IdentityProviderStub(port, issuer);
        } catch (IOException | JOSEException e) {
            throw new IllegalStateException("identity provider stand-in failed to start", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String issuer() {
        return issuer;
    }

    public String discoveryUrl() {
        return issuer + "/.well-known/openid-configuration";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("idp.port", "9000"));
        IdentityProviderStub stub = start(port, args.length > 1 ? args[1] : System.getProperty("idp.issuer"));
        System.out.printf("identity provider stand-in on 127.0.0.1:%d, discovery %s, client demo / demo-secret%n",
                stub.port(), stub.discoveryUrl());
        Thread.currentThread().join();
    }

    // ---- endpoints

    private void discovery(HttpExchange ex) throws IOException {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("issuer", issuer);
        doc.put("authorization_endpoint", issuer + "/oauth2/authorize");
        doc.put("token_endpoint", issuer + "/oauth2/token");
        doc.put("userinfo_endpoint", issuer + "/oauth2/userinfo");
        doc.put("jwks_uri", issuer + "/oauth2/jwks");
        doc.put("end_session_endpoint", issuer + "/oauth2/logout");
        doc.put("response_types_supported", List.of("code"));
        doc.put("grant_types_supported", List.of("authorization_code", "client_credentials"));
        doc.put("code_challenge_methods_supported", List.of("S256"));
        doc.put("id_token_signing_alg_values_supported", List.of("RS256"));
        json(ex, 200, doc);
    }

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        String redirectUri = q.get("redirect_uri");
        String challenge = q.get("code_challenge");
        String user = q.getOrDefault("login_hint", USERS.keySet().iterator().next());
        // Any invalid request gets a 400 text page in this stub, whereas an OAuth 2.0 server shows
        // an error page only when client_id or redirect_uri is bad and otherwise redirects back
        // with an error parameter.
        if (!"code".equals(q.get("response_type")) || !CLIENTS.containsKey(q.get("client_id")) || redirectUri == null
                || !USERS.containsKey(user) || (challenge != null && !"S256".equals(q.get("code_challenge_method")))) {
            send(ex, 400, "text/plain", "invalid authorization request");
            return;
        }
        String code = UUID.randomUUID().toString();
        // Codes stay in this map until redeemed and never expire in this stub, whereas OAuth 2.0
        // requires authorization codes to be short-lived; as in OAuth 2.0, redeeming one removes
        // it, so it works once.
        codes.put(code, new Grant(q.get("client_id"), redirectUri, q.get("nonce"), challenge, user, q.get("scope")));
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + (q.get("state") == null ? "" : "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange ex) throws Exception {
        Map<String, String> f = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String clientId = f.get("client_id");
        // The client is identified only from the client_id and client_secret form fields; HTTP
        // Basic client credentials, which OAuth 2.0 servers must accept, get 401 invalid_client in
        // this stub.
        if (!CLIENTS.containsKey(clientId) || !CLIENTS.get(clientId).equals(f.get("client_secret"))) {
            json(ex, 401, Map.of("error", "invalid_client"));
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        if ("client_credentials".equals(f.get("grant_type"))) {
            body.put("access_token", jwt(clientId, clientId, "access", ACCESS_TOKEN_SECONDS, null));
        } else if ("authorization_code".equals(f.get("grant_type"))) {
            Grant g = f.get("code") == null ? null : codes.remove(f.get("code"));
            if (g == null || !g.clientId().equals(clientId) || !g.redirectUri().equals(f.get("redirect_uri"))
                    || (g.codeChallenge() != null && (f.get("code_verifier") == null
                    || !g.codeChallenge().equals(s256(f.get("code_verifier")))))) {
                json(ex, 400, Map.of("error", "invalid_grant"));
                return;
            }
            body.put("access_token", jwt(g.user(), clientId, "access", ACCESS_TOKEN_SECONDS, null));
            body.put("refresh_token", jwt(g.user(), clientId, "refresh", REFRESH_TOKEN_SECONDS, null));
            body.put("id_token", jwt(g.user(), clientId, null, ACCESS_TOKEN_SECONDS, g.nonce()));
            body.put("scope", g.scope());
        } else {
            json(ex, 400, Map.of("error", "unsupported_grant_type"));
            return;
        }
        body.put("token_type", "Bearer");
        body.put("expires_in", ACCESS_TOKEN_SECONDS);
        json(ex, 200, body);
    }

    private void userinfo(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        JWTClaimsSet claims = verified(token, "access");
        User u = claims == null ? null : USERS.get(claims.getSubject());
        if (u == null) {
            json(ex, 401, Map.of("error", "invalid_token"));
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("sub", u.name());
        body.put("roles", u.roles());
        body.put("permissions", u.permissions());
        body.put("nickname", u.fullName());
        body.put("email", u.email());
        body.put("phone_number", u.phone());
        body.put("avatar", issuer + "/avatar/" + u.name() + ".png");
        body.put("gender", u.gender());
        body.put("token", token);
        body.put("refreshToken", jwt(u.name(), claims.getAudience().get(0), "refresh", REFRESH_TOKEN_SECONDS, null));
        json(ex, 200, body);
    }

    /** GET /api/open/{clientId}/user-info?accessToken=... */
    private void openUserInfo(HttpExchange ex) throws Exception {
        String[] parts = ex.getRequestURI().getPath().split("/");
        String clientId = parts.length == 5 && "user-info".equals(parts[4]) ? parts[3] : null;
        if (clientId == null || !CLIENTS.containsKey(clientId)) {
            json(ex, 404, Map.of("error", "not_found"));
            return;
        }
        String token = parse(ex.getRequestURI().getRawQuery()).get("accessToken");
        JWTClaimsSet claims = verified(token, null);
        User u = claims == null || !claims.getAudience().contains(clientId) ? null : USERS.get(claims.getSubject());
        if (u == null) {
            json(ex, 401, Map.of("error", "invalid_token"));
            return;
        }
        boolean refresh = "refresh".equals(claims.getStringClaim("typ"));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("userName", u.name());
        body.put("fullName", u.fullName());
        body.put("mobile", u.phone());
        body.put("email", u.email());
        body.put("sex", u.gender());
        body.put("avatar", issuer + "/avatar/" + u.name() + ".png");
        body.put("roles", u.roles());
        body.put("permissions", u.permissions());
        body.put("token", refresh ? jwt(u.name(), clientId, "access", ACCESS_TOKEN_SECONDS, null) : token);
        body.put("refreshToken", refresh ? token : jwt(u.name(), clientId, "refresh", REFRESH_TOKEN_SECONDS, null));
        json(ex, 200, body);
    }

    // ---- tokens

    private String jwt(String subject, String audience, String type, long seconds, String nonce) throws JOSEException {
        long now = System.currentTimeMillis();
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issuer(issuer).subject(subject).audience(audience)
                .issueTime(new Date(now)).expirationTime(new Date(now + seconds * 1000))
                .jwtID(UUID.randomUUID().toString());
        if (type != null) {
            claims.claim("typ", type);
        }
        if (nonce != null) {
            claims.claim("nonce", nonce);
        }
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID())
                .type(JOSEObjectType.JWT).build(), claims.build());
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    /** The claims of a token signed by this provider, unexpired and of the given type (null = access or refresh). */
    private JWTClaimsSet verified(String token, String type) {
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            String typ = claims.getStringClaim("typ");
            boolean typeOk = type == null ? typ != null : type.equals(typ);
            return typeOk && jwt.verify(new RSASSAVerifier(key.toRSAPublicKey()))
                    && claims.getExpirationTime().after(new Date()) ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }

    static String s256(String verifier) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    // ---- HTTP plumbing

    private interface Endpoint {
        void serve(HttpExchange ex) throws Exception;
    }

    private static void handle(HttpExchange ex, Endpoint endpoint) {
        try (ex) {
            endpoint.serve(ex);
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e));
            } catch (IOException ignored) {
                // the client is gone
            }
        }
    }

    /**
     * A repeated parameter keeps its first value in this stub, whereas OAuth 2.0 forbids repeated
     * parameters and answers such a request with invalid_request.
     */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void json(HttpExchange ex, int status, Map<String, ?> body) throws IOException {
        send(ex, status, "application/json;charset=UTF-8", JSONObjectUtils.toJSONString(body));
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
