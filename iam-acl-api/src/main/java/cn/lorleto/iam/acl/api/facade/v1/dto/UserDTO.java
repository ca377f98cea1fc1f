package cn.lorleto.iam.acl.api.facade.v1.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 用户信息, 即 token 中的 user_id, user_name, name
 */
@Data
public class UserDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed, so a missing id decodes to null, not 0.
     */
    private Long id;
    private String username;
    private String name;
}
