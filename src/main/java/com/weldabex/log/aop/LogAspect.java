/*
 * Writes one log line before each intercepted call, holding the user id, client IP, time, URL,
 * HTTP method and query or form parameters. For POST and PUT it also adds a JSON form of one of
 * the call's arguments. before reads every request value from the injected request. It calls
 * getRequestGetParam for the parameters and getRequestPostParam or getRequestPutParam for the
 * argument. Output goes to the logger named by Constants.LOG_NAME.
 */
package com.weldabex.log.aop;

import com.alibaba.fastjson.JSONObject;
import com.weldabex.framework.util.SerializableJSONTransformer;
import com.weldabex.framework.util.StringUtils;
import com.weldabex.log.Constants;
import com.weldabex.log.utils.RequestUtils;
import com.weldabex.toolkit.util.DateStyle;
import com.weldabex.toolkit.util.DateUtil;

import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Aspect
public class LogAspect {

    /**
     * The logger name comes from userLog.properties, the same name LogAspectForXml and LogFilter
     * use, so all three write to one logger.
     */
    private Logger logger = LoggerFactory.getLogger(Constants.LOG_NAME);

    /**
     * before reads this field for every value it logs, so it must run while a servlet request is
     * being handled.
     */
    @Autowired(required = false)
    private HttpServletRequest request;

    @Autowired
    private HttpServletResponse response;

    /**
     * Matches every method of every type directly in that rest package, with any arguments; before
     * runs ahead of each match.
     */
    @Pointcut("execution(* com.jiakang.miai.account.service.rest.*.*(..))")
    private void pointcutMethod() {
    }


    @Before("pointcutMethod()")
    public void before(JoinPoint pjp) {
        // Fixed fields end in a comma, and the optional parts start with one, so the line has no
        // trailing separator, e.g.
        // userId=7,ip=...,requestTime=...,requestUrl=...,requestMethod=POST,requestPostParam={...}.
        StringBuffer requestMessage = new StringBuffer();
        // A missing parameter gives null, logged as "userId=null".
        String userId = request.getParameter("userId");
        requestMessage.append("userId=" + userId + ",");
        requestMessage.append("ip=" + RequestUtils.getIpAddress(request) + ",");
        requestMessage.append("requestTime=" + DateUtil.DateToString(new Date(), DateStyle.YYYY_MM_DD_HH_MM_SS) + ",");
        String requestUrl = "http://" + request.getServerName() + ":" + request.getServerPort() + request.getRequestURI();
        requestMessage.append("requestUrl=" + requestUrl + ",");
        String requestMethod = request.getMethod();
        requestMessage.append("requestMethod=" + requestMethod);
        String requestParam = getRequestGetParam();
        if (!StringUtils.isEmpty(requestParam)) {
            requestMessage.append(",requestParam=" + requestParam);
        }
        // GET, DELETE and any other method add nothing beyond the query parameters.
        if("GET".equals(requestMethod)){
            //nothing to do
        }else if ("POST".equals(requestMethod)){
            requestMessage.append(",requestPostParam=" + getRequestPostParam(pjp));
        }else if ("PUT".equals(requestMethod)){
            requestMessage.append(",requestPostParam=" + getRequestPutParam(pjp));
        }else if ("DELETE".equals(requestMethod)){
            //nothing to do
        }
        logger.info(requestMessage.toString());
    }

    /**
     * Joins each parameter as key:value with ", " and cuts at the last comma to drop the trailing
     * separator, e.g. a:1, b:2, becomes a:1, b:2. Only the first value of a multi-valued parameter
     * is used, and no parameters give "".
     */
    private String getRequestGetParam() {
        Enumeration<?> parameterNames = request.getParameterNames();
        String params = "";
        while (parameterNames.hasMoreElements()) {
            String key = (String) parameterNames.nextElement();
            String value = request.getParameter(key);
            params += key + ":" + value + ", ";
        }
        if(!StringUtils.isEmpty(params)){
            return params.substring(0, params.lastIndexOf(","));
        }else {
            return "";
        }
    }

    /**
     * Walks the arguments from last to first; the first one that converts to a JSONObject wins,
     * minus its javaClass key. A failed conversion or cast moves on to the previous argument. With
     * no convertible argument it returns null, which is logged as "null".
     */
    private String getRequestPostParam(JoinPoint pjp) {
        Object[] args = pjp.getArgs();
        if (args != null) {
            for (int i = args.length-1; i>=0 ; i--) {
                Object arg = args[i];
                try {
                    JSONObject obj = (JSONObject) SerializableJSONTransformer.transformPojo2Jso(arg);
                    if (obj.containsKey("javaClass")){
                        obj.remove("javaClass");
                    }
                    return obj.toString();
                } catch (Exception e) {
                    // not convertible, try the previous argument
                }
            }
            return null;
        }else {
            return null;
        }
    }

    /**
     * Works exactly as getRequestPostParam does: the last convertible argument, without javaClass,
     * or null.
     */
    private String getRequestPutParam(JoinPoint pjp) {
        Object[] args = pjp.getArgs();
        if (args != null) {
            for (int i = args.length-1; i>=0 ; i--) {
                Object arg = args[i];
                try {
                    JSONObject obj = (JSONObject) SerializableJSONTransformer.transformPojo2Jso(arg);
                    if (obj.containsKey("javaClass")){
                        obj.remove("javaClass");
                    }
                    return obj.toString();
                } catch (Exception e) {
                    // not convertible, try the previous argument
                }
            }
            return null;
        }else {
            return null;
        }
    }
}
