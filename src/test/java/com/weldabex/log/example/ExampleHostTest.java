/*
 * Tests ExampleHost end to end over real HTTP. One host is started per class on a free port with
 * aspectContext.xml and the exclude pattern /skip/.*. Each test calls send, which returns the
 * reply followed by only the log lines that request appended to Constants.LOG_FILE_PATH, with
 * their timestamps masked. syncWithPortal also starts PortalServer on the port of
 * Constants.PORTAL_SERVICE_URL and captures what it prints. All tests share one host and one log
 * file, so lines are counted per request instead of assuming a fresh file.
 */
package com.weldabex.log.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.weldabex.log.Constants;
import com.weldabex.portal.PortalServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs over HTTP through ExampleHost, with both aspects bound and /skip/ paths excluded.
 */
public class ExampleHostTest {
    private static final String SYNC = "weldabexLog.LogService/collection/syncLogToPortal";
    private static final File LOG = new File(Constants.LOG_FILE_PATH);
    private static Tomcat host;
    private static String base;

    @BeforeClass
    public static void startHost() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; closing the socket releases it so Tomcat can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // These must be set before ExampleHost.start, whose initializer reads them while Tomcat
        // starts.
        System.setProperty("context", "classpath:aspectContext.xml");
        System.setProperty("exclude", "/skip/.*");
        host = ExampleHost.start(port);
        // The trailing slash matters because send resolves paths against base: "x" becomes
        // /service/rest/x, while a path starting with "/" replaces the whole path.
        base = "http://127.0.0.1:" + port + "/service/rest/";
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.stop();
        host.destroy();
    }

    /**
     * Sends a request; gives the reply's body (or its status when not 200), then the lines it added
     * to the user log, their time checked and written as T.
     */
    private static List<String> send(String method, String path, String contentType, String body) throws IOException {
        // Counting the existing lines first lets subList return only the lines this request added;
        // a missing file counts as zero.
        int before = LOG.exists() ? FileUtils.readLines(LOG, UTF_8).size() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(base), path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // The body is encoded with the charset named in Content-Type.
            // "application/json;charset=GBK".split("charset=")[1] gives "GBK"; with no charset,
            // UTF-8 is used.
            connection.getOutputStream().write(
                    body.getBytes(contentType.contains("charset=") ? contentType.split("charset=")[1] : "UTF-8"));
        }
        List<String> result = new ArrayList<>();
        // getInputStream throws for error statuses, so for anything but 200 the status number is
        // recorded instead of a body.
        result.add(connection.getResponseCode() == 200
                ? IOUtils.toString(connection.getInputStream(), UTF_8) : String.valueOf(connection.getResponseCode()));
        List<String> lines = FileUtils.readLines(LOG, UTF_8);
        for (String line : lines.subList(before, lines.size())) {
            // Only the first "yyyy-MM-dd HH:mm:ss" after requestTime= becomes T, so lines compare
            // without depending on the clock.
            result.add(line.replaceFirst("requestTime=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "requestTime=T"));
        }
        return result;
    }

    /** Syncs with the portal stand-in up; gives the reply, then all that was printed meanwhile. */
    private static String syncWithPortal() throws IOException {
        // The port comes from the configured portal URL, so PortalServer listens where the sync
        // action posts.
        HttpServer portal = PortalServer.start(new URL(Constants.PORTAL_SERVICE_URL).getPort());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured as UTF-8 and decoded as UTF-8 below. The finally block restores
        // stdout and stops the portal even if send throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            return send("GET", SYNC, null, null).get(0) + printed.toString("UTF-8");
        } finally {
            System.setOut(out);
            portal.stop(0);
        }
    }

    @Test
    public void requestLog() throws IOException {
        // The reply is 404 because no member.CardInfo service exists, yet the filter line is still
        // expected. dataPrivilegeUserId shows up as userId, and the other parameters as key:value
        // pairs joined by '&'.
        assertEquals(Arrays.asList("404", "userId=u7|ip=127.0.0.1|requestTime=T|requestUrl=/service/rest/member.CardInfo"
                        + "/collection/query|requestMethod=GET|requestParam=page:1&limit:25"),
                send("GET", "member.CardInfo/collection/query?dataPrivilegeUserId=u7&page=1&limit=25", null, null));
    }

    @Test
    public void requestLogExcludesPathsAndKeepsBodies() throws IOException {
        // skip/x matches the exclude pattern, so only the 404 comes back and no line is added.
        assertEquals(Arrays.asList("404"), send("GET", "skip/x", null, null));
        // a request with no path info is logged too
        assertEquals(Arrays.asList("404", "userId=null|ip=127.0.0.1|requestTime=T|requestUrl=/service/rest|requestMethod=GET"),
                send("GET", "/service/rest", null, null));
        String line = "userId=null|ip=127.0.0.1|requestTime=T|requestUrl=/service/rest/account.Body/collection/read|requestMethod=POST";
        // a JSON body is logged and still reaches the action whole, byte for byte
        List<String> json = send("POST", "account.Body/collection/read", "application/json", "{\"a\":\"中\"}");
        // 11 is the UTF-8 size of {"a":"中"}: 8 ASCII bytes plus 3 for 中.
        assertEquals(Arrays.asList("11", line + "|requestParam={\"a\":\"中\"}"), json.subList(0, 2));
        // the action's reader decodes the body with the request's charset
        assertEquals("{\"a\":\"中\"}",
                send("POST", "account.Body/collection/parse", "application/json;charset=GBK", "{\"a\":\"中\"}").get(0));
        // an action that fails runs once and its failure reaches the client
        List<String> failed = send("POST", "account.Body/collection/parse", "application/json", "{");
        assertEquals("500", failed.get(0));
        // Three entries means the 500 status plus two appended log lines.
        assertEquals(3, failed.size());
        // an upload is logged without its body and reaches the action unread
        String upload = "--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n\r\nhello\r\n--b--\r\n";
        List<String> multipart = send("POST", "account.Body/collection/read", "multipart/form-data; boundary=b", upload);
        // The upload is all ASCII, so its length equals its byte count; the expected line has no
        // requestParam.
        assertEquals(Arrays.asList(String.valueOf(upload.length()), line), multipart.subList(0, 2));
    }

    @Test
    public void logAspectForXml() throws IOException {
        // This aspect's line separates fields with ',' instead of '|' and comes third, after the
        // reply and the filter's line.
        String url = "requestUrl=/service/rest/" + SYNC + ",";
        assertEquals("userId=u1,ip=127.0.0.1,requestTime=T," + url + "requestMethod=GET,requestParam=userId:u1&a:1",
                send("GET", SYNC + "?userId=u1&a=1", null, null).get(2));
        assertEquals("userId=null,ip=127.0.0.1,requestTime=T," + url + "requestMethod=POST,requestParam=null",
                send("POST", SYNC, "application/json", "").get(2));
    }

    @Test
    public void logAspect() throws IOException {
        // This format logs the full URL with host and port, joins query parameters with ", " and
        // adds requestPostParam.
        assertEquals("userId=u2,ip=127.0.0.1,requestTime=T,requestUrl=" + base + "account.Body/collection/read,"
                        + "requestMethod=POST,requestParam=userId:u2, x:1,requestPostParam=null",
                send("POST", "account.Body/collection/read?userId=u2&x=1", "application/json", "{}").get(2));
    }

    @Test
    public void syncLogToPortal() throws IOException {
        // Ensures the log holds at least one member.CardInfo line to sync.
        send("GET", "member.CardInfo/collection/query?page=1&limit=25", null, null);
        String printed = syncWithPortal();
        assertTrue(printed, printed.startsWith("{\"message\":\"同步成功\",\"status\":1}"));
        // The portal's item count is compared with the log's line count read after the sync.
        assertTrue(printed, printed.contains("\"items\":" + FileUtils.readLines(LOG, UTF_8).size()));
        assertTrue(printed, printed.contains("\"appName\":\"" + Constants.LOG_APP_NAME + "\""));
        // one item a line, keys as logged, ':' in requestParam turned into '='
        assertTrue(printed, printed.matches("(?s).*portal received \\{\"requestTime\":\"[-: 0-9]+\",\"requestUrl\":\"/service/rest/"
                + "member.CardInfo/collection/query\",\"ip\":\"127.0.0.1\",\"requestMethod\":\"GET\","
                + "\"requestParam\":\"page=1&limit=25\",\"userId\":\"null\"}.*"));
    }

    @Test
    public void syncLogToPortalBranches() throws IOException {
        // portal down
        String reply = send("GET", SYNC, null, null).get(0);
        // With no portal running, the reply carries status 9 and a failure message followed by the
        // error text.
        assertTrue(reply, reply.matches("\\{\"message\":\"同步失败：.+\",\"status\":9}"));
        // yesterday's rolled file goes instead of the live one
        File yesterday = new File(Constants.LOG_FILE_PATH + "." + LocalDate.now().minusDays(1));
        FileUtils.writeStringToFile(yesterday, "userId=y1|requestParam=a:1&b:2\nuserId=y2\n", UTF_8);
        try {
            String printed = syncWithPortal();
            // Two items match the two lines written here, which shows the rolled file was sent
            // instead of the live log.
            assertTrue(printed, printed.contains("\"items\":2"));
            assertTrue(printed, printed.contains("portal received {\"requestParam\":\"a=1&b=2\",\"userId\":\"y1\"}"));
        } finally {
            // The file is deleted in finally so later syncs read the live log again.
            yesterday.delete();
        }
    }
}
