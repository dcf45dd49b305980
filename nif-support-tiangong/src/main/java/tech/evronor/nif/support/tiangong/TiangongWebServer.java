/*
 * Runs a Netty-based HTTP server behind Spring Boot's WebServer contract. The constructor sizes
 * and builds the boss and worker event loop groups plus two WorkerExecutor pools, one for business
 * work and one for async tasks, and hands the business pool to the channel initializer. start()
 * binds the port, records the server channel and every accepted connection in allChannels, then
 * brings up monitoring and hot deploy. stop() tears everything down at once. shutDownGracefully()
 * closes only the listening channel and leaves draining to a background task on
 * GlobalEventExecutor, which waits for the business pool and the active request count before
 * closing channels and reporting to the callback.
 */
package tech.evronor.nif.support.tiangong;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.channel.IoHandlerFactory;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

import jakarta.servlet.ServletRegistration;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.server.GracefulShutdownCallback;
import org.springframework.boot.web.server.GracefulShutdownResult;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.server.WebServerException;

import tech.evronor.nif.support.tiangong.autoconfigure.TiangongProperties;
import tech.evronor.nif.support.tiangong.connector.TiangongChannelInitializer;
import tech.evronor.nif.support.tiangong.connector.WorkerExecutor;
import tech.evronor.nif.support.tiangong.container.TiangongContext;
import tech.evronor.nif.support.tiangong.hotdeploy.HotDeployWatcher;
import tech.evronor.nif.support.tiangong.monitor.HealthEndpointServlet;
import tech.evronor.nif.support.tiangong.monitor.MetricsEndpointServlet;
import tech.evronor.nif.support.tiangong.monitor.TiangongJmxExporter;
import tech.evronor.nif.support.tiangong.monitor.TiangongMetrics;
import tech.evronor.nif.support.tiangong.servlet.async.AsyncExecutor;
import tech.evronor.nif.support.tiangong.websocket.WebSocketHandlerRegistry;

/**
 * Tiangong WebServer 实现。
 * 基于 Netty 提供 HTTP/1.1、可选 HTTP/2 以及 WebSocket 支持。
 *
 * <p>生命周期管理：
 * <ul>
 *     <li>{@link #start()} — 绑定端口，开始接受连接，并启动监控与热部署组件</li>
 *     <li>{@link #stop()} — 立即关闭所有通道并释放资源</li>
 *     <li>{@link #shutDownGracefully(GracefulShutdownCallback)} — 在超时时间内尝试关闭，超时则强制关闭</li>
 * </ul>
 *
 * <p><b>线程模型</b>：
 * <pre>
 * Boss EventLoopGroup (至少 1 线程)
 *   └── accept 新连接，分发给 Worker
 * Worker EventLoopGroup (N 线程, 默认 N = CPU 核心数)
 *   └── 处理 I/O
 * 业务工作池
 *   └── Servlet 执行
 * 异步任务工作池
 *   └── AsyncContext.start(Runnable) 提交的任务
 * </pre>
 *
 */
public class TiangongWebServer implements WebServer {

    private static final Logger log = LoggerFactory.getLogger(TiangongWebServer.class);

    /**
     * Configured port; getPort() returns it only until the server channel exists, after which the
     * actually bound port is reported instead.
     */
    private final int port;

    /**
     * Accepts connections; Math.max in the constructor gives it at least one thread whatever the
     * boss thread setting is.
     */
    private final MultiThreadIoEventLoopGroup bossGroup;

    /**
     * Runs I/O for accepted connections; a worker thread setting of 0 or less falls back to the
     * number of available processors.
     */
    private final MultiThreadIoEventLoopGroup workerGroup;

    /** 所有活跃通道（包括 ServerChannel + 客户端连接），用于优雅关闭 */
    private final ChannelGroup allChannels;

    /**
     * Null until start() binds successfully; stop(), getPort() and shutDownGracefully() all check
     * for null, so they can run before start().
     */
    private Channel serverChannel;

    /**
     * Volatile so a write made by stop() or shutDownGracefully() on one thread is visible to
     * isShuttingDown() on any other thread.
     */
    private volatile boolean shuttingDown;

    private final TiangongChannelInitializer channelInitializer;

    /**
     * Built from a value in seconds; a zero duration makes shutDownGracefully() report IMMEDIATE
     * without draining anything.
     */
    private final Duration gracefulShutdownTimeout;

    /** 业务任务工作池：用于运行 Servlet 等业务逻辑，
     *  把业务执行从 EventLoop 卸载走。 */
    private final WorkerExecutor bizWorkerExecutor;

