/*
 * Declares a remote HTTP client, built by Spring Cloud OpenFeign, that asks the iam-acl service
 * for the authorizations of a user.
 */
package cn.lorleto.iam.acl.api.facade.v1;

import cn.lorleto.iam.acl.api.facade.v1.dto.AuthorizationDTO;

import java.util.List;
import java.util.Set;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import static cn.lorleto.iam.acl.api.facade.v1.support.Constant.API_URL;

@FeignClient(name = "iam-acl",
        path = AuthorizationFacade.PATH,
        contextId = "authorization",
        url = API_URL,
        primary = false)
public interface AuthorizationFacade {

    String PATH = "/rpc/v1/authorizations";

    /**
     * Sends a GET to the base path with userId and scopes as query parameters, and reads the
     * authorizations back as a list.
     */
    @GetMapping(params = {"userId"})
    List<AuthorizationDTO> getByUserId(@RequestParam("userId") Long userId,
                                       @RequestParam("scopes") Set<String> scopes);

}
