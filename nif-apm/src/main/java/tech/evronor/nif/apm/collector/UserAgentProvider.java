package tech.evronor.nif.apm.collector;

import java.util.Map;

/**
 * header获取提供者
 */
@FunctionalInterface
public interface UserAgentProvider {
    /**
     * 获取请求头
     *
     * @return Map<String, String>
     */
    Map<String, String> headers();
}
