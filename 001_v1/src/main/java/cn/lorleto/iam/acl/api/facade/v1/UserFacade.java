package cn.lorleto.iam.acl.api.facade.v1;

import cn.lorleto.iam.acl.api.facade.v1.dto.UserDTO;
import cn.lorleto.iam.acl.api.facade.v1.exception.AuthException;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Empty feign.acl.user falls back to discovery by "iam-acl"; primary is false so another
 * UserFacade bean can take precedence.
 */
@RequestMapping("/rpc/v1/users")
@FeignClient(
        name = "iam-acl",
        contextId = "user",
        url = "${feign.acl.user:}",
        primary = false)
public interface UserFacade {

    /**
     * Credentials travel as request parameters, not a body.
     */
    @PostMapping("/login")
    UserDTO login(@RequestParam("username") String username,
                  @RequestParam("password") String password) throws AuthException;

    /**
     * The params condition routes only GET requests carrying username here.
     */
    @GetMapping(params = "username")
    UserDTO loadByUsername(@RequestParam("username") String username);
}
