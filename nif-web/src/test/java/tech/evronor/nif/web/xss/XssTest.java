/*
 * Exercises the XSS helpers only through what they return: XssFilters on literal strings, a
 * JsonMapper with XssJsonSerializer and XssJsonDeserializer registered for String, and
 * XssInitBinder as controller advice around a MockMvc standalone controller. The Jackson test
 * calls XssHolder.set before mapping, and its expected results change with those arguments. clear
 * runs after every test so holder state from one test cannot reach the next.
 */
package tech.evronor.nif.web.xss;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import lombok.Data;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

import tech.evronor.nif.web.xss.escaper.XssInitBinder;
import tech.evronor.nif.web.xss.escaper.XssJsonDeserializer;
import tech.evronor.nif.web.xss.escaper.XssJsonSerializer;
import tech.evronor.nif.web.xss.utils.XssFilters;
import tech.evronor.nif.web.xss.utils.XssHolder;

import tools.jackson.databind.DatabindException;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.module.SimpleModule;

class XssTest {

    @AfterEach
    void clear() {
        XssHolder.remove();
    }

    @Test
    void filtersEscapeAndDetect() {
        // Each special character becomes its entity, with < to &lt;, > to &gt; and the single
        // quote to &#39;, while letters and parentheses stay.
        assertThat(XssFilters.escape("<script>alert('x')</script>"))
                .isEqualTo("&lt;script&gt;alert(&#39;x&#39;)&lt;/script&gt;");
        assertThat(XssFilters.hasXss("<img src=x onerror=alert(1)>")).isTrue();
        assertThat(XssFilters.hasXss("javascript:alert(1)")).isTrue();
        // A lone > inside ordinary text must not be reported, while the onerror attribute and the
        // javascript: scheme above must be.
        assertThat(XssFilters.hasXss("plain text, 5 > 3")).isFalse();
    }

    @Test
    void jacksonEscapesOutputAndBlocksInputInRequest() {
        JsonMapper mapper = JsonMapper.builder().addModule(new SimpleModule()
                .addSerializer(String.class, new XssJsonSerializer())
                .addDeserializer(String.class, new XssJsonDeserializer(true))).build();
        // With these arguments and no field names, Strings written out are escaped and a String
        // read in with a script tag is refused as a DatabindException.
        XssHolder.set(false, false, new String[0]);
        assertThat(mapper.writeValueAsString(Map.of("name", "<b>x</b>"))).isEqualTo("{\"name\":\"&lt;b&gt;x&lt;/b&gt;\"}");
        assertThatThrownBy(() -> mapper.readValue("{\"name\":\"<script>x\"}", Form.class))
                .isInstanceOf(DatabindException.class);
        assertThat(mapper.readValue("{\"name\":\"Li\"}", Form.class).getName()).isEqualTo("Li");

        // @XssIgnore(value = "name") lets that field through both ways
        XssHolder.set(true, true, new String[]{"name"});
        // Once name is listed in XssHolder, the same mapper reads and writes <b>x</b> as it is.
        assertThat(mapper.readValue("{\"name\":\"<b>x</b>\"}", Form.class).getName()).isEqualTo("<b>x</b>");
        assertThat(mapper.writeValueAsString(Map.of("name", "<b>x</b>"))).isEqualTo("{\"name\":\"<b>x</b>\"}");
    }

    @Data
    public static class Form {
        private String name;
    }

    @RestController
    static class FormController {
        @PostMapping("/form")
        String submit(@ModelAttribute Form form) {
            return form.getName();
        }
    }

    @Test
    void initBinderAdviceAppliesToFormBinding() throws Exception {
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new FormController())
                .setControllerAdvice(new XssInitBinder(true)).build();
        // Form parameters go through data binding, not Jackson, so this checks that the advice
        // alone turns a script value into 400 and lets plain text through with 200.
        mvc.perform(post("/form").param("name", "<script>alert(1)</script>")).andExpect(status().isBadRequest());
        mvc.perform(post("/form").param("name", "Li")).andExpect(status().isOk());
    }
}
