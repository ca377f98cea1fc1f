/*
 * Login failure used when the service reports status -4, meaning a locked account.
 */
package cn.lorleto.iam.acl.pc.sdk.exception;

public class PcUserLockedException extends PcUserAuthException {
    public PcUserLockedException() {
        super("用户账号已被锁！");
    }
}
