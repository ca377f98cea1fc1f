package cn.lorleto.iam.acl.api.facade.v1.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 授权信息, 即 token 中 authorizations 的一项
 */
@Data
public class AuthorizationDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Decoded from JSON such as {"code":"user:read","name":"Read users"}.
     */
    private String code;
    private String name;
}
