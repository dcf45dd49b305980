/*
 * Handles GET requests on the root path by returning a Spring MVC redirect view name built from
 * the configured url.
 */
package tech.evronor.nif.web.index;

import lombok.Builder;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * 默认首页：把 {@code /} 重定向到配置的地址
 */
@Controller
@Builder
public class DefaultIndexPageController {

    /**
     * 首页跳转地址
     */
    private final String url;

    @GetMapping("/")
    public String index() {
        return "redirect:" + url;
    }
}
