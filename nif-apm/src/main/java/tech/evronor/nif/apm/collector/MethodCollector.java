package tech.evronor.nif.apm.collector;

/**
 * @descript: MethodCollector
 */
@FunctionalInterface
public interface MethodCollector {
    /**
     * 获取http方法 (post、get等)
     *
     * @return String
     */
    String method();
}
