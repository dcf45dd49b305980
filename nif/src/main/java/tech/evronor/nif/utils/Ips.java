/*
 * Client address helpers for servlet requests: getIP takes the first usable proxy header or else
 * the connection address. The other methods parse IP literals with Guava InetAddresses, which
 * never looks up DNS, and compare them as numbers; isInRange takes a single address or a CIDR
 * block of either family and returns false instead of throwing on bad input.
 */
package tech.evronor.nif.utils;

import com.google.common.net.InetAddresses;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import lombok.experimental.UtilityClass;

import org.nutz.lang.Strings;

/**
 * IP 工具
 */
@UtilityClass
public class Ips {

    /**
     * Checked in this order; the first header that is present, not blank and not "unknown" wins.
     */
    private static final String[] FORWARDED_HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP",
                                                       "WL-Proxy-Client-IP", "HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR"};

    /**
     * 获取客户端 IP: 依次读取常见的代理头, 取第一个有效值的第一段, 都没有时取连接地址
     *
     * @param request
     *        请求
     * @return 客户端 IP
     */
    public String getIP(HttpServletRequest request) {
        for (String header : FORWARDED_HEADERS) {
            String value = request.getHeader(header);
            if (Strings.isNotBlank(value) && !"unknown".equalsIgnoreCase(value.trim())) {
                return Strings.trim(value.split(",")[0]);
            }
        }
        return request.getRemoteAddr();
    }

    /**
     * 判断 IP 是否在 CIDR 网段 (或单个地址) 内, 支持 IPv4 与 IPv6, 格式不对时返回 false
     *
     * @param ip
     *        IP
     * @param cidr
     *        网段, 如 192.168.1.0/24
     * @return 是否在网段内
     */
    public boolean isInRange(String ip, String cidr) {
        if (Strings.isBlank(ip) || Strings.isBlank(cidr)) {
            return false;
        }
        String[] parts = cidr.trim().split("/");
        String network = parts[0];
        if (parts.length > 2 || !InetAddresses.isInetAddress(ip.trim()) || !InetAddresses.isInetAddress(network)) {
            return false;
        }
        InetAddress address = InetAddresses.forString(ip.trim());
        InetAddress base = InetAddresses.forString(network);
        // An IPv4 address never matches an IPv6 block or the reverse.
        if (address.getClass() != base.getClass()) {
            return false;
        }
        int bits = address.getAddress().length * 8;
        int prefix;
        try {
            prefix = parts.length == 2 ? Integer.parseInt(parts[1].trim()) : bits;
        }
        catch (NumberFormatException e) {
            return false;
        }
        if (prefix < 0 || prefix > bits) {
            return false;
        }
        int shift = bits - prefix;
        return new BigInteger(1, address.getAddress()).shiftRight(shift)
                                                      .equals(new BigInteger(1, base.getAddress()).shiftRight(shift));
    }

    /**
     * 是否 IPv4 地址 (只解析, 不查 DNS)
     */
    public boolean isIPv4Address(String ip) {
        return ip != null && InetAddresses.isInetAddress(ip) && InetAddresses.forString(ip) instanceof Inet4Address;
    }

    /**
     * 是否 IPv6 地址 (只解析, 不查 DNS)
     */
    public boolean isIPv6Address(String ip) {
        return ip != null && InetAddresses.isInetAddress(ip) && InetAddresses.forString(ip) instanceof Inet6Address;
    }
}
