/*
 * Posts one stored JSON string as an application/json body and returns the HTTP status code. The
 * string is set by either addJSON overload (the JSONObject one stores its toString form) and
 * cleared by removeData; send() turns it into bytes and posts them through the private
 * send(byte[]). The response body is read and logged but not returned.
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
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class SendURLEncodedJsonData {
	
	private String mURL;
	
	/**
	 * Holds a single document; each addJSON call replaces the previous one rather than merging.
	 */
	private String json_string_;
	
	public SendURLEncodedJsonData(String url){
		mURL = url;
		json_string_ = null;
	}
	
	public void removeData(){json_string_ = null;}
	
	public void addJSON(String json){json_string_ = json;}
	
	public void addJSON(JSONObject json){json_string_ = json.toString();}
	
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
		    con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Content-Length", Integer.toString(postData.length));			
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.connect();
			OutputStream requestStream = con.getOutputStream();
			requestStream.write(postData);
			requestStream.close();
			// Read before the body so the code survives if getInputStream throws for an error
			// status.
			ret_code = con.getResponseCode();	
			byte[] buf = new byte[10240];
			is = con.getInputStream();
	    	while (true) {
	            int read = is.read(buf);
	            if( read == -1 ) break;
	            outputStream.write(buf, 0, read);
			Log.d("Sender", "JSON RETURN");
			Log.d("Sender", new String(outputStream.toByteArray()));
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
	    }
	    catch(IOException e){
			try {						
				// For an error status the code is read again and returned; the error body is not
				// read here.
				ret_code = con.getResponseCode();
			} catch (IOException ee) {
				ret_code = -1;
			}				
	    }				
		catch(Exception e){
			e.printStackTrace();
			Log.d("Sender","Excepiton on SendURLEncodedData.send()");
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
	 * If no JSON was set, getBytes on null throws; the exception is caught and null returned, so
	 * send returns -1 without opening a connection. Bytes use the default charset, UTF-8 on
	 * Android.
	 */
	private byte[] makePostData(int size){
		ByteArrayOutputStream frontData = null;
		if(size==0)
			frontData = new ByteArrayOutputStream();
		else
			frontData = new ByteArrayOutputStream(size);
		byte[] result = null;
		try{
			frontData.write(json_string_.getBytes());		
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
	 * size is used only as the initial capacity of the body buffer; 0 means default capacity.
	 */
	public int send( int size ){
		return send(makePostData(size));
	}
	
	public int send(){
		return send(makePostData(0));
	}

}
