/*
 * Turns an object graph into the flat string map used for signing. fromPojo starts a recursion in
 * which flatten walks map entries or instance fields, and put decides for each value whether to
 * skip it, join it, stringify it or recurse into it. A shared identity set ensures each object
 * instance is expanded at most once, which stops cyclic graphs from recursing forever.
 */
package tech.evronor.nif.web.sign;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.temporal.TemporalAccessor;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.nutz.lang.Mirror;

/**
 * 签名参数构建工具
 * <p>
 * 把 POJO 展开为签名用的参数 Map：值为 null 的字段跳过，嵌套对象以 {@code order.id} 形式展开，
 * 数组与集合的多个值以逗号拼接（与 {@link SignVerifier#extractParams} 对重复参数的处理一致）。
 * </p>
 */
public final class SignParamBuilder {

    private SignParamBuilder() {
    }

    /**
     * 从 POJO 构建签名参数
     *
     * @param pojo POJO 对象（Map 时按键值展开）
     * @return 参数 Map，pojo 为 null 或字符串、数字等简单值时返回空 Map
     */
    public static Map<String, String> fromPojo(Object pojo) {
        Map<String, String> params = new HashMap<>();
        if (pojo != null && !isSimple(pojo)) {
            // Uses identity rather than equals, so two distinct but equal objects are both
            // expanded, while a reference back to the same instance is cut off.
            flatten(pojo, "", params, Collections.newSetFromMap(new IdentityHashMap<>()));
        }
        return params;
    }

    private static void flatten(Object target, String prefix, Map<String, String> params, Set<Object> visited) {
        // A second visit adds nothing even through a different path: if two fields point to the
        // same object, only keys under the first field's prefix appear.
        if (!visited.add(target)) {
            return;
        }
        if (target instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys are stringified with String.valueOf, so a null key becomes the text null;
                // nested keys get the dotted prefix, for example order.items.
                String name = prefix.isEmpty() ? String.valueOf(entry.getKey()) : prefix + "." + entry.getKey();
                put(name, entry.getValue(), params, visited);
            }
            return;
        }
        for (Field field : Mirror.me(target.getClass()).getFields()) {
            // Static and synthetic fields are skipped, so constants and compiler-added references
            // never enter the signature.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            put(ReflectionFieldHelper.buildFieldName(field, prefix),
                    ReflectionFieldHelper.getFieldValue(field, target), params, visited);
        }
    }

    private static void put(String name, Object value, Map<String, String> params, Set<Object> visited) {
        if (value == null) {
            return;
        }
        // Arrays, including primitive ones, are boxed into a list through java.lang.reflect.Array
        // so they join like collections; for example, int[]{1, 2} becomes "1,2".
        if (value.getClass().isArray()) {
            Object array = value;
            value = IntStream.range(0, Array.getLength(array))
                    .mapToObj(i -> Array.get(array, i))
                    .collect(Collectors.toList());
        }
        if (value instanceof Collection<?> values) {
            // Elements are stringified rather than expanded: a null element becomes the text null,
            // and a nested object contributes its toString.
            params.put(name, values.stream().map(String::valueOf).collect(Collectors.joining(",")));
        } else if (isSimple(value)) {
            params.put(name, String.valueOf(value));
        } else {
            flatten(value, name, params, visited);
        }
    }

    private static boolean isSimple(Object value) {
        // Anything in a java.* package other than a Map counts as simple. So a List passed
        // directly to fromPojo yields an empty map, while a UUID field becomes a plain string.
        return value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum<?> || value instanceof Date
                || value instanceof TemporalAccessor
                || (!(value instanceof Map) && value.getClass().getName().startsWith("java."));
    }
}
