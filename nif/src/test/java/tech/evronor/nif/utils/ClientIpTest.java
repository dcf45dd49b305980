/*
 * Tests client address handling on Mockito request mocks: a ClientIpResolver built with trusted
 * proxy ranges is set against the plain header reading of Ips.getIP, Ips range and family checks
 * get valid and malformed input, and UserAgents parses one desktop Chrome string.
 */
package tech.evronor.nif.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.junit.jupiter.api.Test;

import tech.evronor.nif.utils.ua.UserAgents;

class ClientIpTest {

    /**
     * Only the remote address and X-Forwarded-For are stubbed; every other getHeader call returns
     * Mockito's default null, so Ips.getIP skips its other headers.
     */
    private static HttpServletRequest request(String remote, String forwarded) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRemoteAddr()).thenReturn(remote);
        when(request.getHeader("X-Forwarded-For")).thenReturn(forwarded);
        return request;
    }

    @Test
    void forwardedHeaderIsReadOnlyFromTrustedProxies() {
        ClientIpResolver resolver = new ClientIpResolver(true, List.of("10.0.0.0/8", "::1"));
        assertThat(resolver.resolve(request("10.1.2.3", "203.0.113.9, 10.1.2.3"))).isEqualTo("203.0.113.9");
        // The expanded remote 0:0:0:0:0:0:0:1 is the same address as the trusted entry ::1, so the
        // header is used.
        assertThat(resolver.resolve(request("0:0:0:0:0:0:0:1", "2001:db8::1"))).isEqualTo("2001:db8::1");
        // A remote outside the trusted ranges keeps its own address though the header names
        // another client.
        assertThat(resolver.resolve(request("192.168.1.5", "203.0.113.9"))).isEqualTo("192.168.1.5");
        assertThat(ClientIpResolver.secure().resolve(request("10.1.2.3", "203.0.113.9"))).isEqualTo("10.1.2.3");
        // Ips.getIP, by contrast, takes the leftmost header entry whatever the remote address is.
        assertThat(Ips.getIP(request("10.1.2.3", "203.0.113.9, 10.1.2.3"))).isEqualTo("203.0.113.9");
        assertThat(Ips.getIP(request("10.1.2.3", null))).isEqualTo("10.1.2.3");
    }

    @Test
    void rangesOfBothFamiliesAndMalformedInput() {
        assertThat(Ips.isInRange("192.168.1.77", "192.168.1.0/24")).isTrue();
        assertThat(Ips.isInRange("192.168.2.1", "192.168.1.0/24")).isFalse();
        assertThat(Ips.isInRange("2001:db8::42", "2001:db8::/32")).isTrue();
        assertThat(Ips.isInRange("192.168.1.1", "2001:db8::/32")).isFalse();
        assertThat(Ips.isInRange("not-an-ip", "10.0.0.0/8")).isFalse();
        // A prefix of 99 exceeds the 32 bits of IPv4, so the result is false rather than an
        // exception.
        assertThat(Ips.isInRange("10.0.0.1", "10.0.0.0/99")).isFalse();
        assertThat(Ips.isIPv4Address("localhost")).isFalse();
        assertThat(Ips.isIPv6Address("::1")).isTrue();
    }

    @Test
    void userAgentIsParsed() {
        UserAgents.Agent agent = UserAgents.instance().parse(
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
                        + "Chrome/120.0.0.0 Safari/537.36");
        assertThat(agent.getDevice()).isEqualTo("Desktop");
        assertThat(agent.getOperatingSystem()).isEqualTo("Windows NT");
        assertThat(agent.getBrower()).isEqualTo("Chrome");
        assertThat(agent.getBrowerVersion()).startsWith("120");
    }

    @Test
    void forwardedChainIsReadFromTheRightUpToTheFirstUntrustedHop() {
        ClientIpResolver resolver = new ClientIpResolver(true, List.of("10.0.0.0/8"));
        // the client's own proxy sent its LAN address; our two proxies appended the addresses they saw
        assertThat(resolver.resolve(request("10.1.2.3", "192.168.0.20, 203.0.113.9, 10.0.0.5")))
                .isEqualTo("203.0.113.9");
    }
}
