package tech.evronor.nif.web.sign;

import java.lang.reflect.Field;

import org.nutz.lang.Mirror;

/**
 * 反射字段操作工具类
 */
public final class ReflectionFieldHelper {

    private ReflectionFieldHelper() {
    }

    /**
     * 获取对象字段值（使用 Nutz Mirror）
     *
     * @param field  字段
     * @param target 目标对象
     * @return 字段值，获取失败返回 null
     */
    public static Object getFieldValue(Field field, Object target) {
        try {
            var mirror = Mirror.me(target.getClass());
            // The value is read by field name on the target's runtime class. Any failure,
            // including a null target, returns null instead of throwing.
            return mirror.getValue(target, field.getName());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 构建字段名称（支持嵌套路径）
     *
     * @param field  字段
     * @param prefix 字段前缀（用于嵌套对象）
     * @return 完整字段名称
     */
    public static String buildFieldName(Field field, String prefix) {
        // The prefix must be non-null. For example, prefix "order" and field "id" give "order.id".
        return prefix.isEmpty() ? field.getName() : prefix + "." + field.getName();
    }
}
