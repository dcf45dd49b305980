/*
 * Holds a token response mapped from snake_case JSON fields, plus the local creation time that is
 * used to decide expiry.
 */
package tech.evronor.nif.starter.token;

import java.time.LocalDateTime;
import java.time.ZoneId;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.json.JsonField;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Token {
    @JsonField("access_token")
    String accessToken;
    @JsonField("refresh_token")
    String refreshToken;
    String scope;

    @JsonField("id_token")
    String idToken;
    @JsonField("token_type")
    String tokenType;
    @JsonField("expires_in")
    int expiresIn;

    // 未显式设置时默认取 ZoneId.systemDefault() 下的当前时间
    @Builder.Default
    LocalDateTime created = LocalDateTime.now(DEFAULT_TIME_ZONE);

    private static final ZoneId DEFAULT_TIME_ZONE = ZoneId.systemDefault();

    /**
     * 网络延迟缓冲时间(秒), 提前检测token过期
     */
    private static final long NETWORK_BUFFER_SECONDS = 5L;

    /**
     * Treats the token as expired five seconds early. With expiresIn=3600 and created at 10:00:00,
     * any call after 10:59:55 returns true, and an expiresIn of 5 or less makes it expired at
     * once.
     */
    public boolean expired() {
        // 当前时刻晚于 (过期时刻 - 缓冲) 即视为过期
        LocalDateTime deadline = created.plusSeconds(expiresIn - NETWORK_BUFFER_SECONDS);
        return LocalDateTime.now(DEFAULT_TIME_ZONE).isAfter(deadline);
    }
}
