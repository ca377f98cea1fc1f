/*
 * Holds the Spring placeholder for the clients' direct URL, which is empty when unset.
 */
package cn.lorleto.iam.acl.api.facade.v1.support;

public interface Constant {

    String API_URL = "${service.direct-url.iam-acl:}";

}
