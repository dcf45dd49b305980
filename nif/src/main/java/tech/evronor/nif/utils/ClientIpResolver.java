package tech.evronor.nif.utils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

public class ClientIpResolver {

    private final boolean trustForwardedHeader;
    private final List<String> trustedProxies;

    /**
     * Default constructor - secure mode (doesn't trust X-Forwarded-For)
     */
    public ClientIpResolver() {
        this(false, List.of());
    }

    /**
     * Constructor with proxy trust configuration
     *
     * @param trustForwardedHeader
     *        if true, allows using X-Forwarded-For from trusted proxies
     * @param trustedProxies
     *        IPs or CIDR ranges of trusted proxies (only used if
     *        trustForwardedHeader=true)
     */
    public ClientIpResolver(boolean trustForwardedHeader, List<String> trustedProxies) {
        this.trustForwardedHeader = trustForwardedHeader;
        // Null is treated as an empty list, and later changes to the caller's list do not affect
        // this resolver.
        this.trustedProxies = trustedProxies != null ? List.copyOf(trustedProxies) : List.of();
    }

    /**
     * Factory for safe configuration (direct exposure to Internet)
     */
    public static ClientIpResolver secure() {
        return new ClientIpResolver();
    }

    /**
     * Extracts the client real IP considering:
     * 1. Whether trustForwardedHeader is enabled
     * 2. Whether the request comes from a trusted proxy
     *
     * @param request
     *        the HTTP request
     * @return the client real IP or RemoteAddr as fallback
     */
    public String resolve(HttpServletRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("HttpServletRequest cannot be null");
        }

        // Fallback: IP directly connected
        String remote = request.getRemoteAddr();

        // If not configured to trust headers, returns RemoteAddr directly
        if (!trustForwardedHeader) {
            return remote;
        }

        // If configured but request doesn't come from trusted proxy, return RemoteAddr
        if (!isTrustedProxy(remote)) {
            return remote;
        }

        // Come from trusted proxy - can read X-Forwarded-For
        String forwarded = request.getHeader("X-Forwarded-For");
        // "unknown" counts as absent only when it is the whole header value.
        if (forwarded == null
                || forwarded.isBlank()
                || "unknown".equalsIgnoreCase(forwarded.trim())) {
            return remote;
        }

        // X-Forwarded-For may contain: "client, proxy1, proxy2, ..."; each proxy appends the address it
        // saw, so the client is the rightmost entry that is not a trusted proxy (the leftmost when all are)
        String[] hops = forwarded.split(",");
        String clientIp = "";
        for (int i = hops.length - 1; i >= 0; i--) {
            clientIp = hops[i].trim();
            if (!isTrustedProxy(clientIp)) {
                break;
            }
        }

        return clientIp.isEmpty() ? remote : clientIp;
    }

    /**
     * Checks if the request comes from a trusted proxy
     */
    private boolean isTrustedProxy(String remote) {
        // With an empty list the header is never read, even when trustForwardedHeader is true.
        if (trustedProxies.isEmpty()) {
            // If proxy list is empty, doesn't trust any proxy
            return false;
        }

        return trustedProxies.stream()
                             .anyMatch(p -> Ips.isInRange(remote, normalize(p)));
    }

    private static String normalize(String cidrOrIp) {
        if (cidrOrIp.indexOf('/') < 0) {
            if (Ips.isIPv4Address(cidrOrIp)) {
                return cidrOrIp + "/32";
            }
            if (Ips.isIPv6Address(cidrOrIp)) {
                return cidrOrIp + "/128";
            }
        }
        // Entries that already contain '/' or match neither address form pass unchanged.
        return cidrOrIp;
    }
}
