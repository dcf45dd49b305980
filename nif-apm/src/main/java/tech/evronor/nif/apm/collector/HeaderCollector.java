package tech.evronor.nif.apm.collector;

import java.util.Map;

/**
 * @descript: HeaderCollector
 */
@FunctionalInterface
public interface HeaderCollector {
    /**
     * http请求中的headers收集
     *
     * @return Map<String, Object>
     */
    Map<String, Object> headers();
}
