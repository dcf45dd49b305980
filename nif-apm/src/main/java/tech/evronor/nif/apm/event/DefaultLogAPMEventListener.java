/*
 * Stamps each log with this host's IP address and the configured application name, then writes it
 * as compact JSON at debug level. The IP is resolved once in init, which fails bean startup if the
 * local host cannot be resolved.
 */
package tech.evronor.nif.apm.event;

import jakarta.annotation.PostConstruct;

import java.net.InetAddress;
import java.net.UnknownHostException;

import lombok.RequiredArgsConstructor;

import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.Lang;
import org.nutz.log.Logs;

import tech.evronor.nif.apm.APMLog;

/**
 * @descript: APM信息打印默认实现
 */
@RequiredArgsConstructor
public class DefaultLogAPMEventListener extends APMEventListener {

    private final String application;

    /**
     * Null until init runs, so any log handled earlier carries a null server.
     */
    String ip;

    @PostConstruct
    public void init() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            ip = addr.getHostAddress();
        } catch (UnknownHostException e) {
            throw Lang.wrapThrow(e);
        }
    }


    @Override
    public void handleAPMLog(APMLog log) {

        // 真实IP
        log.setServer(ip).setApplication(application);

        Logs.get().debug(Json.toJson(log, JsonFormat.compact()));
    }

}
