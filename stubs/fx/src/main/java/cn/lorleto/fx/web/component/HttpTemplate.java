/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.web.component;

import java.net.URI;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * 以文本收发的 http 调用
 */
public class HttpTemplate {
    private final RestTemplate restTemplate;

    public HttpTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * uri 的参数由调用方编码, 此处不再编码
     */
    public String get(String uri) {
        return restTemplate.getForObject(URI.create(uri), String.class);
    }

    /**
     * 以表单提交参数
     */
    public String post(String uri, Map<String, String> params) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        params.forEach(form::add);
        return restTemplate.postForObject(uri, new HttpEntity<>(form, headers), String.class);
    }
}
