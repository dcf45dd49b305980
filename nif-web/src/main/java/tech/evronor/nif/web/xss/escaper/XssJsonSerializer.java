/*
 * Jackson 3 serializer that writes String values through XssFilters.escape, writing the raw value
 * only when output ignoring is on and XssHolder lists the current field name; a null becomes JSON
 * null.
 */
package tech.evronor.nif.web.xss.escaper;

import tech.evronor.nif.web.xss.utils.XssFilters;
import tech.evronor.nif.web.xss.utils.XssHolder;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.core.TokenStreamContext;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/**
 * XSS 出站转义（Jackson 3）：对每个 String 值转义后输出；输出忽略且字段名在忽略列表中时原样输出。
 *
 * @see XssFilters#escape(String)
 */
public class XssJsonSerializer extends ValueSerializer<String> {

    @Override
    public void serialize(String value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
        if (value == null) {
            gen.writeNull();
        } else if (XssHolder.outputIgnore() && XssHolder.hasName(currentFieldName(gen))) {
            gen.writeString(value);
        } else {
            gen.writeString(XssFilters.escape(value));
        }
    }

    /**
     * Takes the property name from the generator's write context; array elements and root values
     * have none, and the resulting null goes to hasName unchanged.
     */
    private String currentFieldName(JsonGenerator gen) {
        TokenStreamContext ctx = gen.streamWriteContext();
        return ctx == null ? null : ctx.currentName();
    }
}
