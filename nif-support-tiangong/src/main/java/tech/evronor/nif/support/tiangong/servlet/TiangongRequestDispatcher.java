/*
 * Forwards and includes within a servlet context by rewriting the server's own request object in
 * place, running TiangongContext.dispatch, and putting the changed fields back afterward. Both
 * methods first unwrap any request and response wrappers to reach the concrete request and the
 * buffered response, and turn the target into a path with a leading slash. The restore steps sit
 * in finally blocks, so a target that throws still leaves the request as the caller had it.
 * Forward needs an uncommitted response and empties its buffer first; include leaves the response
 * as it is.
 */
package tech.evronor.nif.support.tiangong.servlet;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletRequestWrapper;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.ServletResponseWrapper;

import java.io.IOException;
import java.util.Map;

import tech.evronor.nif.support.tiangong.container.TiangongContext;

public class TiangongRequestDispatcher implements RequestDispatcher {
    private final TiangongContext context;
    /**
     * Used only as a path by both dispatch methods; normalizePath adds a leading slash when it is
     * missing.
     */
    private final String pathOrName;

    public TiangongRequestDispatcher(TiangongContext context, String pathOrName) {
        this.context = context;
        this.pathOrName = pathOrName;
    }

    @Override
    public void forward(ServletRequest req, ServletResponse res)
            throws ServletException, IOException {
        if (res.isCommitted()) {
            throw new IllegalStateException("Response already committed");
        }
        // Discards whatever the caller already buffered, so the client gets only the target's
        // output; the committed check above keeps this call from throwing.
        res.resetBuffer();

        TiangongHttpServletRequest tReq = unwrapRequest(req);
        BufferedHttpServletResponse tResp = unwrapResponse(res);

        String targetPath = normalizePath();
        String targetQuery = null;
        // Example: "/view?x=1" splits into path "/view" and query "x=1"; "/view" leaves
        // targetQuery null, so the parameters are left alone.
        int queryIdx = targetPath.indexOf('?');
        if (queryIdx >= 0) {
            targetQuery = targetPath.substring(queryIdx + 1);
            targetPath = targetPath.substring(0, queryIdx);
        }
        // Read before anything is changed, so the forward attributes below and the finally block
        // both see the caller's values.
        String originalRequestURI = tReq.getRequestURI();
        String originalServletPath = tReq.getServletPath();
        String originalPathInfo = tReq.getPathInfo();
        String originalQueryString = tReq.getQueryString();
        DispatcherType originalDispatcherType = tReq.getDispatcherType();

        tReq.setAttribute(FORWARD_REQUEST_URI, originalRequestURI);
        tReq.setAttribute(FORWARD_CONTEXT_PATH, tReq.getContextPath());
        tReq.setAttribute(FORWARD_SERVLET_PATH, originalServletPath);
        tReq.setAttribute(FORWARD_PATH_INFO, originalPathInfo);
        tReq.setAttribute(FORWARD_QUERY_STRING, originalQueryString);

        tReq.setDispatcherType(DispatcherType.FORWARD);
        // The target, without its query, becomes both the request URI and the servlet path. Path
        // info is cleared, and the query string is unchanged. The target's query parameters come
        // before same-named ones for the forward.
        tReq.setRequestURI(targetPath);
        tReq.setServletPath(targetPath);
        tReq.setPathInfo(null);
        // The map this returns is given back to setParameters in the finally block, which undoes
        // the merge once the target returns.
        Map<String, String[]> originalParameters = targetQuery != null ? tReq.addForwardParameters(targetQuery) : null;

        try {
            context.dispatch(tReq, tResp);
        } finally {
            tReq.setDispatcherType(originalDispatcherType);
            tReq.setRequestURI(originalRequestURI);
            tReq.setServletPath(originalServletPath);
            tReq.setPathInfo(originalPathInfo);
            if (originalParameters != null) {
                tReq.setParameters(originalParameters);
            }
        }
    }

    @Override
    public void include(ServletRequest req, ServletResponse res)
            throws ServletException, IOException {
        TiangongHttpServletRequest tReq = unwrapRequest(req);
        BufferedHttpServletResponse tResp = unwrapResponse(res);

        String targetPath = normalizePath();
        DispatcherType originalDispatcherType = tReq.getDispatcherType();

        // The include attributes describe the target. Those of an enclosing include are put back
        // on exit; path info and query string are null in any include.
        Object outerRequestURI = tReq.getAttribute(INCLUDE_REQUEST_URI);
        Object outerContextPath = tReq.getAttribute(INCLUDE_CONTEXT_PATH);
        Object outerServletPath = tReq.getAttribute(INCLUDE_SERVLET_PATH);
        // Example: with context path "/app" and target "/inc", this attribute is "/app/inc", while
        // the request URI set further down is just "/inc".
        tReq.setAttribute(INCLUDE_REQUEST_URI, tReq.getContextPath() + targetPath);
        tReq.setAttribute(INCLUDE_CONTEXT_PATH, tReq.getContextPath());
        tReq.setAttribute(INCLUDE_SERVLET_PATH, targetPath);
        tReq.setAttribute(INCLUDE_PATH_INFO, null);
        tReq.setAttribute(INCLUDE_QUERY_STRING, null);

        tReq.setDispatcherType(DispatcherType.INCLUDE);

        // Read here, after the attributes but before the two setters below, so the caller's
        // servlet path and URI can be put back on exit.
        String originalServletPath = tReq.getServletPath();
        String originalRequestURI = tReq.getRequestURI();
        tReq.setServletPath(targetPath);
        tReq.setRequestURI(targetPath);

        try {
            context.dispatch(tReq, tResp);
        } finally {
            // The include attributes are removed on exit, or set back to an enclosing include's.
            tReq.setServletPath(originalServletPath);
            tReq.setRequestURI(originalRequestURI);
            tReq.setAttribute(INCLUDE_REQUEST_URI, outerRequestURI);
            tReq.setAttribute(INCLUDE_CONTEXT_PATH, outerContextPath);
            tReq.setAttribute(INCLUDE_SERVLET_PATH, outerServletPath);
            tReq.removeAttribute(INCLUDE_PATH_INFO);
            tReq.removeAttribute(INCLUDE_QUERY_STRING);
            tReq.setDispatcherType(originalDispatcherType);
        }
    }

    private TiangongHttpServletRequest unwrapRequest(ServletRequest req) {
        ServletRequest current = req;
        // Loops to get through any number of nested wrappers. A request that is not the server's
        // own throws ClassCastException, because the dispatch methods need its setters.
        while (current instanceof ServletRequestWrapper wrapper) {
            current = wrapper.getRequest();
        }
        if (current instanceof TiangongHttpServletRequest tReq) {
            return tReq;
        }
        throw new ClassCastException("Request is not a TiangongHttpServletRequest: " + current.getClass().getName());
    }

    /** The server's own response, HTTP/1.1 or HTTP/2, under any wrappers. */
    private BufferedHttpServletResponse unwrapResponse(ServletResponse res) {
        ServletResponse current = res;
        while (current instanceof ServletResponseWrapper wrapper) {
            current = wrapper.getResponse();
        }
        if (current instanceof BufferedHttpServletResponse tResp) {
            return tResp;
        }
        throw new ClassCastException("Response is not a BufferedHttpServletResponse: " + current.getClass().getName());
    }

    private String normalizePath() {
        // Example: "page.jsp" becomes "/page.jsp", "/a" is returned unchanged, and an empty string
        // becomes "/".
        if (pathOrName.startsWith("/")) {
            return pathOrName;
        }
        return "/" + pathOrName;
    }
}
