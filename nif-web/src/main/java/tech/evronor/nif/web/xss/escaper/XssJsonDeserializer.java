/*
 * Jackson 3 deserializer for String targets: string tokens go through XSS detection and come back
 * unchanged, while other scalar tokens are converted to text. Detection runs only while XssHolder
 * reports an active request, and skips fields whose name XssHolder lists when input ignoring is
 * on. On a hit, the constructor flag decides between throwing MismatchedInputException, which
 * rejects the value, and logging a warning before returning the original text.
 */
package tech.evronor.nif.web.xss.escaper;

import org.nutz.log.Log;
import org.nutz.log.Logs;

import tech.evronor.nif.web.xss.utils.XssFilters;
import tech.evronor.nif.web.xss.utils.XssHolder;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.exc.MismatchedInputException;

/**
 * XSS 入站检测（Jackson 3）：只检测、不改写。命中时按配置拒绝请求，或记日志后原样返回值。
 *
 * @see XssFilters#hasXss(String)
 * @see XssHolder
 */
public class XssJsonDeserializer extends ValueDeserializer<String> {

    private static final Log logger = Logs.get();

    private final boolean blockOnDetection;

    /**
     * Defaults to logging and passing the value through rather than rejecting it.
     */
    public XssJsonDeserializer() {
        this(false);
    }

    /**
     * @param blockOnDetection true: 检测命中抛异常拒绝该请求; false: 记日志后放行（默认, 存储原文）
     */
    public XssJsonDeserializer(boolean blockOnDetection) {
        this.blockOnDetection = blockOnDetection;
    }

    @Override
    public String deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
        // Read before branching so that both detection and the error message can name the field; a
        // value at the document root has no field name.
        String name = p.currentName();
        if (p.hasToken(JsonToken.VALUE_STRING)) {
            String text = p.getString();
            if (text == null) {
                return null;
            }
            return detect(p, name, text);
        } else {
            JsonToken jsonToken = p.currentToken();
            // Numbers and booleans become their text, for example 42 yields "42"; arrays, objects
            // and scalars without a text form reach the exception.
            if (jsonToken.isScalarValue()) {
                String result = p.getValueAsString();
                if (result != null) {
                    return result;
                }
            }
            throw MismatchedInputException.from(p, String.class,
                    "can't deserialize json name:" + name + " value of type java.lang.String from " + jsonToken);
        }
    }

    private String detect(JsonParser p, String name, String text) {
        // All three must hold: inside a request, the field not exempted, and the text flagged; a
        // listed name is exempt only while inputIgnore is also true.
        if (XssHolder.inRequest()
                && !(XssHolder.inputIgnore() && XssHolder.hasName(name))
                && XssFilters.hasXss(text)) {
            if (blockOnDetection) {
                throw MismatchedInputException.from(p, String.class,
                        "\u68c0\u6d4b\u5230\u7591\u4f3c XSS \u5165\u7ad9\u5185\u5bb9\uff0c\u5df2\u6309 nif.xss.block-on-detection \u914d\u7f6e\u62e6\u622a, \u5b57\u6bb5: " + name);
            }
            // %.50s keeps the log line to the first 50 characters of the value.
            logger.warnf("\u68c0\u6d4b\u5230\u7591\u4f3c XSS \u5165\u7ad9\u5185\u5bb9, \u5b57\u6bb5: %s, \u503c: %.50s (\u5df2\u653e\u884c, \u5b58\u50a8\u539f\u6587)", name, text);
        }
        // Every path that does not throw returns the text exactly as parsed.
        return text;
    }
}
