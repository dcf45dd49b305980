/*
 * Registers JSON conversions so that LocalDateTime, LocalDate, LocalTime and Instant are written
 * and read as text strings in fixed patterns rather than in Jackson's default form, and also
 * enables binding of the banner properties. The date-time pattern comes from one property and is
 * shared by the LocalDateTime and Instant codecs, while date and time use fixed patterns.
 * jsonCustomizer builds the formatters once and hands each to one serializer/deserializer pair,
 * which holds it as its only state, so the text it writes reads back with the same pattern. Blank
 * or whitespace-only input deserializes to null for every type.
 */
package tech.evronor.nif.starter;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jackson.autoconfigure.JsonMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.ValueSerializer;
import tools.jackson.databind.module.SimpleModule;

/**
 * Jackson 配置类
 * <p>
 * 提供统一的日期时间序列化/反序列化配置
 * 
 * 配置项：
 * - spring.jackson.date-format: 日期格式（默认：yyyy-MM-dd HH:mm:ss）
 * 
 * 支持的类型：
 * - LocalDateTime: 日期时间
 * - LocalDate: 日期
 * - LocalTime: 时间
 * - Instant: 时间戳（使用上海时区）
 */
@AutoConfiguration
@EnableConfigurationProperties(FrameworkBannerProperties.class)
public class JacksonConfiguration {

    /**
     * Falls back to yyyy-MM-dd HH:mm:ss only when the property is unset; an invalid pattern makes
     * DateTimeFormatter.ofPattern throw while these beans are created, so startup fails.
     */
    @Value("${spring.jackson.date-format:yyyy-MM-dd HH:mm:ss}")
    private String formatValue;

    /**
     * 提供 DateTimeFormatter Bean
     * 
     * @return DateTimeFormatter 实例
     */
    @Bean(name = "format")
    DateTimeFormatter format() {
        // Built from the same pattern as the LocalDateTime codecs but as a separate instance, so
        // code that injects this bean formats text the same way as the JSON output.
        return DateTimeFormatter.ofPattern(formatValue);
    }

