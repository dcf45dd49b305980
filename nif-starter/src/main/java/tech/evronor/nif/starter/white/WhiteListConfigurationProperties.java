/*
 * Binds nif.white into a list of url and cidr pairs. The list starts empty, so an unset property
 * leaves no entries.
 */
package tech.evronor.nif.starter.white;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.jspecify.annotations.NonNull;
import org.nutz.lang.Lang;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("nif.white")
@Data
public class WhiteListConfigurationProperties {
    List<White> allowed = Lang.list();


    @Data
    @AllArgsConstructor
    @Builder
    public static class White{
        @NonNull String url;
        @NonNull String cidr;
    }

}
