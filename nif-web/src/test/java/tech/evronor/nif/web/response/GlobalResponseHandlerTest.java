package tech.evronor.nif.web.response;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

class GlobalResponseHandlerTest {

    @RestController
    static class DemoController {
        @GetMapping({"/map", "/raw/map"})
        Map<String, Object> map() {
            return Map.of("id", 7);
        }

        @GetMapping("/text")
        String text() {
            return "hello";
        }

        @GetMapping("/result")
        Result<String> result() {
            return Result.fail("no");
        }
    }

    @Test
    void wrapsBodiesAndStringsButNotResultsOrIgnoredPaths() throws Exception {
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new DemoController())
                .setControllerAdvice(new GlobalResponseHandler(List.of("/raw/**"))).build();
        mvc.perform(get("/map")).andExpect(jsonPath("$.code").value(0)).andExpect(jsonPath("$.data.id").value(7));
        // A String return must come out as JSON rather than text/plain, with the string itself
        // under data.
        mvc.perform(get("/text")).andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.code").value(0)).andExpect(jsonPath("$.data").value("hello"));
        // Result.fail appears with code 1 and its message at the top level, so it was not nested
        // inside a second envelope.
        mvc.perform(get("/result")).andExpect(jsonPath("$.code").value(1)).andExpect(jsonPath("$.message").value("no"));
        // The id at the top level shows that this map was not wrapped.
        mvc.perform(get("/raw/map")).andExpect(jsonPath("$.id").value(7));
    }
}
