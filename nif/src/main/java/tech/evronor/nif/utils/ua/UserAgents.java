/*
 * Turns a browser's User-Agent string or request headers into a small summary of device class,
 * operating system and browser, using the Yauaa analyzer. instance() lazily builds one shared
 * object holding an analyzer that computes only five fields. parse(String) analyzes a raw
 * User-Agent value. parse(HttpServletRequest) first copies the User-Agent and client-hint headers
 * into a map via userAgentHeaders, then analyzes that map. Both paths copy the same five field
 * values into an Agent bean.
 */
package tech.evronor.nif.utils.ua;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import nl.basjes.parse.useragent.UserAgent;
import nl.basjes.parse.useragent.UserAgentAnalyzer;

import org.nutz.lang.Lang;

@Builder
public class UserAgents {

    private static final String SEC_CH_UA_WOW64 = "Sec-Ch-Ua-Wow64";

    private static final String SEC_CH_UA_PLATFORM_VERSION = "Sec-Ch-Ua-Platform-Version";

    private static final String SEC_CH_UA_PLATFORM = "Sec-Ch-Ua-Platform";

    private static final String SEC_CH_UA_MODEL = "Sec-Ch-Ua-Model";

    private static final String SEC_CH_UA_MOBILE = "Sec-Ch-Ua-Mobile";

    private static final String SEC_CH_UA_FULL_VERSION_LIST = "Sec-Ch-Ua-Full-Version-List";

    private static final String SEC_CH_UA_ARCH = "Sec-Ch-Ua-Arch";

    private static final String SEC_CH_UA = "Sec-Ch-Ua";

    private static final String USER_AGENT = "User-Agent";

    private static final String AGENT_VERSION = "AgentVersion";

    private static final String AGENT_NAME = "AgentName";

    private static final String OPERATING_SYSTEM_VERSION = "OperatingSystemVersion";

    private static final String OPERATING_SYSTEM_NAME = "OperatingSystemName";

    private static final String DEVICE_CLASS = "DeviceClass";

    /**
     * Headers copied from each request; the list order doesn't matter because userAgentHeaders
     * stores them in a name-sorted TreeMap.
     */
    private static final List<String> HEADER_LIST = Lang.list(
            USER_AGENT,
            SEC_CH_UA_WOW64,
            SEC_CH_UA_PLATFORM_VERSION,
            SEC_CH_UA_PLATFORM,
            SEC_CH_UA_MODEL,
            SEC_CH_UA_MOBILE,
            SEC_CH_UA_FULL_VERSION_LIST,
            SEC_CH_UA_ARCH,
            SEC_CH_UA
    );

    /**
     * Set only through the builder; every parse method calls it, so it must be present before any
     * parse.
     */
    UserAgentAnalyzer uaa;

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    @ToString
    @EqualsAndHashCode
    @Builder
    public static class Agent {
        String userAgent;
        String device;
        String operatingSystem;
        String operatingSystemVersion;
        String brower;
        String browerVersion;
    }

    /**
     * The field is volatile so another thread that reads it sees a fully built analyzer. The
     * second read inside the lock keeps two threads that both saw null from each building one.
     */
    private static volatile UserAgents instance;

    public static UserAgents instance() {
        UserAgents local = instance;
        if (local == null) {
            synchronized (UserAgents.class) {
                local = instance;
                if (local == null) {
                    // The analyzer caches up to 10000 parse results. It computes only the five
                    // named fields, the same ones each parse method reads back.
                    local = builder().uaa(
                            UserAgentAnalyzer
                                    .newBuilder()
                                    .hideMatcherLoadStats()
                                    .withCache(10000)
                                    .withField(DEVICE_CLASS)
                                    .withField(OPERATING_SYSTEM_NAME)
                                    .withField(OPERATING_SYSTEM_VERSION)
                                    .withField(AGENT_NAME)
                                    .withField(AGENT_VERSION)
                                    .build()
                    ).build();
                    instance = local;
                }
            }
        }
        return local;
    }

    public Agent parse(String ua) {
        // Null input skips the analyzer and yields an Agent whose fields are all null.
        if (ua == null) {
            return Agent
                    .builder()
                    .build();
        }
        UserAgent agent = uaa.parse(ua);
        return Agent
                .builder()
                .userAgent(ua)
                .device(agent.getValue(DEVICE_CLASS))
                .operatingSystem(agent.getValue(OPERATING_SYSTEM_NAME))
                .operatingSystemVersion(agent.getValue(OPERATING_SYSTEM_VERSION))
                .brower(agent.getValue(AGENT_NAME))
                .browerVersion(agent.getValue(AGENT_VERSION))
                .build();
    }

    /**
     * A header missing from the request still gets an entry, with the null value that getHeader
     * returns for it.
     */
    public Map<String, String> userAgentHeaders(HttpServletRequest request) {
        Map<String, String> requestHeaders = new TreeMap<>();
        HEADER_LIST.forEach(h -> {
            requestHeaders.put(h, request.getHeader(h));
        });
        return requestHeaders;
    }

    public Agent parse(Map<String, String> requestHeaders) {
        UserAgent agent = uaa.parse(requestHeaders);
        // The raw string is read back by the exact key "User-Agent", which matches USER_AGENT as
        // userAgentHeaders stores it. A hand-built map with another spelling of the key would
        // leave userAgent null.
        return Agent
                .builder()
                .userAgent(requestHeaders.get("User-Agent"))
                .device(agent.getValue(DEVICE_CLASS))
                .operatingSystem(agent.getValue(OPERATING_SYSTEM_NAME))
                .operatingSystemVersion(agent.getValue(OPERATING_SYSTEM_VERSION))
                .brower(agent.getValue(AGENT_NAME))
                .browerVersion(agent.getValue(AGENT_VERSION))
                .build();
    }

    /**
     * Unlike parse(String), this path also passes the client-hint headers to the analyzer.
     */
    public Agent parse(HttpServletRequest request) {
        return parse(userAgentHeaders(request));
    }

}
