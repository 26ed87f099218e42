package com.jiakang.miai.account.service.rest;

import com.alibaba.fastjson.JSON;
import com.weldabex.framework.rest.ActionMethod;
import com.weldabex.framework.rest.RestService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Stands for the application's REST services that LogAspect watches.
 */
@RestService(name = "account.Body")
public class BodyService {

    /** The number of body bytes that reached the action. */
    @ActionMethod(response = "json")
    public Object read(HttpServletResponse response, HttpServletRequest request) throws IOException {
        // Counts the bytes that are still unread when the action runs. A filter that consumed the
        // body would make this smaller than what was sent.
        return IOUtils.toByteArray(request.getInputStream()).length;
    }

    /** The body read through the reader, parsed as JSON; a body that isn't JSON throws. */
    @ActionMethod(response = "json")
    public Object parse(HttpServletResponse response, HttpServletRequest request) throws IOException {
        // getReader() decodes with the request's character encoding. A body such as "{" makes
        // JSON.parse throw.
        return JSON.parse(IOUtils.toString(request.getReader()));
    }
}
