/*
 * Creates signing keys with Nimbus JOSE and stores and reads them as Base64-encoded JWK sets. gen
 * picks one of the four family-specific generator methods by algorithm family, generates one key,
 * wraps it in a one-key set and writes it Base64-encoded to a file. load reads such a file and
 * loadFromString takes the same kind of string directly; both use parseJWKSet, which accepts
 * either a full set or a single key, and then select a key by kid or take the first one.
 */
package tech.evronor.nif.auth.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jose.jwk.gen.JWKGenerator;
import com.nimbusds.jose.jwk.gen.OctetKeyPairGenerator;
import com.nimbusds.jose.jwk.gen.OctetSequenceKeyGenerator;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.io.File;
import java.text.ParseException;
import java.util.Base64;

import lombok.experimental.UtilityClass;

import org.nutz.lang.Files;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;

@UtilityClass
public class Jwks {

    /**
     * Never returns normally: it always throws IllegalArgumentException naming the algorithm, so
     * the generator methods do not go past a failed family check.
     */
    private void algorithmError(JWSAlgorithm jwsAlgorithm){
        throw Lang.makeThrow(IllegalArgumentException.class,"算法不匹配:%s",jwsAlgorithm);
    }


    /**
     * The family test compares by reference, so only the library's own JWSAlgorithm constants
     * pass; an equal-named instance built with new is rejected. length is passed unchanged as the
     * generator's key size.
     */
    public JWKGenerator<OctetSequenceKey> hmacGenerator(JWSAlgorithm jwsAlgorithm,int length,String keyId){
        // HMAC 系列
        if(JWSAlgorithm.Family.HMAC_SHA.stream().noneMatch(
                alg -> alg == jwsAlgorithm)){
            algorithmError(jwsAlgorithm);
        }
        return new OctetSequenceKeyGenerator(length).keyID(keyId)
                .algorithm(jwsAlgorithm).keyUse(KeyUse.SIGNATURE);
    }

    // 生成EC密钥（例如使用P-256曲线）
    public JWKGenerator<ECKey> ecGenerator(JWSAlgorithm jwsAlgorithm, Curve curve,String keyId){
        // EC 系列
        if(JWSAlgorithm.Family.EC.stream().noneMatch(
                alg -> alg == jwsAlgorithm)){
            algorithmError(jwsAlgorithm);
        }
        return new ECKeyGenerator(curve).keyID(keyId)
                .algorithm(jwsAlgorithm).keyUse(KeyUse.SIGNATURE);
    }

    // 生成EdDSA密钥
    public JWKGenerator<OctetKeyPair> eddsaGenerator(JWSAlgorithm jwsAlgorithm, Curve curve,String keyId){
        // EDDSA 系列
        if(JWSAlgorithm.Family.ED.stream().noneMatch(
                alg -> alg == jwsAlgorithm)){
            algorithmError(jwsAlgorithm);
        }
        return new OctetKeyPairGenerator(curve).keyID(keyId)
                .algorithm(jwsAlgorithm).keyUse(KeyUse.SIGNATURE);
    }

    // 生成RSA密钥
    public JWKGenerator<RSAKey> rsaGenerator(JWSAlgorithm jwsAlgorithm, int length,String keyId) {
        // RSA 系列
        if(JWSAlgorithm.Family.RSA.stream().noneMatch(
                alg -> alg == jwsAlgorithm)){
            algorithmError(jwsAlgorithm);
        }
        return new RSAKeyGenerator(length)
                .keyID(keyId).algorithm(jwsAlgorithm).keyUse(KeyUse.SIGNATURE);
    }