    /** 异步任务工作池：专门用于 {@code AsyncContext.start(Runnable)} 提交的用户任务。
     *  与 {@link #bizWorkerExecutor} 分开。
     *  容量由 {@code server.tiangong.async-worker-threads} / {@code async-queue-capacity} 控制。 */
    private final WorkerExecutor asyncWorkerExecutor;

    /** Tiangong 配置属性（用于访问 Monitoring/HotDeploy 等配置） */
    private final TiangongProperties properties;

    /** Tiangong 上下文（监控端点动态注册需要） */
    private final TiangongContext context;

    /** JMX 导出器 */
    private TiangongJmxExporter jmxExporter;

    /** 热部署 Watcher */
    private HotDeployWatcher hotDeployWatcher;

    /**
     * Builds all thread pools and the pipeline initializer but opens no socket; binding happens
     * only in start(). Example: with 4 processors and both worker and async thread settings at 0,
     * the worker group gets 4 threads and the async pool gets 32, since 4 × 8 = 32 is already at
     * the floor.
     */
    public TiangongWebServer(TiangongProperties properties, TiangongContext context, boolean http2Enabled,
                             WebSocketHandlerRegistry webSocketRegistry) {
        this.properties = properties;
        this.context = context;
        this.port = properties.getPort();
        this.gracefulShutdownTimeout = Duration.ofSeconds(properties.getGracefulShutdownTimeout());

        int bossThreads = Math.max(1, properties.getBossThreads());
        int workerThreads = properties.getWorkerThreads() > 0
                ? properties.getWorkerThreads()
                : Runtime.getRuntime().availableProcessors();

        // One NIO factory serves both groups, which matches the NioServerSocketChannel chosen in
        // start().
        IoHandlerFactory ioHandlerFactory = NioIoHandler.newFactory();
        this.bossGroup = new MultiThreadIoEventLoopGroup(bossThreads, ioHandlerFactory);
        this.workerGroup = new MultiThreadIoEventLoopGroup(workerThreads, ioHandlerFactory);
        // Backed by GlobalEventExecutor rather than a boss or worker loop, so the group stays
        // usable while those loops are being shut down.
        this.allChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

        // 业务线程池
        this.bizWorkerExecutor = new WorkerExecutor(properties.getBizWorkerThreads(), properties.isPreferVirtualThreads());

        // 异步任务线程池：与业务池分开，队列容量取自配置
        int asyncThreads = properties.getAsyncWorkerThreads() > 0
                ? properties.getAsyncWorkerThreads()
                : autoAsyncThreads();
        // The pool size comes from asyncThreads computed above, so non-positive settings fall back
        // to autoAsyncThreads(), while the queue capacity is taken from the properties unchanged.
        this.asyncWorkerExecutor = new WorkerExecutor(asyncThreads, properties.isPreferVirtualThreads(),
                "tiangong-async", properties.getAsyncQueueCapacity());
        // 把它接入 AsyncContext.start(Runnable)：用户提交的异步任务走这个池
        AsyncExecutor.configure(asyncWorkerExecutor);

        // The initializer receives the business pool, not the async one; the async pool is reached
        // through AsyncExecutor instead.
        this.channelInitializer = new TiangongChannelInitializer(
                context, properties, http2Enabled, webSocketRegistry, bizWorkerExecutor);

        // A business thread setting of 0 or less is logged as unbounded, while the async size is
        // read back from the pool itself.
        log.info("TiangongWebServer created: port={}, bossThreads={}, workerThreads={}, bizWorkerThreads={}, virtual={}, asyncWorkerThreads={}, asyncQueue={}",
                port, bossThreads, workerThreads,
                properties.getBizWorkerThreads() > 0 ? properties.getBizWorkerThreads() : "unbounded",
                bizWorkerExecutor.isVirtualThreads(),
                asyncWorkerExecutor.getPoolSize(),
                properties.getAsyncQueueCapacity());
    }

    /**
     * 异步任务池大小自动推算：8 倍 CPU，
     * 最少 32 个线程，最多 512 个线程。
     */
    private static int autoAsyncThreads() {
        // Example: 2 processors give 16, raised to the floor of 32; 16 processors give 128; 100
        // processors give 800, capped at 512.
        int cpus = Runtime.getRuntime().availableProcessors();
        return Math.min(512, Math.max(32, cpus * 8));
    }

