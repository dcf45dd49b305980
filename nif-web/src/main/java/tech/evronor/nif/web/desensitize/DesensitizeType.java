/*
 * Masks strings by constant for JSON output. Each preset constant overrides desensitize with its
 * own length check and substring rule, and returns the input unchanged when it is blank or too
 * short. CUSTOM keeps the base method; DesensitizeJsonSerializer applies its keep lengths instead.
 */
package tech.evronor.nif.web.desensitize;

import org.nutz.lang.Strings;

/**
 * 脱敏类型
 *
 * @see Desensitize
 * @see DesensitizeJsonSerializer
 */
public enum DesensitizeType {

    /**
     * 手机号: 保留前 3 位,第 4~7 位掩码,其余保留
     */
    MOBILE {
        @Override
        public String desensitize(String value) {
            if (Strings.isBlank(value) || value.length() < 7) {
                return value;
            }
            // For example, "13812345678" becomes "138****5678"; a 7-char value keeps no tail,
            // since substring(7) is empty.
            return value.substring(0, 3) + "****" + value.substring(7);
        }
    },

    /**
     * 身份证号: 保留前 3 位和后 4 位,中间掩码
     */
    ID_CARD {
        @Override
        public String desensitize(String value) {
            if (Strings.isBlank(value) || value.length() < 8) {
                return value;
            }
            // Masks length minus 7 chars: an 18-char ID keeps 3 + 4 and gets 11 stars, and the
            // 8-char minimum leaves at least one star.
            return value.substring(0, 3) + "*".repeat(value.length() - 7) + value.substring(value.length() - 4);
        }
    },

    /**
     * 邮箱: 用户名保留首字符,域名保留
     */
    EMAIL {
        @Override
        public String desensitize(String value) {
            if (Strings.isBlank(value) || !value.contains("@")) {
                return value;
            }
            // split drops trailing empty strings, so "a@" yields a single part and is returned
            // unchanged below; only parts[1] is kept as the domain.
            String[] parts = value.split("@");
            String username = parts[0];
            // 缺少用户名或域名时不做处理
            if (username.isEmpty() || parts.length < 2) {
                return value;
            }
            return username.charAt(0) + "***@" + parts[1];
        }
    },

    /**
     * 银行卡号: 保留前 4 位和后 4 位,中间掩码
     */
    BANK_CARD {
        @Override
        public String desensitize(String value) {
            if (Strings.isBlank(value) || value.length() < 8) {
                return value;
            }
            // A 16-digit card keeps 4 + 4 with 8 stars between; an 8-char value gets no stars.
            return value.substring(0, 4) + "*".repeat(value.length() - 8) + value.substring(value.length() - 4);
        }
    },

    /**
     * 地址: 保留前若干位(至多 6 位且不超过一半),其后以 **** 代替
     */
    ADDRESS {
        @Override
        public String desensitize(String value) {
            if (Strings.isBlank(value) || value.length() < 6) {
                return value;
            }
            // Keeps half the length, capped at 6: a 10-char address keeps 5 and a 20-char one
            // keeps 6, and the tail is always four stars.
            int keepLength = Math.min(6, value.length() / 2);
            return value.substring(0, keepLength) + "****";
        }
    },

    /**
     * 姓名: 保留首字符,其余掩码
     */
    NAME {
        @Override
        public String desensitize(String value) {
            if (Strings.isBlank(value) || value.length() < 2) {
                return value;
            }
            return value.charAt(0) + "*".repeat(value.length() - 1);
        }
    },

    /**
     * 密码: 完全掩码
     */
    PASSWORD {
        @Override
        public String desensitize(String value) {
            // Always six stars whatever the input, so the output does not reveal the length.
            return "******";
        }
    },

    /**
     * 自定义: 由 {@link Desensitize} 注解的 prefixKeep/suffixKeep/replacer 参数决定规则
     */
    CUSTOM;

    /**
     * 对字符串执行脱敏
     * <p>
     * 各预置类型的具体规则由枚举常量覆写;{@link #CUSTOM} 类型由 {@link DesensitizeJsonSerializer}
     * 根据注解参数自行处理,此处默认原样返回
     *
     * @param value 待脱敏的字符串,可为 null
     * @return 脱敏后的字符串,blank 或无需脱敏时原样返回
     */
    public String desensitize(String value) {
        return value;
    }

}
