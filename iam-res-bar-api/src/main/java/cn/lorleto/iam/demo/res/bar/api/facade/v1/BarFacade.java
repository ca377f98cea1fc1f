/*
 * Declares a Feign client whose hello() call becomes an HTTP GET to /open-rpc/v1/hellos on the
 * iam-res-bar service.
 */
package cn.lorleto.iam.demo.res.bar.api.facade.v1;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Bar API
 *
 */
@FeignClient(name = "iam-res-bar", contextId = "hello", url = "${feign.bar.hello:}", primary = false)
@RequestMapping("/open-rpc/v1")
public interface BarFacade {
    /**
     * The response body comes back as a plain string.
     */
    @GetMapping("/hellos")
    String hello();
}
