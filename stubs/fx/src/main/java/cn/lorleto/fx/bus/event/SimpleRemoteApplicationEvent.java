/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.bus.event;

import org.springframework.cloud.bus.event.RemoteApplicationEvent;

/**
 * 带 key 和数据的总线事件; source 为发送服务的总线 id (spring.cloud.bus.id), 事件以此发往总线
 *
 * @param <K> key
 * @param <D> 数据
 */
public abstract class SimpleRemoteApplicationEvent<K, D> extends RemoteApplicationEvent {
    private K key;
    private D dto;

    protected SimpleRemoteApplicationEvent() {
    }

    protected SimpleRemoteApplicationEvent(Object source, K key, D dto) {
        this(source, key, dto, null);
    }

    /**
     * destination 为空时发给所有服务
     */
    protected SimpleRemoteApplicationEvent(Object source, K key, D dto, String destination) {
        super(source, String.valueOf(source), DEFAULT_DESTINATION_FACTORY.getDestination(destination));
        this.key = key;
        this.dto = dto;
    }

    public K getKey() {
        return key;
    }

    public D getDto() {
        return dto;
    }
}
