/*
 * Builds one Spring Boot context in which Spring MVC controllers run alongside servlets, filters
 * and a context listener that are registered as beans, so each servlet-container path can be
 * reached through real HTTP. The plain servlet writes its path info, dispatcher type and an
 * optional extra parameter. The including servlet and the forwarding controller dispatch into it,
 * so its output shows how it was reached. One filter tags responses, and the other can answer by
 * itself without calling the chain. EVENTS is static, so the listener's calls stay readable after
 * a context closes, and nothing here ever clears it.
 */
package tech.evronor.nif.support.tiangong;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.Filter;
import jakarta.servlet.HttpConstraintElement;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.ServletSecurityElement;
import jakarta.servlet.annotation.ServletSecurity;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.ModelAndView;

/**
 * Test application shared by the 006 tests: Spring MVC on Tiangong, plus a plain servlet, a filter
 * and a context listener registered the Spring Boot way. No component scan.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@Import(TestApplication.Web.class)
public class TestApplication {

    /** ServletContextListener calls, in order. */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    @Bean
    ServletRegistrationBean<HttpServlet> plainServlet() {
        return new ServletRegistrationBean<>(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().write("servlet " + req.getPathInfo() + " " + req.getDispatcherType()
                        + (req.getParameter("extra") != null ? " extra=" + req.getParameter("extra") : ""));
            }
        }, "/servlet/*");
    }

    @Bean
    ServletRegistrationBean<HttpServlet> includingServlet() {
        return new ServletRegistrationBean<>(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp)
                    throws IOException, jakarta.servlet.ServletException {
                // The brackets are written before and after the include, so the included servlet's
                // output lands between them; an include can add body text but cannot change the
                // status or headers.
                resp.getWriter().write("[");
                req.getRequestDispatcher("/servlet/inc").include(req, resp);
                resp.getWriter().write("]");
            }
        }, "/include");
    }

    @Bean
    ServletRegistrationBean<HttpServlet> rawAsyncServlet() {
        return new ServletRegistrationBean<>(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
                // The container keeps the response open after doGet returns, until complete is
                // called on this context.
                AsyncContext async = req.startAsync();
                if (req.getParameter("untimed") != null) {
                    // The later setTimeout replaces the earlier one, and zero means no timeout;
                    // without the second call the 200 ms limit would end the exchange before the
                    // one-second task writes.
                    async.setTimeout(200);
                    async.setTimeout(0);
                }
                async.start(() -> {
                    // With ?fail the task throws before writing or completing, so neither the body
                    // nor complete happens.
                    if (req.getParameter("fail") != null) {
                        throw new IllegalStateException("task failed");
                    }
                    try {
                        Thread.sleep(1000);
                        async.getResponse().getWriter().write("raw async done");
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    // complete comes after the write; anything written after completion would not
                    // belong to this exchange.
                    async.complete();
                });
            }
        }, "/raw-async");
    }

    @Bean
    FilterRegistrationBean<Filter> tagFilter() {
        // The header is set before the chain runs, so it is in place before any servlet output can
        // commit the response.
        FilterRegistrationBean<Filter> bean = new FilterRegistrationBean<>((req, resp, chain) -> {
            ((HttpServletResponse) resp).setHeader("X-Filtered", "yes");
            chain.doFilter(req, resp);
        });
        // Only the plain servlet paths and /include are covered; with no dispatcher types set, the
        // registration applies to ordinary requests.
        bean.addUrlPatterns("/servlet/*", "/include");
        return bean;
    }

    /** Sets a trace header on every request; with ?deny it answers 429 with its own body, as a rate limit does. */
    @Bean
    FilterRegistrationBean<Filter> traceFilter() {
        // No URL patterns are given, so Spring Boot maps this filter to every path.
        return new FilterRegistrationBean<>((req, resp, chain) -> {
            HttpServletResponse response = (HttpServletResponse) resp;
            // The trace header goes on first so that the refused response carries it as well.
            response.setHeader("X-Trace-ID", "trace-1");
            if (req.getParameter("deny") != null) {
                response.setStatus(429);
                response.setContentType("application/json");
                response.getWriter().write("{\"code\":429}");
                // Returning without chain.doFilter means no servlet, controller or later filter
                // sees the request, and the 429 body stays as written.
                return;
            }
            chain.doFilter(req, resp);
        });
    }

    /** A servlet whose security constraint asks for role admin; nobody is authenticated on this server. */
    @Bean
    ServletRegistrationBean<HttpServlet> securedServlet() {
        return new ServletRegistrationBean<>(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().write("secured");
            }
        }, "/secured") {
            @Override
            protected void configure(ServletRegistration.Dynamic registration) {
                // super.configure first applies the mapping and the other registration settings;
                // the security element is added afterwards on the same dynamic registration.
                super.configure(registration);
                registration.setServletSecurity(new ServletSecurityElement(
                        new HttpConstraintElement(ServletSecurity.TransportGuarantee.NONE, "admin")));
            }
        };
    }

    @Bean
    ServletListenerRegistrationBean<ServletContextListener> contextListener() {
        // Each container start and stop adds one entry, so a context that has been started and
        // closed leaves "initialized" and then "destroyed".
        return new ServletListenerRegistrationBean<>(new ServletContextListener() {
            @Override
            public void contextInitialized(ServletContextEvent sce) {
                EVENTS.add("initialized");
            }

            @Override
            public void contextDestroyed(ServletContextEvent sce) {
                EVENTS.add("destroyed");
            }
        });
    }

    /** Spring answers it with sendError(401) and no reason; the error page takes the exception's message. */
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    static class TokenExpiredException extends RuntimeException {
        TokenExpiredException() {
            super("token expired");
        }
    }

    @RestController
    static class Web {

        @GetMapping("/hello")
        String hello(@RequestParam String name, @RequestParam List<String> tag) {
            return "hello " + name + " " + tag;
        }

        @PostMapping("/form")
        String form(@RequestParam String a, @RequestParam String b) {
            return "form " + a + b;
        }

        @PostMapping("/json")
        Map<String, Object> json(@RequestBody Map<String, Object> body) {
            // Map.of rejects null values, so a JSON body without "name" makes this throw
            // NullPointerException instead of returning.
            return Map.of("got", body.get("name"));
        }

        @PostMapping("/echo")
        String echo(@RequestBody String body) {
            return "echo " + body;
        }

        @GetMapping("/cookie")
        String cookie(@CookieValue("in") String in, HttpServletResponse response) {
            Cookie out = new Cookie("out", in + "2");
            out.setAttribute("SameSite", "None");
            response.addCookie(out);
            return "cookie " + in;
        }

        @GetMapping("/session")
        String session(@RequestParam(required = false) String put, HttpSession session) {
            if (put != null) {
                session.setAttribute("v", put);
            }
            return "session " + session.getAttribute("v");
        }

        @GetMapping("/uri")
        String uri(HttpServletRequest request) {
            // getURI rebuilds the URI from the request's scheme, host, port, path and query, so it
            // shows what the server reports for each part.
            return new ServletServerHttpRequest(request).getURI().toString();
        }

        @GetMapping("/reset")
        void reset(HttpServletResponse response) throws IOException {
            response.setContentType("text/csv");
            response.getWriter().write("old");
            // reset clears the buffered "old" together with the status and headers, content type
            // included, which works only while nothing has been committed.
            response.reset();
            response.getWriter().write("new");
        }

        @GetMapping("/forward")
        ModelAndView forward(HttpServletResponse response) throws IOException {
            // A forward clears the uncommitted buffer before dispatching, so "dropped" does not
            // reach the client.
            response.getWriter().write("dropped");
            return new ModelAndView("forward:/servlet/fwd?extra=1");
        }

        @PostMapping("/upload")
        String upload(@RequestParam MultipartFile file, @RequestParam String note) throws IOException {
            // The file bytes are turned into a String with the platform default charset.
            return file.getOriginalFilename() + " " + new String(file.getBytes()) + " " + note;
        }

        @GetMapping("/deferred")
        DeferredResult<String> deferred(@RequestParam(defaultValue = "100") long ms) {
            DeferredResult<String> result = new DeferredResult<>();
            // The DeferredResult has no timeout of its own, so the default async timeout applies;
            // the result is set ms milliseconds later, 100 when the parameter is absent.
            CompletableFuture.delayedExecutor(ms, TimeUnit.MILLISECONDS).execute(() -> result.setResult("deferred done"));
            return result;
        }

        @GetMapping("/callable")
        Callable<String> callable(HttpServletResponse response) {
            // The cookie is added on the request thread before the Callable is returned; the
            // Callable itself runs later on Spring's async executor.
            response.addCookie(new Cookie("async", "1"));
            return () -> "callable done";
        }

        @GetMapping("/unauthorized")
        String unauthorized() {
            throw new TokenExpiredException();
        }

        @GetMapping("/bad")
        void bad(HttpServletResponse response) throws IOException {
            response.getWriter().write("dropped");
            // sendError discards the buffered "dropped" and switches to the error path with status
            // 400 and reason "bad input".
            response.sendError(400, "bad input");
        }

        @GetMapping("/conflict")
        String conflict() {
            // Spring answers 409 and passes "taken" on as the reason.
            throw new ResponseStatusException(HttpStatus.CONFLICT, "taken");
        }

        @GetMapping("/boom")
        String boom(HttpServletResponse response) throws IOException {
            // "partial" is only buffered when the exception is thrown, so error handling can still
            // replace the body.
            response.getWriter().write("partial");
            throw new IllegalStateException("boom");
        }

        @GetMapping("/slow")
        String slow(@RequestParam long ms) throws InterruptedException {
            // Sleeps on the request thread for the requested milliseconds, holding that thread
            // until it returns.
            Thread.sleep(ms);
            return "slow done";
        }

        @GetMapping("/big")
        String big() {
            // Nine characters repeated 1000 times give a 9000-character body.
            return "tiangong ".repeat(1000);
        }

        @GetMapping("/session/rotate")
        String rotateSession(HttpServletRequest request) {
            // changeSessionId throws IllegalStateException when there is no session, so one is
            // created first; the returned value is the new id.
            request.getSession();
            return request.changeSessionId();
        }

        @GetMapping("/reset-length")
        void resetLength(HttpServletResponse response) throws IOException {
            // The declared length of 1 is cleared by reset, so it does not limit the 8-byte "new
            // body" written afterwards.
            response.setContentLength(1);
            response.getWriter().write("old");
            response.reset();
            response.getWriter().write("new body");
        }

        @GetMapping("/redirect")
        void redirect(HttpServletResponse response) throws IOException {
            // The target mixes a non-ASCII path segment, a path parameter, a percent escape in the
            // query and a fragment, which the Location header has to carry.
            response.sendRedirect("/新;p=1?q=%41#top");
        }

        @PostMapping("/upload/save")
        String save(@RequestParam MultipartFile file) throws IOException {
            file.transferTo(new File(file.getOriginalFilename()));
            return "saved " + file.getSize();
        }

        @GetMapping("/session-renew")
        String sessionRenew(HttpServletRequest request) {
            // After invalidate, the next getSession creates a new session, so the attribute is set
            // on that new one and read back from it.
            request.getSession().invalidate();
            request.getSession().setAttribute("v", "renewed");
            return "session " + request.getSession().getAttribute("v");
        }
    }
}
