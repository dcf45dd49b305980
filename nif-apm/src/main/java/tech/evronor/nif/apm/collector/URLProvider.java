package tech.evronor.nif.apm.collector;

/**
 * url获取提供者
 */
@FunctionalInterface
public interface URLProvider {
    /**
     * 获取当前链接
     *
     * @return String
     */
    String provide();
}
