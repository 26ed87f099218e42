/*
 * Loads userLog.properties through the thread context class loader once, while the class
 * initializes, and publishes four of its entries as constants. A read failure is rethrown as a
 * RuntimeException, so the class then fails to initialize.
 */
package com.weldabex.log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Constants {
    private static Properties props;
    public static final String LOG_NAME;
    public static final String LOG_FILE_PATH;
    public static final String PORTAL_SERVICE_URL;
    public static final String LOG_APP_NAME;


    private Constants() {
    }

    static {
        props = new Properties();

        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("userLog.properties")) {
            props.load(in);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("找不到userLog.properties文件", e);
        } catch (IOException e) {
            throw new RuntimeException("读取userLog.properties文件出错", e);
        }

        // getProperty returns null for an absent key, so each constant is null when its entry is
        // missing from the file.
        LOG_NAME = props.getProperty("userlog.log.name");
        LOG_FILE_PATH = props.getProperty("userlog.log.path");
        PORTAL_SERVICE_URL = props.getProperty("userlog.portal.service.url");
        LOG_APP_NAME = props.getProperty("userlog.app.name");
    }
}
