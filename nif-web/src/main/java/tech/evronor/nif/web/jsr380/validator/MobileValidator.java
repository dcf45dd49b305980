/*
 * Validates a @Mobile String against the annotation's regexp, which initialize compiles once so
 * that isValid only matches it.
 */
package tech.evronor.nif.web.jsr380.validator;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.regex.Pattern;

import org.nutz.lang.Strings;

import tech.evronor.nif.web.jsr380.constraints.Mobile;

public class MobileValidator implements ConstraintValidator<Mobile, String> {

    private boolean required;

    private Pattern pattern;

    @Override
    public void initialize(Mobile anno) {
        required = anno.required();
        pattern = Pattern.compile(anno.regexp());
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // 空字符串时根据 required 决定结果，与 @NotBlank 分工：@Mobile 校验格式，@NotBlank 校验必填
        if (Strings.isBlank(value)) {
            // A blank value passes unless required is true.
            return !required;
        }
        // matches() requires the whole string to fit the pattern, not just part of it.
        return pattern.matcher(value).matches();
    }

}
