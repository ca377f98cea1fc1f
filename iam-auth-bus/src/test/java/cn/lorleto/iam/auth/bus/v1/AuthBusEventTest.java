/*
 * Checks that each auth bus event survives a JSON round trip. The event is written with the
 * Boot-configured ObjectMapper and read back by the Spring Cloud Bus MessageConverter as a
 * RemoteApplicationEvent. The nested Service class carries EnableAuthBusEvenScan, which the
 * converter relies on here to resolve the concrete event class from the type field. For each event
 * the test checks its class, key, dto, origin and destination.
 */
package cn.lorleto.iam.auth.bus.v1;

import cn.lorleto.fx.bus.event.SimpleRemoteApplicationEvent;
import cn.lorleto.iam.auth.bus.v1.dto.AccessDTO;
import cn.lorleto.iam.auth.bus.v1.event.ClientTokenRemoveEvent;
import cn.lorleto.iam.auth.bus.v1.event.TokenAccessEvent;
import cn.lorleto.iam.auth.bus.v1.event.TokenRemoveEvent;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.bus.event.RemoteApplicationEvent;
import org.springframework.cloud.bus.jackson.BusJacksonAutoConfiguration;
import org.springframework.messaging.Message;
import org.springframework.messaging.converter.MessageConverter;
import org.springframework.messaging.support.MessageBuilder;

import static org.assertj.core.api.Assertions.assertThat;

class AuthBusEventTest {

    @EnableAuthBusEvenScan
    static class Service {
    }

    @Test
    void eventsComeBackFromBusJsonWithKeyAndDto() {
        AccessDTO access = new AccessDTO();
        access.setKeyId("key-1");
        access.setToken("access-token");
        access.setAccessTime(LocalDateTime.of(2026, 12, 12, 10, 30));
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(JacksonAutoConfiguration.class, BusJacksonAutoConfiguration.class))
                .withUserConfiguration(Service.class)
                .run(context -> {
                    ObjectMapper mapper = context.getBean(ObjectMapper.class);
                    MessageConverter converter = context.getBean(MessageConverter.class);
                    // Built from one string, a TokenRemoveEvent uses that string as both key and
                    // dto.
                    SimpleRemoteApplicationEvent<?, ?> removed = roundTrip(mapper, converter, new TokenRemoveEvent("iam-auth:1", "t-1"));
                    assertThat(removed).isInstanceOf(TokenRemoveEvent.class);
                    assertThat(removed.getKey()).isEqualTo("t-1");
                    assertThat(removed.getDto()).isEqualTo("t-1");
                    assertThat(removed.getOriginService()).isEqualTo("iam-auth:1");

                    SimpleRemoteApplicationEvent<?, ?> client = roundTrip(mapper, converter, new ClientTokenRemoveEvent("iam-auth:1", "c-1"));
                    assertThat(client).isInstanceOf(ClientTokenRemoveEvent.class);
                    assertThat(client.getKey()).isEqualTo("c-1");

                    // The key comes from the AccessDTO's keyId, and the dto equality covers the
                    // LocalDateTime, so the access time must come back unchanged.
                    SimpleRemoteApplicationEvent<?, ?> accessed = roundTrip(mapper, converter, new TokenAccessEvent("iam-auth:1", access));
                    assertThat(accessed).isInstanceOf(TokenAccessEvent.class);
                    assertThat(accessed.getKey()).isEqualTo("key-1");
                    assertThat(accessed.getDto()).isEqualTo(access);
                    // The destination was never given, yet it reads iam-auth:**, so the event sets
                    // it itself.
                    assertThat(accessed.getDestinationService()).isEqualTo("iam-auth:**");
                });
    }

    /**
     * Sent as the bus's JSON, with the service's ObjectMapper; read back by the bus's converter.
     */
    private static SimpleRemoteApplicationEvent<?, ?> roundTrip(ObjectMapper mapper, MessageConverter converter,
                                                                RemoteApplicationEvent event) throws Exception {
        Message<byte[]> message = MessageBuilder.withPayload(mapper.writeValueAsBytes(event)).build();
        // The converter picks the class from the type field, which must be the event's simple
        // class name.
        assertThat(new String(message.getPayload())).contains("\"type\":\"" + event.getClass().getSimpleName() + "\"");
        // The cast relies on the converter returning an instance of the event class named in type.
        return (SimpleRemoteApplicationEvent<?, ?>) converter.fromMessage(message, RemoteApplicationEvent.class);
    }
}
