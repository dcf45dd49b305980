package tech.evronor.nif.apm.collector;

/**
 * 用户获取
 *
 */
@FunctionalInterface
public interface UserCollector {

    /**
     * 获取用户名
     *
     * @return 用户名
     */
    String collector();
}
