/*
 * Service name strings: three named directly and three whose constants carry the DEMO_ prefix, all
 * starting with iam-.
 */
package cn.lorleto.iam.common.constant;

/**
 * @description: 服务常量
 */
public interface Services {

    String ACL = "iam-acl";

    String AUTH = "iam-auth";

    String GATEWAY = "iam-gateway";

    String DEMO_IAM_RES_FOO = "iam-res-foo";

    String DEMO_IAM_RES_BAR = "iam-res-bar";

    String DEMO_IAM_RES_QUX = "iam-res-qux";
}
