/*
 * Logs changes to compiled classes while the application runs; it reports them but reloads
 * nothing. When the config enables it, start() opens a WatchService, walks every file: class path
 * root of the context class loader and registers each directory in it, including the root, for
 * create and modify events. It then starts a daemon thread running watch(), which waits on the
 * service, registers new directories as they appear and logs changed .class files. stop() closes
 * the service, and that ends the watch loop. Both methods are synchronized, and a non-null thread
 * marks a running watcher.
 */
package tech.evronor.nif.support.tiangong.hotdeploy;

import java.io.IOException;
import java.net.URL;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Enumeration;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.evronor.nif.support.tiangong.autoconfigure.TiangongProperties;

/**
 * 热部署监视器。
 *
 * <p>监视类路径上的目录（含子目录），有 class 文件新建或修改时记录日志。
 * 由 TiangongWebServer 在启动时 start()、停止时 stop()。
 */
public class HotDeployWatcher {

    private static final Logger log = LoggerFactory.getLogger(HotDeployWatcher.class);

    /**
     * Only the enabled flag is read from the config.
     */
    private final TiangongProperties.HotDeploy config;
    /**
     * A new service is opened on each successful start(); the watch thread and registerTree share
     * it.
     */
    private WatchService watchService;
    private Thread thread;

    public HotDeployWatcher(TiangongProperties.HotDeploy config) {
        this.config = config;
    }

    public synchronized void start() {
        // Calling start() again while running does nothing, so a second service and thread are
        // never opened.
        if (!config.isEnabled() || thread != null) {
            return;
        }
        try {
            watchService = FileSystems.getDefault().newWatchService();
            // The empty resource name yields the class path roots the loader can list; only file:
            // URLs are walked, so roots with other protocols are skipped.
            Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources("");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    registerTree(Paths.get(url.toURI()));
                }
            }
        } catch (Exception e) {
            // Returning with thread still null leaves stop() a no-op and lets a later start() try
            // again.
            log.error("Hot deploy watcher failed to start", e);
            return;
        }
        thread = new Thread(this::watch, "tiangong-hot-deploy");
        // A daemon thread does not keep the JVM alive after the server stops.
        thread.setDaemon(true);
        thread.start();
        log.info("Hot deploy watcher started");
    }

    public synchronized void stop() {
        if (thread == null) {
            return;
        }
        try {
            // Closing the service wakes a take() blocked in watch() with
            // ClosedWatchServiceException, which ends the loop.
            watchService.close();
        } catch (IOException e) {
            log.debug("Failed to close hot deploy watch service", e);
        }
        thread.interrupt();
        // Clearing the field lets a later start() open a new service and thread.
        thread = null;
        log.info("Hot deploy watcher stopped");
    }

    private void registerTree(Path root) throws IOException {
        try (Stream<Path> dirs = Files.walk(root)) {
            // Casting the stream's iterator to Iterable allows a plain for-each loop, so the
            // IOException thrown by register can propagate out of the loop.
            for (Path dir : (Iterable<Path>) dirs.filter(Files::isDirectory)::iterator) {
                // A WatchService does not watch subdirectories, so every directory in the tree is
                // registered on its own.
                dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY);
            }
        }
    }

    private void watch() {
        try {
            while (true) {
                WatchKey key = watchService.take();
                // Event contexts are names relative to the watched directory, so they are resolved
                // against it. For example, dir out/classes/app and context Foo.class give
                // out/classes/app/Foo.class.
                Path dir = (Path) key.watchable();
                for (WatchEvent<?> event : key.pollEvents()) {
                    // OVERFLOW means events were lost and carries no file name, so it is skipped
                    // before resolve.
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    Path changed = dir.resolve((Path) event.context());
                    if (Files.isDirectory(changed)) {
                        // Registering the whole new subtree also covers nested directories created
                        // along with it.
                        registerTree(changed);
                    } else if (changed.toString().endsWith(".class")) {
                        log.info("Hot deploy: class file changed: {}", changed);
                    }
                }
                // Without reset() this directory's key would deliver no further events.
                key.reset();
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            // stop() closes the watch service
        } catch (IOException e) {
            // Here the thread ends but the field stays set, so stop() still closes the service.
            log.error("Hot deploy watcher stopped on error", e);
        }
    }
}
