package tech.evronor.nif.starter.monitor.health;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.nutz.log.Logs;
import org.springframework.boot.health.contributor.Status;
import org.springframework.web.client.RestTemplate;

/**
 * 链路健康检测工具：GET 下游服务的健康检查地址，读取返回 JSON 的 status
 */
@RequiredArgsConstructor
public class HealthChecker {

    private final RestTemplate restTemplate;

    /**
     * 检测一个健康检查地址
     *
     * @param url 健康检查地址
     * @return 2xx 时为返回的 status（无 status 时为 UP），不可达或非 2xx 时为 DOWN
     */
    public Status check(String url) {
        try {
            Map<?, ?> body = restTemplate.getForObject(url, Map.class);
            Object status = body == null ? null : body.get("status");
            return status == null ? Status.UP : new Status(status.toString());
        } catch (Exception e) {
            Logs.get().debugf("链路健康检测失败 %s: %s", url, e.getMessage());
            return Status.DOWN;
        }
    }
}