    /**
     * Meant for a fresh instance: the event loop groups are created in the constructor, and once
     * stop() shuts them down they cannot run again. A failure from bind, monitoring or hot deploy
     * is wrapped in WebServerException.
     */
    @Override
    public void start() throws WebServerException {
        log.info("Starting Tiangong web server on port {}", port);

        try {
            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    // Accepted connections join allChannels as well.
                    .handler(new ChannelInboundHandlerAdapter() {
                        // Runs on the server channel, where each message read is a newly accepted
                        // child channel. Adding it before passing it on lets allChannels close it
                        // later, and the group drops it by itself once it closes.
                        @Override
                        public void channelRead(ChannelHandlerContext ctx, Object msg) {
                            allChannels.add((Channel) msg);
                            ctx.fireChannelRead(msg);
                        }
                    })
                    .childHandler(channelInitializer)
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childOption(ChannelOption.TCP_NODELAY, true);

            // sync() blocks until the bind finishes and rethrows a bind failure, so the
            // isSuccess() check below is a second guard.
            ChannelFuture future = bootstrap.bind(port).sync();
            if (!future.isSuccess()) {
                throw new WebServerException("Failed to bind to port " + port, future.cause());
            }

            // The server channel joins allChannels too, so closing the group also stops accepting
            // new connections.
            serverChannel = future.channel();
            allChannels.add(serverChannel);

            log.info("Tiangong web server started on port {}", port);

            // 启动监控组件
            startMonitoring();

            // 启动热部署 Watcher
            startHotDeploy();

        } catch (Exception e) {
            throw new WebServerException("Failed to start Tiangong web server", e);
        }
    }

    /**
     * Teardown order: monitoring and hot deploy stop first, then the listening channel and every
     * connection close, with the wait on those closes. The event loops then stop with no quiet
     * period and at most 10 seconds, the business pool shuts down without waiting, and the async
     * pool waits up to 5 seconds. Closing channels before the groups keeps the close operations
     * running on live loops.
     */
    @Override
    public void stop() {
        log.info("Stopping Tiangong web server...");
        this.shuttingDown = true;

        // 停止监控组件
        stopMonitoring();

        // 停止热部署 Watcher
        stopHotDeploy();

        // Null if start() never bound, in which case only the groups and pools are shut down.
        if (serverChannel != null) {
            serverChannel.close();
        }

        // 关闭所有通道
        allChannels.close().awaitUninterruptibly();

        // 立即关闭 EventLoopGroup（quietPeriod=0）
        workerGroup.shutdownGracefully(0, 10, TimeUnit.SECONDS);
        bossGroup.shutdownGracefully(0, 10, TimeUnit.SECONDS);

        // 关闭自管的业务工作池
        bizWorkerExecutor.shutdown();

        // 关闭异步任务池（并解除 AsyncContext.start 的注入）
        AsyncExecutor.shutdown();
        asyncWorkerExecutor.shutdownAndAwait(5, TimeUnit.SECONDS);

        log.info("Tiangong web server stopped");
    }

    @Override
    public int getPort() {
        // After a successful bind the real local port is returned, which differs from the
        // configured one when port 0 lets the OS pick a free port.
        if (serverChannel != null) {
            return ((InetSocketAddress) serverChannel.localAddress()).getPort();
        }
        return port;
    }

    /**
     * Returns at once; the wait happens on GlobalEventExecutor, and the result arrives only
     * through the callback. The deadline is fixed here, so draining, closing channels and stopping
     * the async pool all share one budget. Example: a 30 s timeout starting at time t gives a
     * deadline of t + 30000 ms.
     */
    @Override
    public void shutDownGracefully(GracefulShutdownCallback callback) {
        // server.shutdown=immediate gives a zero timeout: nothing is drained, stop() closes all
        if (gracefulShutdownTimeout.isZero()) {
            callback.shutdownComplete(GracefulShutdownResult.IMMEDIATE);
            return;
        }
        log.info("Graceful shutdown initiated, timeout={}s", gracefulShutdownTimeout.getSeconds());
        this.shuttingDown = true;

        long deadline = System.currentTimeMillis() + gracefulShutdownTimeout.toMillis();

        // 先关闭 ServerChannel，不再接受新连接
        if (serverChannel != null) {
            // Only the listening channel is closed here; existing connections stay open so their
            // in-flight requests can finish.
            serverChannel.close();
        }
        // Handed off because closeWhenIdle blocks until the deadline, which would otherwise hold
        // up the caller.
        GlobalEventExecutor.INSTANCE.execute(() -> closeWhenIdle(deadline, callback));
    }

