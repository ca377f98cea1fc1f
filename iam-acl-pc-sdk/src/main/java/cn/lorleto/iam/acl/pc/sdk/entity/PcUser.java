/*
 * Holds one PC user as decoded by the SDK from line-based answers or from the search page.
 */
package cn.lorleto.iam.acl.pc.sdk.entity;

import lombok.Data;

/**
 * PC 用户
 */
@Data
public class PcUser {
    private Long userId;
    private String username;
    private String name;
    private String department;
    private Boolean partTime;
    private Boolean safe;
}
