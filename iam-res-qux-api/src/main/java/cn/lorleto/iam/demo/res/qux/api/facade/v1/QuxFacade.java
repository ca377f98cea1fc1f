/*
 * Feign client that calls the iam-res-qux service's hello endpoint with a GET request to
 * /rpc/v1/hellos.
 */
package cn.lorleto.iam.demo.res.qux.api.facade.v1;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * When feign.qux.hello is unset, the URL is empty and the client resolves the target by its
 * service name.
 */
@FeignClient(contextId = "quxHello", name = "iam-res-qux", url = "${feign.qux.hello:}", primary = false)
@RequestMapping("/rpc/v1")
public interface QuxFacade {

    @GetMapping("/hellos")
    String hello();
}
