/*
 * Common parent of the login failures; login also throws it directly with the server's message for
 * unlisted status codes.
 */
package cn.lorleto.iam.acl.pc.sdk.exception;

public class PcUserAuthException extends PcAuthServerException {
    public PcUserAuthException(String message) {
        super(message);
    }

    public PcUserAuthException() {
        super("用户账号登录失败");
    }
}