    /**
     * 提供 Jackson 日期时间序列化/反序列化定制器
     * <p>
     * 注册自定义的日期时间序列化器和反序列化器
     * 
     * @return JsonMapperBuilderCustomizer 实例
     */
    @Bean
    JsonMapperBuilderCustomizer jsonCustomizer() {
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(formatValue);
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        // Instant has no calendar fields, so the zone is needed to format or parse it; with the
        // default pattern the epoch instant is written as "1970-01-01 08:00:00", Shanghai being
        // UTC+8, and that text parses back to the same instant.
        DateTimeFormatter instantFormatter = dateTimeFormatter.withZone(ZoneId.of("Asia/Shanghai"));

        // One module carries all eight codecs, and each type's serializer and deserializer get the
        // same formatter, which keeps the round trip symmetric.
        return builder -> builder.addModule(new SimpleModule()
                .addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(dateTimeFormatter))
                .addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer(dateTimeFormatter))
                .addSerializer(LocalDate.class, new LocalDateSerializer(dateFormatter))
                .addDeserializer(LocalDate.class, new LocalDateDeserializer(dateFormatter))
                .addSerializer(LocalTime.class, new LocalTimeSerializer(timeFormatter))
                .addDeserializer(LocalTime.class, new LocalTimeDeserializer(timeFormatter))
                .addSerializer(Instant.class, new InstantSerializer(instantFormatter))
                .addDeserializer(Instant.class, new InstantDeserializer(instantFormatter)));
    }

    /**
     * LocalDateTime 序列化器
     */
    @RequiredArgsConstructor
    private static class LocalDateTimeSerializer extends ValueSerializer<LocalDateTime> {

        private final DateTimeFormatter dateTimeFormatter;

        @Override
        public void serialize(LocalDateTime value, JsonGenerator gen, SerializationContext ctxt)
                throws JacksonException {
            // Writes JSON null for a null value instead of calling format on it.
            if (value != null) {
                gen.writeString(value.format(dateTimeFormatter));
            } else {
                gen.writeNull();
            }
        }
    }

    /**
     * LocalDateTime 反序列化器
     */
    @RequiredArgsConstructor
    private static class LocalDateTimeDeserializer extends ValueDeserializer<LocalDateTime> {

        private final DateTimeFormatter dateTimeFormatter;

        @Override
        public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
            String dateString = p.getString();
            // Whitespace-only text yields null, but non-blank text is parsed untrimmed, so a
            // leading or trailing space makes the pattern fail to match.
            if (dateString != null && !dateString.trim().isEmpty()) {
                // A mismatch surfaces as the DateTimeParseException from java.time, not wrapped.
                return LocalDateTime.parse(dateString, dateTimeFormatter);
            }
            return null;
        }
    }

    /**
     * LocalDate 序列化器
     */
    @RequiredArgsConstructor
    private static class LocalDateSerializer extends ValueSerializer<LocalDate> {

        private final DateTimeFormatter dateFormatter;

        @Override
        public void serialize(LocalDate value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
            if (value != null) {
                gen.writeString(value.format(dateFormatter));
            } else {
                gen.writeNull();
            }
        }
    }

    /**
     * LocalDate 反序列化器
     */
    @RequiredArgsConstructor
    private static class LocalDateDeserializer extends ValueDeserializer<LocalDate> {

        private final DateTimeFormatter dateFormatter;

        @Override
        public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
            String dateString = p.getString();
            // Same blank rule as the LocalDateTime deserializer, but with the fixed yyyy-MM-dd
            // pattern, e.g. "1970-01-01".
            if (dateString != null && !dateString.trim().isEmpty()) {
                return LocalDate.parse(dateString, dateFormatter);
            }
            return null;
        }
    }

    /**
     * LocalTime 序列化器
     */
    @RequiredArgsConstructor
    private static class LocalTimeSerializer extends ValueSerializer<LocalTime> {

        private final DateTimeFormatter timeFormatter;

        @Override
        public void serialize(LocalTime value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
            if (value != null) {
                gen.writeString(value.format(timeFormatter));
            } else {
                gen.writeNull();
            }
        }
    }

    /**
     * LocalTime 反序列化器
     */
    @RequiredArgsConstructor
    private static class LocalTimeDeserializer extends ValueDeserializer<LocalTime> {

        private final DateTimeFormatter timeFormatter;

        @Override
        public LocalTime deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
            String timeString = p.getString();
            // Same blank rule; the fixed HH:mm:ss pattern means text with fractional seconds or
            // without seconds, e.g. "08:00", does not parse.
            if (timeString != null && !timeString.trim().isEmpty()) {
                return LocalTime.parse(timeString, timeFormatter);
            }
            return null;
        }
    }

    /**
     * Instant 序列化器
     */
    @RequiredArgsConstructor
    private static class InstantSerializer extends ValueSerializer<Instant> {

        private final DateTimeFormatter instantFormatter;

        @Override
        public void serialize(Instant value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
            if (value != null) {
                gen.writeString(instantFormatter.format(value));
            } else {
                gen.writeNull();
            }
        }
    }

    /**
     * Instant 反序列化器
     */
    @RequiredArgsConstructor
    private static class InstantDeserializer extends ValueDeserializer<Instant> {

        private final DateTimeFormatter instantFormatter;

        @Override
        public Instant deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
            String text = p.getString();
            if (text == null || text.trim().isEmpty()) {
                return null;
            }

            try {
                // Instant::from needs the formatter's zone to turn the parsed local fields into an
                // instant; a failure in that query is also reported as DateTimeParseException, so
                // the catch below covers it too.
                return instantFormatter.parse(text, Instant::from);
            } catch (DateTimeParseException e) {
                // Rethrows as IllegalArgumentException carrying the offending text, unlike the
                // other deserializers, which let DateTimeParseException through.
                throw new IllegalArgumentException("Invalid Instant format: " + text, e);
            }
        }
    }
}
