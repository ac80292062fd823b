/*
 * Posts the accumulated key/value pairs as a URL-encoded form body over HTTP and returns the
 * response body. addText fills a map that makePostData serializes on each send. The private
 * send(byte[]) opens a fresh connection, writes the body, reads the whole reply into memory and
 * unzips it when the server reports gzip. Failures yield null, and the map persists across sends
 * until removeData replaces it.
 */
package com.caltavo.android.safetynavilite.datauploader;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class SendAndRecvURLEncodedData {
    private String mURL;
    /**
     * Adding an existing key overwrites its value, and as a HashMap it gives the pairs no fixed
     * order.
     */
    private HashMap<String,String> mTexts;

    public SendAndRecvURLEncodedData(String url) {
        mURL = url;
        mTexts = new HashMap<String,String>();
    }

    public void removeData() {
        mTexts = new HashMap<String,String>();
    }

    public void addText(String KeyName, String Text) {
        mTexts.put(KeyName, Text);
    }

    private byte[] send(byte[] post) {
        HttpURLConnection http = null;
        InputStream in = null;
        OutputStream out = null;
        ByteArrayOutputStream output = null;

        // A null body, which makePostData returns when encoding fails, ends the call before any
        // connection is made.
        if ( post == null ) return null;

        byte[] readBuffer = new byte[1024 * 10];

        try {
            URL netURL = new URL(mURL);
            http = (HttpURLConnection)netURL.openConnection();
            // Waits up to 5 s to connect and 15 s per read; a timeout throws an IOException
            // handled below.
            http.setConnectTimeout(5000);
            http.setReadTimeout(15000);
            http.setRequestProperty("Connection", "Keep-Alive");
            http.setRequestProperty("Cache-Control", "no-cache");
            http.setRequestProperty("Content-Length",
                    Integer.toString(post.length));
            http.setRequestMethod("POST");
            http.setDoOutput(true);

            http.connect();
            out = http.getOutputStream();
            out.write(post);
            out.close();
            // The status is only logged; it is getInputStream below that throws for error
            // responses.
            int status = http.getResponseCode();
            Log.d("Sender", "SendAndRecv ResponseCode (" + status + ")");
            output = new ByteArrayOutputStream();
            in = http.getInputStream();
            int readLen;
            // The full body is read into memory in 10 KB chunks before any decompression.
            while ( (readLen = in.read(readBuffer)) != -1 ) {
                output.write(readBuffer, 0, readLen);
            }
            // Only an exact "gzip" Content-Encoding triggers decompression; other encodings are
            // returned as received.
            if ("gzip".equals(http.getContentEncoding())) {
                Log.d("Sender", "gzip");
                GZIPInputStream gzipin = new GZIPInputStream(new ByteArrayInputStream(output.toByteArray()));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while(true) {
                    readLen = gzipin.read(readBuffer);
                    if( readLen == -1) break;
                    baos.write(readBuffer, 0, readLen);
                }
                return baos.toByteArray();
            } else {
                return output.toByteArray();
            }
        } catch(IOException e) {
            // HttpURLConnection throws IOException from getInputStream on error status codes, so
            // this branch drains the error stream instead, and the caller gets null.
            try {
                http.getResponseCode();
                in = http.getErrorStream();
                if ( in == null ) return null;
                readBuffer = new byte[1024 * 10];
                while( in.read(readBuffer) > 0 ) {
                }
                in.close();
                return null;
            } catch( IOException e2 ) {
                Log.d("Sender", "Exception on SendAndRecvURLEncodedData.send()", e2);
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.d("Sender", "Excepiton on SendURLEncodedData.send()");
        } finally {
            // Each close is guarded separately because in, http or output may still be null when
            // an earlier step failed.
            try {
                in.close();
            } catch(Exception ex) {
            }
            try {
                http.disconnect();
            } catch(Exception ex) {
            }
            try {
                output.close();
            } catch(Exception ex) {
            }
        }
        return null;
    }

    /**
     * byte_size is only the initial buffer capacity, and 0 uses the default. Keys and values are
     * URL-encoded here as UTF-8. Pairs come out in HashMap order with a trailing "&", e.g. {a=1}
     * becomes "a=1&".
     */
    private byte[] makePostData(int byte_size) {
        ByteArrayOutputStream output;
        if ( byte_size == 0 ) {
            output = new ByteArrayOutputStream();
        } else {
            output = new ByteArrayOutputStream(byte_size);
        }
        try {
            Set<Map.Entry<String, String>> entries
                    = mTexts.entrySet();
            Iterator<Map.Entry<String, String>> it = entries.iterator();

            while( it.hasNext() ) {
                Map.Entry<String, String> entry = it.next();
                String key = entry.getKey();
                String value = entry.getValue();
                // URLEncoder output is ASCII, so getBytes with the default charset keeps it
                // intact; a null key or value makes encode throw, which is caught below and makes
                // the method return null.
                output.write( (URLEncoder.encode(key, "UTF-8") + "=" +
                        URLEncoder.encode(value, "UTF-8") + "&").getBytes()
                );
            }
            output.flush();
            return output.toByteArray();
        } catch(Exception ex) {
            ex.printStackTrace();
            Log.d("Sender", "Excepiton on SendURLEncodedData.makePostData()");
        } finally {
            try {
                output.close();
            } catch(Exception ex) {
            }
        }
        return null; //バイナリかき出し失敗
    }

    /**
     * byte_size only pre-sizes the body buffer, so the bytes sent do not depend on it.
     */
    public byte[] send(int byte_size) {
        return send(makePostData(byte_size));
    }

    public byte[] send() {
        // An empty map gives an empty body, which is still sent with Content-Length 0 rather than
        // skipped.
        return send(makePostData(0));
    }
}
