/*
 * Checks the @Mobile constraint with a standalone validator. The format check runs only in the
 * group named on the field, and a null value passes unless required is set.
 */
package tech.evronor.nif.web.jsr380;

import static org.assertj.core.api.Assertions.assertThat;

import jakarta.validation.Validation;
import jakarta.validation.Validator;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.junit.jupiter.api.Test;

import tech.evronor.nif.web.jsr380.constraints.Mobile;
import tech.evronor.nif.web.jsr380.group.Insert;

class MobileTest {

    @Data
    @AllArgsConstructor
    static class UserDto {
        @Mobile(groups = Insert.class)
        private String mobile;

        @Mobile(required = true)
        private String backupMobile;
    }

    @Test
    void mobileChecksFormatInItsGroupAndRequiredOnlyWhenAsked() {
        // The parameter-based interpolator formats messages without needing an expression-language
        // implementation on the classpath.
        Validator validator = Validation.byDefaultProvider().configure()
                .messageInterpolator(new ParameterMessageInterpolator())
                .buildValidatorFactory().getValidator();

        UserDto bad = new UserDto("12345", "13800138000");
        // Without a group only the default group runs, so the malformed "12345" on the Insert-only
        // field produces no violation.
        assertThat(validator.validate(bad)).isEmpty();
        assertThat(validator.validate(bad, Insert.class)).singleElement()
                .satisfies(v -> assertThat(v.getPropertyPath().toString()).isEqualTo("mobile"));
        assertThat(validator.validate(new UserDto("13912345678", "13800138000"), Insert.class)).isEmpty();
        // A null value passes the Insert-group format check because required is not set on that
        // field.
        assertThat(validator.validate(new UserDto(null, "13800138000"), Insert.class)).isEmpty();

        // In the default group, the empty string on the required field gives exactly one
        // violation, and the null on the group-only field gives none.
        assertThat(validator.validate(new UserDto(null, ""))).singleElement()
                .satisfies(v -> assertThat(v.getPropertyPath().toString()).isEqualTo("backupMobile"));
    }
}
