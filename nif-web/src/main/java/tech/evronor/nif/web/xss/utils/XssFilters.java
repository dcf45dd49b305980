package tech.evronor.nif.web.xss.utils;

import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import org.springframework.web.util.HtmlUtils;

/**
 * Tools for security filter
 */
@UtilityClass
public class XssFilters {
    /**
     * A single match from any pattern flags the text. The generic tag pattern flags any opening
     * tag such as "<b>". The event pattern flags any word starting with "on" before "=", such as
     * "one=1".
     */
    private final Pattern[] XSS_PATTERNS = new Pattern[]{
            // Script fragments
            Pattern.compile("<script", Pattern.CASE_INSENSITIVE),
            Pattern.compile("</script", Pattern.CASE_INSENSITIVE),
            // Script protocols
            Pattern.compile("javascript\\s*:", Pattern.CASE_INSENSITIVE),
            Pattern.compile("vbscript\\s*:", Pattern.CASE_INSENSITIVE),

            // Event handlers
            Pattern.compile("\\bon\\w+\\s*=", Pattern.CASE_INSENSITIVE),

            // Dangerous protocols
            Pattern.compile("data\\s*:", Pattern.CASE_INSENSITIVE),

            // Dangerous CSS
            Pattern.compile("expression\\s*\\(", Pattern.CASE_INSENSITIVE),

            // Dangerous tags
            Pattern.compile("<[a-z][^>]*>", Pattern.CASE_INSENSITIVE),

            // Encoded scripts
            Pattern.compile("&#[\\d]+;", Pattern.CASE_INSENSITIVE),
            Pattern.compile("&#x[\\da-f]+;", Pattern.CASE_INSENSITIVE)
    };

    /**
     * 对 HTML 字符进行转义
     *
     * @param text 可能包含 HTML 的文本
     * @return 转义后的文本
     */
    public String escape(String text) {
        // Null passes through, so callers need no null check.
        if (text == null) {
            return null;
        }

        return HtmlUtils.htmlEscape(text);
    }

    /**
     * 检测一个数据值是否有可能是 xss 攻击字符
     * <p>
     * <b>注：</b>这不是一个完整的判断，仅仅是一个基本的判断
     *
     * @param text 待检测的值
     * @return 是否有可能是 xss 攻击字符
     */
    public boolean hasXss(String text) {
        // Null and empty text are never reported.
        if (text == null || text.isEmpty()) {
            return false;
        }

        for (Pattern pattern : XSS_PATTERNS) {
            // find() searches anywhere in the text, so "abc<script" is reported too.
            if (pattern.matcher(text).find()) {
                return true;
            }
        }

        return false;
    }
}
