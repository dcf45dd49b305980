package tech.evronor.nif.web.desensitize;

import org.nutz.lang.Strings;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.BeanProperty;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/**
 * 数据脱敏 JSON 序列化器
 * <p>
 * 配合 {@link Desensitize} 使用,同时充当 Jackson 3(tools.jackson)的 {@link ValueSerializer}
 * 与上下文构造器:
 * <ul>
 *     <li>作为 {@code @JsonSerialize} 指定的基础序列化器注册到 {@link Desensitize},
 *     Jackson 在序列化到 {@link Desensitize} 标注的字段/方法时回调
 *     {@link #createContextual(SerializationContext, BeanProperty)},
 *     从而把被标注属性自身的脱敏规则绑定进去</li>
 *     <li>{@link #serialize(String, JsonGenerator, SerializationContext)} 执行实际脱敏:null 原样写出,
 *     非 null 值按绑定的脱敏类型转换后输出</li>
 * </ul>
 * 脱敏仅作用于序列化输出(写给前端的响应),请求入参反序列化与内存中的真实值均不受影响
 *
 * @see Desensitize
 * @see DesensitizeType
 */
public class DesensitizeJsonSerializer extends ValueSerializer<String> {

    /**
     * The no-arg instance leaves type null, and a null type means values are written unchanged.
     */
    private DesensitizeType type;
    private int prefixKeep;
    private int suffixKeep;
    private char replacer;

    /**
     * 构造器,供 Jackson 反射实例化基础序列化器时使用
     */
    public DesensitizeJsonSerializer() {
    }

    /**
     * 构造器,绑定具体的脱敏规则
     *
     * @param type 脱敏类型
     * @param prefixKeep 自定义脱敏保留前缀长度
     * @param suffixKeep 自定义脱敏保留后缀长度
     * @param replacer 自定义脱敏替换字符
     */
    public DesensitizeJsonSerializer(DesensitizeType type, int prefixKeep, int suffixKeep, char replacer) {
        this.type = type;
        this.prefixKeep = prefixKeep;
        this.suffixKeep = suffixKeep;
        this.replacer = replacer;
    }

    /**
     * 对原始值执行脱敏
     *
     * @param value 原始值,可为 null
     * @return 脱敏后的值,null 原样返回
     */
    String desensitizeValue(String value) {
        // Null passes through here too, but serialize writes null before reaching this.
        if (value == null || type == null) {
            return value;
        }
        if (type == DesensitizeType.CUSTOM) {
            return customDesensitize(value, prefixKeep, suffixKeep, replacer);
        }
        return type.desensitize(value);
    }

    /**
     * 序列化并脱敏
     *
     * @param value 原始字符串值,可为 null
     * @param gen JSON 生成器
     * @param ctxt 序列化上下文
     * @throws JacksonException 写出失败时抛出
     */
    @Override
    public void serialize(String value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
        // Writes a JSON null rather than passing null to the masking rules.
        if (value == null) {
            gen.writeNull();
            return;
        }
        gen.writeString(desensitizeValue(value));
    }

    /**
     * 创建上下文序列化器,将被标注属性上的 {@link Desensitize} 规则绑定到本次序列化
     *
     * @param ctxt 序列化上下文
     * @param property 当前处理的属性,可为 null
     * @return 绑定了脱敏规则的上下文序列化器
     * @throws JacksonException 处理失败时抛出
     */
    public ValueSerializer<?> createContextual(SerializationContext ctxt, BeanProperty property) throws JacksonException {
        // Without a property there is no annotation to read, so values stay unmasked.
        if (property == null) {
            return this;
        }
        // Each annotated property gets its own instance, so rules from different fields never
        // share state.
        Desensitize annotation = property.getAnnotation(Desensitize.class);
        if (annotation != null) {
            return new DesensitizeJsonSerializer(
                    annotation.type(),
                    annotation.prefixKeep(),
                    annotation.suffixKeep(),
                    annotation.replacer()
            );
        }
        return this;
    }

    /**
     * 自定义脱敏算法
     * <p>
     * 保留前 {@code prefixKeep} 位和后 {@code suffixKeep} 位,中间用 {@code replacer} 填充
     *
     * @param value 原始字符串
     * @param prefixKeep 保留前缀长度
     * @param suffixKeep 保留后缀长度
     * @param replacer 替换字符
     * @return 脱敏后的字符串
     */
    private String customDesensitize(String value, int prefixKeep, int suffixKeep, char replacer) {
        if (Strings.isBlank(value)) {
            return value;
        }
        // Negative keep lengths are treated as 0.
        int prefix = Math.max(0, prefixKeep);
        int suffix = Math.max(0, suffixKeep);
        int length = value.length();
        // When the kept parts cover the whole string, nothing would be masked, so the value is
        // returned in full. For example, "abcd" with 2+2 stays "abcd".
        if (length <= prefix + suffix) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        // Example: "abcdef" with prefix 2 and suffix 2 gives "ab" + "**" + "ef" = "ab**ef".
        sb.append(value, 0, prefix);
        for (int i = 0; i < length - prefix - suffix; i++) {
            sb.append(replacer);
        }
        sb.append(value.substring(length - suffix));
        return sb.toString();
    }

}
