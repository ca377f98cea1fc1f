package cn.lorleto.iam.gateway.entity;

import lombok.Data;

/**
 * JWK set 中的公钥: PEM 格式的 value, 或 RSA 的 n 和 e
 */
@Data
public class JsonWebKey {
    /**
     * The verifier is built from only the first key in the set.
     */
    private String alg;
    private String value;
    private String n;
    private String e;
}
