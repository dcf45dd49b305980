package tech.evronor.nif.apm.collector;

/**
 * @descript: ip 获取
 */
@FunctionalInterface
public interface ClientIpCollector {
    /**
     * 获取客户端IP
     *
     * @return String
     */
    String collector();
}
