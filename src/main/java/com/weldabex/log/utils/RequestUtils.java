package com.weldabex.log.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Request helpers shared by the filter and the aspects.
 */
public final class RequestUtils {

    private RequestUtils() {
    }

    /**
     * The client's address: the first X-Forwarded-For entry where a proxy set one, else the remote
     * address.
     */
    public static String getIpAddress(HttpServletRequest request) {
        String forwardedFor = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwardedFor)) {
            return forwardedFor.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * True for a multipart (file upload) request.
     */
    public static boolean isUploadFile(HttpServletRequest request) {
        String contentType = request.getContentType();
        // A missing content type is false. The check ignores case, so "Multipart/form-data"
        // counts.
        return contentType != null && contentType.toLowerCase().startsWith("multipart/");
    }
}
