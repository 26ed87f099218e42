/*
 * Builds the same pre-call request log line as LogAspect, but carries no pointcut or advice
 * annotations. before is a plain method taking a JoinPoint, so it runs only where configuration
 * registers it as before advice. Unlike LogAspect, it logs the URI trimmed to its /service/rest
 * part and joins parameters with "&". It logs the POST or PUT argument under requestParam.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class LogAspectForXml {

    /**
     * Shares the logger named by Constants.LOG_NAME with LogAspect and LogFilter.
     */
    private Logger logger = LoggerFactory.getLogger(Constants.LOG_NAME);

    /**
     * Every value before logs is read from this request, so advice must fire during request
     * handling.
     */
    @Autowired(required = false)
    private HttpServletRequest request;

    @Autowired
    private HttpServletResponse response;


    public void before(JoinPoint pjp) {
        // Fixed fields end in a comma and optional parts begin with one, so there is never a
        // trailing separator.
        StringBuffer requestMessage = new StringBuffer();
        // A missing userId parameter is logged as "userId=null".
        String userId = request.getParameter("userId");
        requestMessage.append("userId=" + userId + ",");
        requestMessage.append("ip=" + RequestUtils.getIpAddress(request) + ",");
        requestMessage.append("requestTime=" + DateUtil.DateToString(new Date(), DateStyle.YYYY_MM_DD_HH_MM_SS) + ",");
        // Keeps the URI from "/service/rest" on, or the whole URI when it lacks that segment.
        String requestUrl = request.getRequestURI().replaceFirst("^.*?(?=/service/rest)", "");
        requestMessage.append("requestUrl=" + requestUrl + ",");
        String requestMethod = request.getMethod();
        // The method name also decides, further on, whether an argument is serialized.
        requestMessage.append("requestMethod=" + requestMethod);
        String requestParam = getRequestGetParam();
        if (!StringUtils.isEmpty(requestParam)) {
            requestMessage.append(",requestParam=" + requestParam);
        }
        // GET, DELETE and any other method log only the query parameters.
        if("GET".equals(requestMethod)){
            //nothing to do
        }else if ("POST".equals(requestMethod)){
            // Uses the requestParam key again, so a POST with query parameters logs two
            // requestParam entries.
            requestMessage.append(",requestParam=" + getRequestPostParam(pjp));
        }else if ("PUT".equals(requestMethod)){
            requestMessage.append(",requestParam=" + getRequestPutParam(pjp));
        }else if ("DELETE".equals(requestMethod)){
            //nothing to do
        }
        logger.info(requestMessage.toString());
    }

    /**
     * Joins each parameter as key:value followed by "&" and cuts at the last "&", e.g. a:1&b:2&
     * becomes a:1&b:2. No parameters give "", and a multi-valued parameter contributes only its
     * first value.
     */
    private String getRequestGetParam() {
        Enumeration<?> parameterNames = request.getParameterNames();
        String params = "";
        while (parameterNames.hasMoreElements()) {
            String key = (String) parameterNames.nextElement();
            String value = request.getParameter(key);
            params += key + ":" + value + "&";
        }
        if(!StringUtils.isEmpty(params)){
            return params.substring(0, params.lastIndexOf("&"));
        }else {
            return "";
        }
    }

    /**
     * Tries the arguments from last to first and returns the first that converts to a JSONObject,
     * with its javaClass key removed. A failed conversion or cast falls through to the previous
     * argument. It returns null when none convert, and that is logged as "null".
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
     * Same search as getRequestPostParam: the last convertible argument wins, otherwise null.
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
                    //nothing to do
                }
            }
            return null;
        }else {
            return null;
        }
    }
}
