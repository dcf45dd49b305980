/*
 * Holds the endpoint URLs read from an OpenID Connect discovery document. Each field carries both
 * a Nutz JsonField and a Jackson JsonProperty with the same snake_case key, so either JSON library
 * maps it, and Jackson skips keys not listed here. Lombok supplies the builder, the accessors and
 * both constructors.
 */
package tech.evronor.nif.oidc.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.json.JsonField;

/**
 * OIDC 发现文档（/.well-known/openid-configuration）中用到的端点
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenIDConnectClient {

    @JsonField("authorization_endpoint")
    @JsonProperty("authorization_endpoint")
    String authorizationEndpoint;

    @JsonField("token_endpoint")
    @JsonProperty("token_endpoint")
    String tokenEndpoint;

    @JsonField("userinfo_endpoint")
    @JsonProperty("userinfo_endpoint")
    String userinfoEndpoint;

    @JsonField("jwks_uri")
    @JsonProperty("jwks_uri")
    String jwksUri;

    @JsonField("end_session_endpoint")
    @JsonProperty("end_session_endpoint")
    String endSessionEndpoint;
}
