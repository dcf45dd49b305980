package tech.evronor.nif.web.xss.utils;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.UtilityClass;

import org.nutz.lang.Lang;
import org.nutz.lang.Strings;

/**
 * xss 临时容器
 */
@UtilityClass
public class XssHolder {
    /**
     * Holds state only between set() and remove(), which the interceptor calls per request.
     */
    private final ThreadLocal<XssClean> TL = new ThreadLocal<>();

    /**
     * 是否在请求过程中
     *
     * @return 是否在请求过程中
     */
    public boolean inRequest() {
        return TL.get() != null;
    }

    /**
     * 当前是否忽略输入
     *
     * @return 是否忽略输入
     */
    public boolean inputIgnore() {
        XssClean clean = TL.get();
        // Outside a request nothing is ignored, so filtering still applies.
        if (clean == null) {
            return false;
        }

        return clean.isInputSkip();
    }

    /**
     * 当前是否忽略输出
     *
     * @return 是否忽略输出
     */
    public boolean outputIgnore() {
        XssClean clean = TL.get();
        if (clean == null) {
            return false;
        }

        return clean.isOutputSkip();
    }

    /**
     * 指定的清理方式是否满足
     *
     * @param name 指定方式
     * @return 是否满足
     */
    public boolean hasName(String name) {
        String[] names = names();
        // An empty names array means no restriction, so every name is accepted.
        if (Lang.isEmpty(names)) {
            return true;
        }

        return Arrays.stream(names).anyMatch(n -> Strings.equals(n, name));
    }

    /**
     * 获取清理方式
     *
     * @return 清理方式
     */
    public String[] names() {
        XssClean clean = TL.get();
        if (clean == null) {
            return Lang.array();
        }

        return clean.getNames();
    }

    /**
     * 设置 xss 处理
     *
     * @param inputSkip  是否忽略输入 xss 过滤处理
     * @param outputSkip 是否忽略输出 xss 过滤处理
     * @param names      xss 处理方式
     */
    public void set(boolean inputSkip, boolean outputSkip, String[] names) {
        // Replaces any state previously set on this thread.
        TL.set(XssClean.builder()
                .inputSkip(inputSkip)
                .outputSkip(outputSkip)
                .names(names)
                .build());
    }

    /**
     * 移除 xss 处理
     */
    public void remove() {
        TL.remove();
    }

    /**
     * xss 过滤
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class XssClean {
        boolean inputSkip;
        boolean outputSkip;
        String[] names;
    }
}
