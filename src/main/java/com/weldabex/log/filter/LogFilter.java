/*
 * Servlet filter that logs one line per request and then passes the request on, unless its path
 * info fully matches the "exclude" init-parameter regex. doFilter wraps the request in
 * LogHttpServletRequestWrapper so dumpRequest can read the body. It then rewinds the wrapper so
 * later filters and the servlet can read the body again, while uploads continue as the original
 * request. dumpRequest writes the user id, IP, time, trimmed URI, method, query parameters and a
 * JSON-normalized body, separated by "|".
 */
package com.weldabex.log.filter;

import com.alibaba.fastjson.JSONObject;
import com.weldabex.log.Constants;
import com.weldabex.log.utils.RequestUtils;
import com.weldabex.toolkit.util.DateStyle;
import com.weldabex.toolkit.util.DateUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFilter implements Filter {

    private Logger logger = LoggerFactory.getLogger(Constants.LOG_NAME);
    /**
     * Name of the init parameter that holds the exclusion regex.
     */
    private final String FILTER_REG_EXCLUDE = "exclude";
    /**
     * Null or blank means no request is excluded.
     */
    private String excludeReg;


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        excludeReg = filterConfig.getInitParameter(FILTER_REG_EXCLUDE);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse res = (HttpServletResponse)response;
        if (StringUtils.isNotBlank(excludeReg)) {
            // Compiled on each request; matches() needs the whole path info to match, e.g.
            // /static/.* skips /static/a.js but not /x/static/a.js.
            Pattern pattern = Pattern.compile(excludeReg);
            String pathInfo = req.getPathInfo();
            // a request with no path info is not excluded
            if (pathInfo != null && pattern.matcher(pathInfo).matches()) {
                chain.doFilter(req, res);
                return;
            }
        }
        // Marks the point after which an exception comes from the chain rather than from logging.
        boolean chained = false;
        try {
            //记录log
            LogHttpServletRequestWrapper requestWrapper = new LogHttpServletRequestWrapper(req);
            // Reading the body here buffers it in the wrapper. The reset below rewinds it to the
            // first byte. Without the reset, downstream code would find the stream already at its
            // end.
            dumpRequest(requestWrapper);
            requestWrapper.resetInputStream();
            chained = true;
            // dumpRequest leaves an upload's body unread, so the original request still has its
            // untouched stream.
            if (RequestUtils.isUploadFile(requestWrapper)) {
                //文件上传请求使用原始请求
                chain.doFilter(req, res);
            }else {
                chain.doFilter(requestWrapper, res);
            }
        }catch (Exception e){
            // A failure in the chain goes on to the caller; one while logging still lets the
            // request through unchanged.
            if (chained) {
                throw e;
            }
            e.printStackTrace();
            //如果不能处理，就原样处理
            chain.doFilter(req, res);
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * Reads the body for POST and PUT, so a caller that passes the request on afterwards must hand
     * in a wrapper and rewind it, as doFilter does.
     */
    public void dumpRequest(HttpServletRequest request) throws IOException {
        StringBuffer requestMessage = new StringBuffer();
        // The user id comes from dataPrivilegeUserId, which getRequestGetParam leaves out so it is
        // not logged twice.
        String userId = request.getParameter("dataPrivilegeUserId");
        requestMessage.append("userId=" + userId + "|");
        requestMessage.append("ip=" + RequestUtils.getIpAddress(request) + "|");
        requestMessage.append("requestTime=" + DateUtil.DateToString(new Date(), DateStyle.YYYY_MM_DD_HH_MM_SS) + "|");
        // Keeps the path from "/service/rest" on, or the whole URI when it lacks that segment.
        String requestUrl = request.getRequestURI().replaceFirst("^.*?(?=/service/rest)", "");
        requestMessage.append("requestUrl=" + requestUrl + "|");
        String requestMethod = request.getMethod();
        requestMessage.append("requestMethod=" + requestMethod);
        String requestParam = getRequestGetParam(request);
        if (!StringUtils.isEmpty(requestParam)) {
            requestMessage.append("|requestParam=" + requestParam);
        }
        // Only non-upload POST and PUT bodies are logged, and only when getRequestBody returns
        // non-blank text. Null from a failed parse is blank, so such a body is skipped.
        if ("GET".equals(requestMethod)) {
            //nothing to do
        } else if (("POST".equals(requestMethod) || "PUT".equals(requestMethod)) && !RequestUtils.isUploadFile(request)) {
            // an upload's body is left unread for the original request
            String requestBody = getRequestBody(request);
            if (StringUtils.isNotBlank(requestBody)){
                requestMessage.append("|requestParam=" + requestBody);
            }
        } else if ("PUT".equals(requestMethod)) {
            //nothing to do
        } else if ("DELETE".equals(requestMethod)) {
            //nothing to do
        }
        logger.info(requestMessage.toString());
    }

    /**
     * Joins parameters as key:value with "&" and trims the last "&", skipping dataPrivilegeUserId.
     * E.g. dataPrivilegeUserId=7, a=1, b=2 give a:1&b:2, in the order the parameters are
     * enumerated.
     */
    private String getRequestGetParam(HttpServletRequest request) {
        Enumeration<?> parameterNames = request.getParameterNames();
        String params = "";
        while (parameterNames.hasMoreElements()) {
            String key = (String) parameterNames.nextElement();
            String value = request.getParameter(key);
            if (!"dataPrivilegeUserId".equals(key)) {
                params += key + ":" + value + "&";
            }
        }
        if (!StringUtils.isEmpty(params)) {
            return params.substring(0, params.lastIndexOf("&"));
        } else {
            return "";
        }
    }

    /**
     * Decodes the whole body as UTF-8 and re-serializes it through fastjson, so {"a": 1} is logged
     * as {"a":1}. A blank body gives "". It returns null when reading or parsing throws, or for
     * any method other than POST or PUT.
     */
    private String getRequestBody(HttpServletRequest request) throws IOException {
        String method = request.getMethod();
        if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {
            try {
                String result = IOUtils.toString(request.getInputStream(), "UTF-8");
                return StringUtils.isBlank(result)  ? "" : JSONObject.parse(result).toString();
            }catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

}
