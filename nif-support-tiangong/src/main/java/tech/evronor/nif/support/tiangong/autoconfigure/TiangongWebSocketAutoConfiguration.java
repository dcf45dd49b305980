package tech.evronor.nif.support.tiangong.autoconfigure;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;

import tech.evronor.nif.support.tiangong.websocket.WebSocketHandlerRegistry;
import tech.evronor.nif.support.tiangong.websocket.config.SpringWebSocketRegistryAdapter;

/**
 * Tiangong WebSocket 自动配置类。
 *
 * <p>提供 Tiangong 级别的 WebSocket 支持：
 * <ul>
 *   <li>{@link WebSocketHandlerRegistry} - 路径到处理器的映射注册表</li>
 *   <li>{@link SpringWebSocketRegistryAdapter} - Spring WebSocket API 桥接</li>
 * </ul>
 */
@AutoConfiguration
@ConditionalOnWebApplication
@ConditionalOnClass(WebSocketHandler.class)
public class TiangongWebSocketAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(TiangongWebSocketAutoConfiguration.class);

    /**
     * 创建 Tiangong WebSocket 注册表。
     *
     * @return WebSocket 注册表
     */
    @Bean
    WebSocketHandlerRegistry tiangongWebSocketHandlerRegistry() {
        log.info("Initializing Tiangong WebSocket handler registry");
        // This single registry is shared by the adapter bean, the initializer below and, through
        // ObjectProvider, the server factory.
        return new WebSocketHandlerRegistry();
    }

    /**
     * 创建 Spring WebSocket 注册表适配器。
     *
     * @param tiangongRegistry Tiangong 注册表
     * @return Spring WebSocket 注册表适配器
     */
    @Bean
    SpringWebSocketRegistryAdapter springWebSocketRegistryAdapter(WebSocketHandlerRegistry tiangongRegistry) {
        log.info("Creating Spring WebSocket registry adapter");
        return new SpringWebSocketRegistryAdapter(tiangongRegistry);
    }

    /**
     * WebSocketConfigurer 支持。
     *
     * <p>自动发现所有 {@code WebSocketConfigurer} Bean 并执行其 {@code registerWebSocketHandlers}，
     * 处理器注册到 Tiangong 的 {@code WebSocketHandlerRegistry}。
     *
     * @param tiangongRegistry Tiangong WebSocket 注册表
     * @param configurerProvider WebSocketConfigurer Bean 提供者
     * @return 占位对象
     */
    @Bean
    Object tiangongWebSocketConfigurerInitializer(WebSocketHandlerRegistry tiangongRegistry,
            ObjectProvider<WebSocketConfigurer> configurerProvider) {
        // The returned Object is only a placeholder. The bean exists so that every
        // WebSocketConfigurer runs once during context startup and fills the shared registry.
        log.info("Discovering WebSocketConfigurer beans...");
        // Configurers run in the order ObjectProvider.stream() yields them. With none, the
        // registry is left as it is.
        List<WebSocketConfigurer> configurers = configurerProvider.stream().toList();
        if (!configurers.isEmpty()) {
            // A fresh adapter over the same registry, so handlers land where the bean adapter
            // would put them.
            SpringWebSocketRegistryAdapter adapter = new SpringWebSocketRegistryAdapter(tiangongRegistry);
            for (WebSocketConfigurer configurer : configurers) {
                log.info("Registering WebSocket handlers from configurer: {}", configurer.getClass().getName());
                configurer.registerWebSocketHandlers(adapter);
            }
        } else {
            log.info("No WebSocketConfigurer beans found");
        }
        return new Object();
    }
}
