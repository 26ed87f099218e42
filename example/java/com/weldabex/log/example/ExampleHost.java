package com.weldabex.log.example;

import com.alibaba.fastjson.JSON;
import com.weldabex.framework.rest.ActionMethod;
import com.weldabex.framework.rest.RestService;
import com.weldabex.log.filter.LogFilter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.aop.support.AopUtils;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Example host: embedded Tomcat doing the framework's part, a Spring web context that loads the
 * module, LogFilter on /service/rest/* and a small REST dispatcher.
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        // Integer.getInteger reads the system property "port" and falls back to 8080 when it is
        // absent or not a number.
        start(Integer.getInteger("port", 8080)).getServer().await();
    }

    /**
     * Starts the host on the port; system properties "context" and "exclude" as for main.
     */
    public static Tomcat start(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(port);
        tomcat.setBaseDir("target/tomcat");
        // The empty path makes this the root context, so request paths begin directly with
        // /service/rest/.
        Context context = tomcat.addContext("", new File("target").getAbsolutePath());
        // the web application sees the classes this host was started with
        context.setParentClassLoader(ExampleHost.class.getClassLoader());
        // System properties are read when this runs, during tomcat.start(), so a caller must set
        // them before calling start.
        context.addServletContainerInitializer((classes, servletContext) -> {
            servletContext.setInitParameter("contextConfigLocation",
                    System.getProperty("context", "classpath:exampleContext.xml"));
            // This listener creates the root WebApplicationContext from contextConfigLocation;
            // RestDispatcher later gets it through getRequiredWebApplicationContext.
            servletContext.addListener(new ContextLoaderListener());
            servletContext.addListener(new RequestContextListener());
            FilterRegistration.Dynamic filter = servletContext.addFilter("logFilter", LogFilter.class);
            String exclude = System.getProperty("exclude");
            // Without the property no init parameter is set, so LogFilter sees null for "exclude".
            if (exclude != null) {
                filter.setInitParameter("exclude", exclude);
            }
            // Null dispatcher types means plain REQUEST dispatches only; false places this mapping
            // before any filter mappings declared in a descriptor.
            filter.addMappingForUrlPatterns(null, false, "/service/rest/*");
            servletContext.addServlet("rest", new RestDispatcher()).addMapping("/service/rest/*");
        }, null);
        tomcat.start();
        return tomcat;
    }

    /**
     * /{RestService name}/collection/{action}: calls the bean's @ActionMethod with (response,
     * request) and writes its result as JSON; anything else is 404.
     */
    static class RestDispatcher extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            // Null path info becomes "null", a single element, and gets 404.
            // "/account.Body/collection/read" splits into ["", "account.Body", "collection",
            // "read"], where the leading slash gives the empty first element. split drops trailing
            // empty strings, so "/x/collection/" has length 3.
            String[] path = String.valueOf(request.getPathInfo()).split("/");
            if (path.length != 4 || !"collection".equals(path[2])) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            for (Object bean : WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
                    .getBeansWithAnnotation(RestService.class).values()) {
                // The name and the method are looked up on the bean's own class rather than on a
                // Spring proxy class.
                Class<?> type = AopUtils.getTargetClass(bean);
                if (!type.getAnnotation(RestService.class).name().equals(path[1])) {
                    continue;
                }
                try {
                    // getMethod finds only public methods with exactly these two parameters, in
                    // this order.
                    Method action = type.getMethod(path[3], HttpServletResponse.class, HttpServletRequest.class);
                    if (action.isAnnotationPresent(ActionMethod.class)) {
                        // The bean from the context is invoked, so any aspect around it runs.
                        // Exceptions from the action come back wrapped and leave as
                        // ServletException below.
                        Object result = action.invoke(bean, response, request);
                        response.setContentType("application/json;charset=UTF-8");
                        response.getWriter().write(JSON.toJSONString(result));
                        return;
                    }
                } catch (NoSuchMethodException e) {
                    // A service with the right name but no such method ends the search; later
                    // beans are not tried.
                    break;
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            }
            // Reached when no bean has the name, the method is missing, or the method lacks
            // @ActionMethod.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
