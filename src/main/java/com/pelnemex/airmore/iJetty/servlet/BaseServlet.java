package com.pelnemex.airmore.iJetty.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet base: POST and OPTIONS go through doGet, which routes on the method itself.
 */
public class BaseServlet extends HttpServlet {

    /**
     * POST reaches doGet unchanged, so doGet has to read req.getMethod() to tell the two apart.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    /**
     * This replaces HttpServlet's own OPTIONS reply, so doGet must answer OPTIONS requests itself.
     */
    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
