/*
 * Declares an OpenFeign client for the iam-acl user endpoints. It shares the service name with the
 * authorization client, and its own contextId keeps the two client configurations apart.
 */
package cn.lorleto.iam.acl.api.facade.v1;

import cn.lorleto.iam.acl.api.facade.v1.dto.UserDTO;
import cn.lorleto.iam.acl.api.facade.v1.exception.AuthException;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

import static cn.lorleto.iam.acl.api.facade.v1.support.Constant.API_URL;

@FeignClient(name = "iam-acl",
        path = UserFacade.PATH,
        contextId = "user",
        url = API_URL,
        primary = false)
public interface UserFacade {

    String PATH = "/rpc/v1/users";

    /**
     * Posts username and password as query parameters, not a request body, to the login path under
     * the base path.
     */
    @PostMapping("/login")
    UserDTO login(@RequestParam("username") String username,
                  @RequestParam("password") String password) throws AuthException;

    @GetMapping(params = {"username"})
    UserDTO loadByUsername(@RequestParam("username") String username);

}