    /**
     * 业务线程池不再接收新请求（返回 503），等待在途请求完成（至多到截止时间），再关闭所有通道。
     */
    private void closeWhenIdle(long deadline, GracefulShutdownCallback callback) {
        // The business pool gets the remaining time, at least 1 ms, so an expired deadline still
        // gives a non-zero wait. Because && short-circuits, active requests are awaited only if
        // that pool finished in time, and idle is true only when both steps succeed.
        boolean idle = bizWorkerExecutor.shutdownAndAwait(
                Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
                && awaitActiveRequests(deadline);
        // Runs once every remaining connection has closed, whether or not idle is true; the
        // callback is only ever invoked from inside this listener.
        allChannels.close().addListener(future -> {
            // 计算距截止时间的剩余时间
            long remaining = deadline - System.currentTimeMillis();
            // The in-flight requests are done, so the groups get no quiet period, only the
            // remaining time as the hard limit. If the deadline has already passed, the groups are
            // only stopped in the forced branch below.
            if (remaining > 0) {
                workerGroup.shutdownGracefully(0, remaining, TimeUnit.MILLISECONDS);
                bossGroup.shutdownGracefully(0, remaining, TimeUnit.MILLISECONDS);
            }

            // 关闭异步任务池（最多等待剩余时间，至少 1 毫秒）
            AsyncExecutor.shutdown();
            // Example: a remaining time of -200 ms still gives a 1 ms wait through Math.max.
            asyncWorkerExecutor.shutdownAndAwait(Math.max(1, remaining), TimeUnit.MILLISECONDS);

            // 检查在途请求是否在超时前完成
            if (idle) {
                log.info("Graceful shutdown completed");
                callback.shutdownComplete(GracefulShutdownResult.IDLE);
            } else {
                log.warn("Graceful shutdown timed out, forcing shutdown");
                // Zero quiet period and zero timeout ask both loops to stop right away, also
                // covering the case where the deadline had passed and the branch above was
                // skipped.
                workerGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS);
                bossGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS);
                callback.shutdownComplete(GracefulShutdownResult.REQUESTS_ACTIVE);
            }
        });
    }

    /**
     * Async requests (DeferredResult, AsyncContext) are still active after their business thread
     * has returned: waits for them until the deadline, false if some are still active then.
     */
    private static boolean awaitActiveRequests(long deadline) {
        // Polls the shared active request counter every 20 ms. It returns true at once if the
        // counter is already 0, and false at the first check that finds the deadline reached while
        // requests are still active.
        while (TiangongMetrics.getInstance().getActiveRequests() > 0) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(20));
        }
        return true;
    }

    /**
     * True once stop() or a non-immediate shutDownGracefully() has begun, and never reset; the
     * zero-timeout path returns before setting it.
     */
    public boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * 启动监控组件（JMX + 端点）。
     */
    private void startMonitoring() {
        // Nothing is registered when monitoring is disabled, regardless of the JMX and endpoint
        // flags.
        TiangongProperties.Monitoring monitoring = properties.getMonitoring();
        if (!monitoring.isEnabled()) {
            return;
        }

        // 注册 JMX MBean
        if (monitoring.isJmxEnabled()) {
            jmxExporter = new TiangongJmxExporter(monitoring.getJmxDomain());
            jmxExporter.register();
        }

        // 注册监控端点 Servlet
        if (monitoring.isHealthEndpointEnabled()) {
            // Added during start(), after the port is bound; each endpoint servlet is mapped to
            // the one path taken from the properties.
            ServletRegistration.Dynamic reg = context.addServlet("tiangong-health", new HealthEndpointServlet());
            reg.addMapping(monitoring.getHealthEndpointPath());
            log.info("Health endpoint registered at {}", monitoring.getHealthEndpointPath());
        }

        if (monitoring.isMetricsEnabled()) {
            ServletRegistration.Dynamic reg = context.addServlet("tiangong-metrics", new MetricsEndpointServlet());
            reg.addMapping(monitoring.getMetricsEndpointPath());
            log.info("Metrics endpoint registered at {}", monitoring.getMetricsEndpointPath());
        }
    }

    /** 停止监控组件。 */
    private void stopMonitoring() {
        // Null when JMX was disabled or monitoring never started, so unregister only runs for an
        // exporter that startMonitoring() created.
        if (jmxExporter != null) {
            jmxExporter.unregister();
        }
    }

    /** 启动热部署 Watcher。 */
    private void startHotDeploy() {
        // The watcher is created only when enabled, which leaves the field null for
        // stopHotDeploy() otherwise.
        if (properties.getHotDeploy().isEnabled()) {
            hotDeployWatcher = new HotDeployWatcher(properties.getHotDeploy());
            hotDeployWatcher.start();
        }
    }

    /** 停止热部署 Watcher。 */
    private void stopHotDeploy() {
        if (hotDeployWatcher != null) {
            hotDeployWatcher.stop();
        }
    }
}
