package com.pelnemex.airmore.iJetty.server;

import com.pelnemex.airmore.iJetty.servlet.ApiServlet;
import com.pelnemex.airmore.iJetty.servlet.ChannelSocketServlet;
import com.pelnemex.airmore.iJetty.servlet.MirrorSocketServlet;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class ServletRegistrar {
    public static void registerServlets(ServletContextHandler servletContextHandler) {
        servletContextHandler.addFilter(new FilterHolder(new AuthFilter()), "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
        servletContextHandler.addServlet(new ServletHolder(new ChannelSocketServlet()), "/channel.do");
        servletContextHandler.addServlet(new ServletHolder(new MirrorSocketServlet()), "/mirror.do");
        servletContextHandler.addServlet(new ServletHolder(new ApiServlet()), "/*");
    }
}
