/*
 * Keeps the request body in memory after the first call to getInputStream or getReader, and serves
 * it from a ByteArrayInputStream through one shared ResettableServletInputStream. resetInputStream
 * points that stream at a fresh reader over the same bytes. This lets the body be read once for
 * logging and again downstream.
 */
package com.weldabex.log.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;

public class LogHttpServletRequestWrapper extends HttpServletRequestWrapper {
    /**
     * Null until the body is first read; after that the wrapped request's own stream has been
     * consumed.
     */
    private byte[] bodyData;
    private HttpServletRequest request;
    private ResettableServletInputStream resettableServletInputStream;

    public LogHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
        this.request = request;
        // This one stream object is handed out on every call, and only its inner stream is
        // swapped, so a reset also reaches streams already given out.
        resettableServletInputStream = new ResettableServletInputStream();
    }

    /**
     * Does nothing before the body has been read, e.g. for uploads that dumpRequest never reads.
     */
    public void resetInputStream(){
        if (null != bodyData){
            resettableServletInputStream.is = new ByteArrayInputStream(bodyData);
        }
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (bodyData == null) {
            resolveBodyData();
        }
         // Repeated calls return the same stream, continuing from wherever the last reader
         // stopped.
         return resettableServletInputStream;
    }

    @Override
    public String getHeader(String name) {
        return super.getHeader(name);
    }

    @Override
    public BufferedReader getReader() throws IOException {
        if (bodyData == null) {
            resolveBodyData();
        }
        // decoded with the request's character encoding, else the platform's
        return new BufferedReader(new InputStreamReader(resettableServletInputStream, Charsets.toCharset(getCharacterEncoding())));
    }

    private void resolveBodyData() throws IOException {
        // The body is kept as the bytes the client sent.
        bodyData = IOUtils.toByteArray(request.getInputStream());
        resettableServletInputStream.is = new ByteArrayInputStream(bodyData);
    }

    /**
     * Supplies only single-byte read(), delegated to the current buffer; the other stream methods
     * are inherited.
     */
    private class ResettableServletInputStream extends ServletInputStream{

        private InputStream is;

        @Override
        public int read() throws IOException {
            return is.read();
        }
    }
}
