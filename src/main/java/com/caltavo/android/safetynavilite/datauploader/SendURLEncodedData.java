/*
 * Sends stored text pairs as a key=value&... POST body and returns the HTTP status code instead of
 * the response body. Callers add pairs with addText and call send(), which encodes them in
 * makePostData and posts the bytes through the private send(byte[]); removeData clears the pairs.
 * The response body is read in full and, when it is not gzip-encoded, logged as text.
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
import java.util.zip.GZIPInputStream;

public class SendURLEncodedData {
	
	private String mURL;
	
	/**
	 * Field name to value; a repeated key replaces the earlier value.
	 */
	private HashMap<String, String> mTexts;
	
	public SendURLEncodedData(String url){
		mURL = url;
		mTexts = new HashMap<String, String>();
	}
	
	public void removeData(){
		mTexts = new HashMap<String, String>();
	}
	
	public void addText(String key, String value){
		mTexts.put(key, value);
	}
	
	/**
	 * Returns the status code, or -1 for a null body, when no status could be read, or on any
	 * non-IO exception.
	 */
	private int send(byte[] postData){
		if(postData==null) return -1;
		
		HttpURLConnection con = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		InputStream is = null;
		int ret_code = -1;
		try{
			URL url = new URL(mURL);
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(15000);		
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Length", Integer.toString(postData.length));			
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.connect();
			OutputStream requestStream = con.getOutputStream();
			requestStream.write(postData);
			requestStream.close();
			// Read before the body so the code is kept even if getInputStream then throws for an
			// error status.
			ret_code = con.getResponseCode();	
			byte[] buf = new byte[10240];
			is = con.getInputStream();
	    	while (true) {
	            int read = is.read(buf);
	            if( read == -1 ) break;
	            outputStream.write(buf, 0, read);
	        }
	    	byte[] ret = outputStream.toByteArray();
	        if ("gzip".equals(con.getContentEncoding())) {
	        	Log.d("Sender","gzip");
	        	ByteArrayInputStream bais = new ByteArrayInputStream(ret);
	        	GZIPInputStream gzipis = new GZIPInputStream(bais);	
	        	ByteArrayOutputStream dezipped = new ByteArrayOutputStream();
	        	while (true) {
	        		int read = gzipis.read(buf);
	        		if( read == -1 ) break;
	        		dezipped.write(buf, 0, read);
	        	}
	        } 
	        else 
	        {
	        	// Uncompressed responses are logged as text decoded with the default charset.
	        	Log.d("SN", new String(outputStream.toByteArray()));
	        }
	    }
	    catch(IOException e){
			try {						
				// An error status makes getInputStream throw; the code is read again and any error
				// body is collected and logged.
				ret_code = con.getResponseCode();
				InputStream es = con.getErrorStream();
				if( es == null ) return ret_code; // an error status without a body
				byte[] buf = new byte[10240];
				ByteArrayOutputStream rd = new ByteArrayOutputStream();
				while( true ){
					int r_size = es.read(buf);
					if(r_size == -1) break;
					else{
						rd.write(buf, 0, r_size);			
					}
				}
				es.close();				
				Log.d("SN2", rd.toString());
			} catch (IOException ee) {
				// If even the status cannot be read, -1 is returned.
				ret_code = -1;
			}				
	    }				
		catch(Exception e){
			e.printStackTrace();
			Log.d("SN","Excepiton on SendURLEncodedData.send()");
			ret_code = -1;
		}
		finally {
			try{is.close();}catch(Exception e){}
			try{con.disconnect();}catch(Exception e){}
		    try{outputStream.close();}catch(Exception e){}
		}		
		return ret_code;
	}
	
	/**
	 * size presizes the buffer, with 0 meaning default capacity. A null key or value makes
	 * URLEncoder throw; the exception is caught here and null is returned, so send returns -1
	 * without connecting.
	 */
	private byte[] makePostData(int size){
		ByteArrayOutputStream frontData = null;
		if(size==0)
			frontData = new ByteArrayOutputStream();
		else
			frontData = new ByteArrayOutputStream(size);
		byte[] result = null;
		try{
			Iterator<Map.Entry<String, String>> it = mTexts.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, String> pairs = it.next();
				String key = pairs.getKey();
				String value = pairs.getValue();		
				// For {a=1, b=2} this writes "a=1&b=2&" in hash order with a trailing '&'. Keys
				// and values are URL-encoded as UTF-8.
				frontData.write((URLEncoder.encode(key, "UTF-8")+"="+URLEncoder.encode(value, "UTF-8")+"&").getBytes());
			}			
			frontData.flush();
			result = frontData.toByteArray();
		}
		catch(Exception e){
			e.printStackTrace();
			Log.d("Sender","Excepiton on SendURLEncodedData.makePostData()");
		}
		finally{
		    try{frontData.close();}catch(Exception e){}
		}
		return result;		
	}
	
	/**
	 * size is used only as the initial capacity of the body buffer.
	 */
	public int send( int size ){
		return send(makePostData(size));
	}
	
	public int send(){
		return send(makePostData(0));
	}

}
