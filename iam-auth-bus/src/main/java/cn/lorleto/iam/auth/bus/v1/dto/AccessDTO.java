/*
 * Serializable record of one token access, carried by the access event; Lombok generates
 * accessors, equality and toString.
 */
package cn.lorleto.iam.auth.bus.v1.dto;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class AccessDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String keyId;
    private String token;
    private LocalDateTime accessTime;
}
