/*
 * Gates every HTTP request before it reaches a servlet. A fixed set of cases passes straight
 * through: non-GET/HEAD requests whose Key parameter is one of four listed names, the two socket
 * endpoints, a bare GET of the root with no parameters, paths under a few static prefixes, /app,
 * and GETs whose path starts with /smb=. Any other request passes only when it comes from the
 * address in WebService.remoteAddress within the window after WebService.lastRequestTime. Each
 * such pass refreshes that time, so a client that keeps sending requests keeps its access;
 * everything else gets 401 and goes no further.
 */
package com.pelnemex.airmore.iJetty.server;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthFilter implements Filter {
    public void destroy() {
    }

    public void init(FilterConfig filterConfig)
            throws ServletException {
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String requestURI = request.getRequestURI();
        String remoteAddress = request.getRemoteAddr();
        String pathInfo = request.getPathInfo();
        String method = request.getMethod();
        Map parameterMap = request.getParameterMap();

        String key = request.getParameter("Key");
        // Checked first, so these key-based calls pass whatever their path. GET and HEAD are
        // excluded, so a GET carrying Key=PhoneRequestAuthorization falls through to the path
        // checks below.
        if (!"GET".equals(method) && !"HEAD".equals(method) && ("PhoneCheckAuthorization".equals(key) || "PhoneRequestAuthorization".equals(key) || "PhoneDisconnect".equals(key)
                || "WebQueryOnlineDevice".equals(key))
                ) {
            filterChain.doFilter(servletRequest, servletResponse);
        }
        else if ("/channel.do".equals(requestURI) || "/mirror.do".equals(requestURI)) {
            filterChain.doFilter(servletRequest, servletResponse);
        }
        else if ("/".equals(pathInfo) && "GET".equals(method) && (parameterMap == null || parameterMap.size() == 0)) {
            filterChain.doFilter(servletRequest, servletResponse);
        }
        else if ((pathInfo.equals("/favicon.png")) || (pathInfo.startsWith("/webbuild/")) || (pathInfo.startsWith("/account/"))) {
            filterChain.doFilter(servletRequest, servletResponse);
        }
        else if (pathInfo.equals("/app")) {
            filterChain.doFilter(servletRequest, servletResponse);
        }
        else if ((pathInfo.startsWith("/smb=")) && ("GET".equals(method))) {
            filterChain.doFilter(servletRequest, servletResponse);
        }
        else {
            long now = System.currentTimeMillis();

            // only the authorized address may pass, and only within 12 hours of its last request
            if ((WebService.remoteAddress.equals(remoteAddress)) && (now - WebService.lastRequestTime <= 43200000L)) {
                // The time is refreshed only on success, which makes the window slide: a request
                // 11 hours after the last one extends access to 23 hours after it.
                WebService.lastRequestTime = now;
                filterChain.doFilter(servletRequest, servletResponse);
            } else {
                // No body is written and the chain is not called, so no servlet sees the request.
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }
        }
    }
}
