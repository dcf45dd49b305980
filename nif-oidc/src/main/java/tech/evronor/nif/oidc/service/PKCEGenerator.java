/*
 * Turns a PKCE code verifier into its S256 code challenge: SHA-256 over the verifier's US-ASCII
 * bytes, then unpadded URL-safe Base64, so the 32-byte digest always gives 43 characters.
 */
package tech.evronor.nif.oidc.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import lombok.experimental.UtilityClass;

import org.nutz.lang.Lang;

/**
 * PKCE（RFC 7636）code_challenge 生成，方法 S256
 */
@UtilityClass
public class PKCEGenerator {

    /**
     * BASE64URL(SHA256(ASCII(code_verifier)))，不带填充
     *
     * @param codeVerifier PKCE verifier
     * @return code_challenge
     */
    public String generateCodeChallenge(String codeVerifier) {
        try {
            // Characters outside US-ASCII become '?' before hashing; a null verifier throws.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw Lang.wrapThrow(e);
        }
    }
}
