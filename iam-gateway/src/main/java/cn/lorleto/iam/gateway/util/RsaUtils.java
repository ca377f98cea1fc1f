/*
 * Builds an RsaVerifier for signature checks from a JsonWebKey. It uses either the key's
 * ready-made value or a public key built from its modulus and exponent.
 */
package cn.lorleto.iam.gateway.util;

import cn.lorleto.fx.common.lang.util.Message;
import cn.lorleto.fx.common.lang.util.StringUtils;
import cn.lorleto.iam.gateway.entity.JsonWebKey;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import org.springframework.security.jwt.codec.Codecs;
import org.springframework.security.jwt.crypto.sign.RsaVerifier;
import org.springframework.util.Assert;

public class RsaUtils {

    public static RsaVerifier createRsaVerifier(JsonWebKey jsonWebKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        Assert.notNull(jsonWebKey, "token key is required!");

        // A non-blank value wins and goes straight to RsaVerifier; n, e and alg are then ignored.
        if (StringUtils.isNotBlank(jsonWebKey.getValue())) {
            return new RsaVerifier(jsonWebKey.getValue());
        }

        Assert.hasText(jsonWebKey.getN(), "ras key n is required!");
        Assert.hasText(jsonWebKey.getE(), "ras key e is required!");

        /**
         * Extract the public key modulus and exponent
         */
        BigInteger modulus = new BigInteger(1, Codecs.b64UrlDecode(jsonWebKey.getN()));
        // n and e are base64url-decoded big-endian bytes. Signum 1 reads them as unsigned, so a
        // leading high bit does not give a negative modulus.
        BigInteger exponent = new BigInteger(1, Codecs.b64UrlDecode(jsonWebKey.getE()));

        /**
         * Create a public key
         */
        RSAPublicKeySpec publicSpec = new RSAPublicKeySpec(modulus, exponent);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        RSAPublicKey rsaPublicKey = (RSAPublicKey) keyFactory.generatePublic(publicSpec);

        // When alg is given it must be RS256, in any letter case, or Assert throws
        // IllegalArgumentException; the verifier then uses SHA256withRSA explicitly. Without alg,
        // RsaVerifier's own default algorithm applies.
        if (jsonWebKey.getAlg() != null) {
            Assert.isTrue("RS256".equalsIgnoreCase(jsonWebKey.getAlg()), Message.of("unsupported alg {}", jsonWebKey.getAlg()));
            return new RsaVerifier(rsaPublicKey, "SHA256withRSA");
        }

        return new RsaVerifier(rsaPublicKey);
    }

}
