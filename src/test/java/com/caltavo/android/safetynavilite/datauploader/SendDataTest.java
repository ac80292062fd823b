/*
 * Covers the upload records and the senders. SendData formats log lines, and the multipart, form
 * and JSON senders build a POST body in makePostData and send it with send(). The results are
 * checked against the stub server and against a bare local HTTP server. The multipart and
 * send-and-receive senders return the response bytes or null, and the form and JSON senders return
 * the HTTP status.
 */
package com.caltavo.android.safetynavilite.datauploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltavo.android.safetynavilite.SafetyNaviHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import webapistub.WebApiStubServer;

/** The upload records' text forms, the bodies the senders build and what send() returns. */
@RunWith(RobolectricTestRunner.class)
public class SendDataTest {

    private WebApiStubServer server;

    @Before
    public void setUp() throws Exception {
        server = SafetyNaviHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String body(Object sender) {
        // makePostData is private, so it is called by reflection with argument 0; the bytes are
        // decoded with the platform charset.
        byte[] b = ReflectionHelpers.callInstanceMethod(sender, "makePostData", ClassParameter.from(int.class, 0));
        return new String(b);
    }

    @Test
    public void recordFormatsNameTheTypeAndEndInCrLf() {
        SendData ble = new SendData(1000L, "T1", "Car", 35.5, 137.25, SendData.TYPE_BLE_BEACON, "x,y");
        // A record holds name, time, type tag, id, lat, lon and data, and ends with CR LF; the
        // without-data form moves the time after the tag and drops Data.
        assertEquals("Car 1000 BLE ID:T1 Lat:35.5 Lon:137.25 Data:x,y\r\n", ble.toString());
        assertEquals("Car BLE ID:T1 TIME:1000  Lat:35.5 Lon:137.25\r\n", ble.toStringWithoutData());
        assertEquals("Bus 7 MOV ID:T2 Lat:1.0 Lon:2.0 Data:m\r\n",
                new SendData(7L, "T2", "Bus", 1.0, 2.0, SendData.TYPE_MOVIE_INTERVAL_REC, "m").toString());
        // An unknown type such as 99 leaves the tag out.
        assertEquals("Bus 7 ID:T2 Lat:1.0 Lon:2.0 Data:m\r\n", new SendData(7L, "T2", "Bus", 1.0, 2.0, 99, "m").toString());
        // The short constructor leaves id and name null and both coordinates 0.0.
        assertEquals("null 5 ACC ID:null Lat:0.0 Lon:0.0 Data:c\r\n", new SendData(5L, SendData.TYPE_SENSOR_ACC, "c").toString());
    }

    @Test
    public void multipartBodyHasTextPartsThenNumberedCsvFilesAndClosingBoundary() {
        SendMultiPartData data = new SendMultiPartData("http://203.0.113.227/telema/webapi/restrequest");
        data.addText("old", "dropped");
        // removeData drops the earlier text part, so only parts added after it appear in the body.
        data.removeData();
        // A fixed boundary makes the body predictable: each part opens with the dashes plus "b0",
        // and the body closes with that line plus "--".
        data.setBOUNDARY("b0");
        data.addText("method", "putTripLog");
        // CSV files come after all text parts and are numbered from upload_file1 in the order they
        // are added.
        data.addCSVFile("T1Car1.csv", "TLM_DataGetTime\r\n1,2");
        String b = "-----------------------------b0";
        assertEquals(b + "\r\nContent-Disposition: form-data;name=\"method\"\r\n\r\nputTripLog\r\n"
                + b + "\r\nContent-Disposition: form-data;name=\"upload_file1\";filename=\"T1Car1.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\nTLM_DataGetTime\r\n1,2\r\n" + b + "--\r\n", body(data));

        data.addText("id", "T1");
        data.addText("lat", "35.1");
        data.addText("lon", "137.1");
        // The stub accepts a point with id, lat and lon and answers with returnCode 0 in the
        // returned body.
        assertTrue(new String(data.send()).contains("\"returnCode\":0"));
        // An unknown path gives null instead of a body.
        assertNull(new SendMultiPartData("http://203.0.113.57/webapi/nosuch").send());
    }

    @Test
    public void formAndJsonSendersReturnTheHttpStatusOrMinusOne() throws Exception {
        SendURLEncodedData form = new SendURLEncodedData("http://203.0.113.57/webapi/putpoint");
        form.addText("id", "T1");
        // Each field is written as name=value followed by &, including the last one.
        assertEquals("id=T1&", body(form));
        form.addText("lat", "35.1");
        form.addText("lon", "137.1");
        assertEquals(200, form.send());
        // The form sender returns whatever status it gets, here 404.
        assertEquals(404, new SendURLEncodedData("http://203.0.113.57/webapi/nosuch").send());
        // a terminal id with an ampersand and a space reaches the server whole
        form.addText("id", "T 1&2");
        assertEquals(200, form.send());
        assertEquals("T 1&2", server.getPosition("T 1&2").get("oid"));
        SendAndRecvURLEncodedData recv = new SendAndRecvURLEncodedData("http://203.0.113.57/webapi/metadata");
        recv.addText("id", "T 1&2");
        assertEquals("T 1&2", new JSONObject(new String(recv.send())).getString("id"));

        SendURLEncodedJsonData json = new SendURLEncodedJsonData("http://203.0.113.57/webapi/putmetadatainfo");
        // No JSON has been added, so there is nothing to send and send() returns -1.
        assertEquals(-1, json.send());
        json.addJSON(new JSONObject("{\"id\":\"T1\",\"metatags\":[{\"name\":\"__walkingBus\"}]}"));
        assertEquals(200, json.send());
        assertEquals(Arrays.asList("__walkingBus"), server.getMetatags("T1"));
    }

    @Test
    public void errorStatusGivesNullOrItsCodeWithOrWithoutABody() throws Exception {
        assertNull(new SendAndRecvURLEncodedData("http://203.0.113.57/webapi/nosuch").send());
        // Port 0 takes a free local port; the handler reads the body and answers 500 with no body
        // (length −1).
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        bare.start();
        try {
            String url = "http://127.0.0.1:" + bare.getAddress().getPort() + "/";
            // An error status gives null from both body-returning senders but the status code
            // itself from the form sender.
            assertNull(new SendAndRecvURLEncodedData(url).send());
            assertEquals(500, new SendURLEncodedData(url).send());
            assertNull(new SendMultiPartData(url).send());
        } finally {
            bare.stop(0);
        }
    }
}
