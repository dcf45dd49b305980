/*
 * Holds an OAuth token response. The annotations map snake_case keys such as access_token to
 * camelCase fields for both Jackson and Nutz JSON, while scope matches by its own name. Lombok
 * adds accessors, a builder and both constructors.
 */
package tech.evronor.nif.oidc.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.nutz.json.JsonField;

@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class Token {
    @JsonField("access_token")
    @JsonProperty("access_token")
    String accessToken;

    @JsonField("refresh_token")
    @JsonProperty("refresh_token")
    String refreshToken;

    String scope;

    @JsonField("id_token")
    @JsonProperty("id_token")
    String idToken;

    @JsonField("token_type")
    @JsonProperty("token_type")
    String tokenType;

    @JsonField("expires_in")
    @JsonProperty("expires_in")
    int expiresIn;
}