    /**
     * Only the argument the chosen family needs is used: length for HMAC and RSA, curve for EC and
     * EdDSA; the other may be any value.
     */
    public void gen(String keyStorePath, JWSAlgorithm jwsAlgorithm, int length, Curve curve, String keyId) {
        JWKGenerator<? extends JWK> generator = null;
        if (JWSAlgorithm.Family.HMAC_SHA.stream()
                .anyMatch(alg -> alg == jwsAlgorithm)) {
            generator = Jwks.hmacGenerator(jwsAlgorithm, length, keyId);
        } else if (JWSAlgorithm.Family.RSA.stream()
                .anyMatch(alg -> alg == jwsAlgorithm)) {
            generator = Jwks.rsaGenerator(jwsAlgorithm, length, keyId);
        } else if (JWSAlgorithm.Family.EC.stream()
                .anyMatch(alg -> alg == jwsAlgorithm)) {
            generator = Jwks.ecGenerator(jwsAlgorithm, curve, keyId);
        } else if (JWSAlgorithm.Family.ED.stream()
                .anyMatch(alg -> alg == jwsAlgorithm)) {
            generator = Jwks.eddsaGenerator(jwsAlgorithm, curve, keyId);
        }
        if (generator != null) {
            // 生成一个新的JWK并包装在JWKSet中
            try {
                JWK jwk = generator.generate();
                // Concatenation yields {"keys":[<key>]}, a valid one-key JWK set that parseJWKSet
                // reads directly. The key is serialized as generated, so load can return it for
                // signing.
                String jwkSetJson =  "{\"keys\":["+jwk.toJSONString() + "]}";
                // getParentFile is null for a bare file name, in which case the file goes to the
                // working directory and no directory is made.
                File parent = new File(keyStorePath).getParentFile();
                if(parent!=null && !parent.exists()){
                    parent.mkdirs();
                }
                // The JSON bytes use the platform default charset and are then Base64-encoded;
                // load reverses this with the same default charset.
                Files.write(Files.createFileIfNoExists2(keyStorePath),
                        Base64.getEncoder().encodeToString((jwkSetJson).getBytes()));
            } catch (JOSEException e) {
                throw Lang.wrapThrow(e);
            }
        }else {
            // Reached when the algorithm is in none of the four families, including a null
            // algorithm, which then appears as "null" in the message.
            throw Lang.makeThrow(IllegalArgumentException.class,"算法:%s 没有找到对应的实现",jwsAlgorithm);
        }
    }

    /**
     * A blank kid returns the first key in the set; otherwise the key with that kid is returned,
     * or IllegalArgumentException is thrown if none matches.
     */
    public JWK load(String keyStorePath,String kid){
        try {
            String encodedContent = Files.read(keyStorePath);
            String decodedJson = new String(Base64.getDecoder().decode(encodedContent));
            JWKSet keyset = parseJWKSet(decodedJson);
            // 如果kid为空，则获取第一个密钥
            if (Strings.isBlank(kid)) {
                // A file holding {"keys":[]} parses fine but has nothing to return, so this is
                // checked before get(0).
                if (keyset.getKeys().isEmpty()) {
                    throw Lang.makeThrow(IllegalArgumentException.class, "JWKSet中没有任何密钥");
                }
                return keyset.getKeys().get(0);
            }
            
            // 根据kid获取指定密钥
            JWK key = keyset.getKeyByKeyId(kid);
            if (key == null) {
                throw Lang.makeThrow(IllegalArgumentException.class, "未找到kid为 %s 的密钥", kid);
            }
            return key;
        } catch (ParseException e) {
            throw Lang.wrapThrow(e);
        }
    }
    
    /**
     * 从base64编码的字符串加载JWK
     * @param jwkInfo base64编码的JWK或JWKSet信息
     * @param kid 密钥ID，如果为空则返回第一个密钥
     * @return JWK对象
     */
    public JWK loadFromString(String jwkInfo, String kid){
        try {
            // Invalid Base64 makes the decoder throw IllegalArgumentException before any JSON
            // parsing.
            String decodedJson = new String(Base64.getDecoder().decode(jwkInfo));
            // 首先尝试解析为JWKSet
            JWKSet keyset = parseJWKSet(decodedJson);
            
            // 如果kid为空，则获取第一个密钥
            if (Strings.isBlank(kid)) {
                if (keyset.getKeys().isEmpty()) {
                    throw Lang.makeThrow(IllegalArgumentException.class, "JWKSet中没有任何密钥");
                }
                return keyset.getKeys().get(0);
            }
            
            // 根据kid获取指定密钥
            JWK key = keyset.getKeyByKeyId(kid);
            if (key == null) {
                throw Lang.makeThrow(IllegalArgumentException.class, "未找到kid为 %s 的密钥", kid);
            }
            return key;
        } catch (ParseException e) {
            throw Lang.wrapThrow(e);
        }
    }
    
    /**
     * 解析JSON为JWKSet，如果不是标准JWKSet格式则尝试作为单个JWK处理
     * @param json json字符串
     * @return 解析后的JWKSet
     * @throws ParseException 解析异常
     */
    private JWKSet parseJWKSet(String json) throws ParseException {
        // For example {"keys":[{...}]} parses as a set on the first try, while a bare
        // {"kty":"EC",...} fails that, parses as a single JWK and is wrapped. If both fail,
        // IllegalArgumentException is thrown and both parse errors are dropped.
        try {
            // 尝试解析为标准JWKSet
            return JWKSet.parse(json);
        } catch (ParseException e) {
            try {
                // 尝试解析为单个JWK，然后包装为JWKSet
                JWK jwk = JWK.parse(json);
                return new JWKSet(jwk);
            } catch (ParseException e2) {
                // 两种格式都不匹配，抛出友好的错误消息
                throw Lang.makeThrow(IllegalArgumentException.class, 
                        "无法解析JWK数据,既不是标准JWKSet格式也不是单个JWK格式");
            }
        }
    }


}
