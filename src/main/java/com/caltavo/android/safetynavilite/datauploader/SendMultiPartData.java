/*
 * Builds a multipart/form-data request body from four in-memory maps (plain text fields, JPEG
 * images, MP4 movies and CSV texts) and POSTs it to one URL with HttpURLConnection. Callers fill
 * the maps with the add methods and then call send(), which runs makePostData and hands the
 * finished bytes to the private send(byte[]). removeData empties all four maps so the object can
 * be reused for the next upload. The response body is read in full, gunzipped when the server
 * marks it gzip-encoded, and returned; the result is null when the body could not be built or the
 * request failed.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class SendMultiPartData {
	
	private String mURL;
	/**
	 * Written both into the Content-Type header and between the parts, so both places always use
	 * the same value; setBOUNDARY keeps the run of dashes and replaces only the suffix.
	 */
	private String BOUNDARY = "---------------------------9223d5ca69cc69903961a3c3126146c2";
	
	/**
	 * Keyed by form field name; each entry becomes one plain part, and a repeated key replaces the
	 * earlier value.
	 */
	private HashMap<String, String> mTexts;
	/**
	 * Keyed by file name: the key goes into filename=, while the form field name is generated as
	 * upload_fileN when the body is built.
	 */
	private HashMap<String, byte[]> mImages;
	private HashMap<String, String> csv_texts_;
	private HashMap<String, byte[]> movies_;
	
	public SendMultiPartData(String url){
		mURL = url;
		mTexts = new HashMap<String, String>();
		mImages = new HashMap<String, byte[]>();
		csv_texts_ = new HashMap<String, String>();
		movies_ = new HashMap<String, byte[]>();
	}
	
	/**
	 * Drops everything added so far by installing fresh maps; the URL and boundary are kept.
	 */
	public void removeData(){
		mTexts = new HashMap<String, String>();
		mImages = new HashMap<String, byte[]>();
		csv_texts_ = new HashMap<String, String>();
		movies_ = new HashMap<String, byte[]>();
	}
	
	/**
	 * For example, setBOUNDARY("abc") gives the fixed dashes followed by abc; it takes effect for
	 * the next send, which reads the field for both header and body.
	 */
	public void setBOUNDARY(String boundary){
		BOUNDARY = "---------------------------"+boundary;
	}
	
	public void addText(String key, String value){
		mTexts.put(key, value);
	}
	
	public void addImage(String key, byte[] img){
		mImages.put(key, img);
	}

	public void addCSVFile(String name, String csv_text) { csv_texts_.put(name, csv_text); }
	
	public void addMovieFile(String name, byte[] movie) { movies_.put(name, movie); }
	
	/**
	 * Returns null at once for a null body, which is what a failed makePostData produces, so no
	 * connection is opened in that case.
	 */
	private byte[] send(byte[] postData){
		byte[] data = null;
		if(postData==null) return data;
		
		HttpURLConnection con = null;
		ByteArrayOutputStream frontData = new ByteArrayOutputStream();
		InputStream is = null;
		try{
			URL url = new URL(mURL);
			con = (HttpURLConnection) url.openConnection();
			// Waits up to 5 s to connect and up to 15 s on each read.
			con.setConnectTimeout(5000);
			con.setReadTimeout(15000);
			con.setRequestProperty("Accept", "*/*");
			con.setRequestProperty("Accept-Language", "ja");
			con.setRequestProperty("Content-Type","multipart/form-data; boundary=" + BOUNDARY);			
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Length", Integer.toString(postData.length));			
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.connect();
			OutputStream outputStream = con.getOutputStream();
		    outputStream.write(postData);
			outputStream.close();	
			// One 10 KB buffer serves both the raw read and the gzip decoding below.
			byte[] buf = new byte[10240];
			is = con.getInputStream();			
	    	while (true) {
	            int read = is.read(buf);
	            if( read == -1 ) break;
	            frontData.write(buf, 0, read);
	        }
	    	byte[] ret = frontData.toByteArray();
	        // Only an exact "gzip" Content-Encoding triggers in-memory decompression; any other
	        // encoding returns the raw bytes unchanged.
	        if ("gzip".equals(con.getContentEncoding())) {
	        	Log.d("WT","gzip");
	        	ByteArrayInputStream bais = new ByteArrayInputStream(ret);
	        	GZIPInputStream gzipis = new GZIPInputStream(bais);	
	        	ByteArrayOutputStream dezipped = new ByteArrayOutputStream();
	        	while (true) {
	        		int read = gzipis.read(buf);
	        		if( read == -1 ) break;
	        		dezipped.write(buf, 0, read);
	        	}
	        	data = dezipped.toByteArray();
	        } 
	        else
	        	data = frontData.toByteArray();
	    }
	    catch(IOException e){
			try {						
				// The status value is discarded; only the error body is consumed below, and data
				// stays null, so callers see null for an HTTP error.
				con.getResponseCode();
				InputStream es = con.getErrorStream();
				if( es == null ) return data; // an error status without a body
				byte[] buf = new byte[10240];
				// drain the error body so the connection can be released
				while( true ){
					int r_size = es.read(buf);
					// Stops on end of stream (-1) and also on a zero-length read.
					if(r_size <= 0) break;
				}
				es.close();				
			} catch (IOException ee) {}				
	    }				
		catch(Exception e){
			// Any non-IO exception is logged and the method returns null.
			e.printStackTrace();
			Log.d("WT","Excepiton on SendMultiPartData.send()");
		}
		finally {
			// Each close sits in its own try so a failure in one still lets the others run.
			try{is.close();}catch(Exception e){}
			try{con.disconnect();}catch(Exception e){}
		    try{frontData.close();}catch(Exception e){}
		}
		return data;
	}
	
	/**
	 * Serializes the maps in a fixed group order: text fields, then images, movies, CSVs, then the
	 * closing boundary; within a group the order is HashMap iteration order, not insertion order.
	 * size only presizes the buffer (0 means default capacity), and null is returned if writing
	 * fails.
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
				// Each part is a boundary line, a Content-Disposition header, a blank line, the
				// content and a CRLF; String.getBytes() uses the platform default charset, which
				// is UTF-8 on Android.
				frontData.write(("--" + BOUNDARY + "\r\n").getBytes());
				frontData.write(("Content-Disposition: form-data;").getBytes());
				frontData.write(("name=\"" + key + "\"\r\n\r\n").getBytes());
				frontData.write((value + "\r\n").getBytes());				
			}
			// each file group numbers its field names from upload_file1
			int count = 1;			
			Iterator<Map.Entry<String, byte[]>> imgIt = mImages.entrySet().iterator();	
			while(imgIt.hasNext()){
				Map.Entry<String, byte[]> pairs = imgIt.next();
				String key = pairs.getKey();
				byte[] imgs = pairs.getValue();
				frontData.write(("--" + BOUNDARY + "\r\n").getBytes());
				frontData.write(("Content-Disposition: form-data;").getBytes());
				// With two images this yields upload_file1 and upload_file2, and the counter
				// restarts for movies and CSVs, so the same field name can occur in several groups
				// of one body.
				String fname = "upload_file" + count++;
				frontData.write(("name=\"" + fname + "\";").getBytes());
				frontData.write(("filename=\"" + key + "\"\r\n").getBytes());						
				// Every image part is labelled image/jpeg regardless of its actual bytes.
				frontData.write(("Content-Type: image/jpeg\r\n\r\n").getBytes());				
				frontData.write(imgs);
				frontData.write(("\r\n").getBytes());
			}
			count = 1;
			Iterator<Map.Entry<String, byte[]>> movieIt = movies_.entrySet().iterator();	
			while(movieIt.hasNext()){
				Map.Entry<String, byte[]> pairs = movieIt.next();
				String key = pairs.getKey();
				byte[] movie = pairs.getValue();
				frontData.write(("--" + BOUNDARY + "\r\n").getBytes());
				frontData.write(("Content-Disposition: form-data;").getBytes());
				String fname = "upload_file" + count++;
				frontData.write(("name=\"" + fname + "\";").getBytes());
				frontData.write(("filename=\"" + key + "\"\r\n").getBytes());						
				frontData.write(("Content-Type: video/mp4\r\n\r\n").getBytes());				
				frontData.write(movie);
				frontData.write(("\r\n").getBytes());
			}
			count = 1;
			Iterator<Map.Entry<String, String>> csvIt = csv_texts_.entrySet().iterator();	
			while(csvIt.hasNext()){
				Map.Entry<String, String> pairs = csvIt.next();
				String key = pairs.getKey();
				String csv = pairs.getValue();
				frontData.write(("--" + BOUNDARY + "\r\n").getBytes());
				frontData.write(("Content-Disposition: form-data;").getBytes());
				String fname = "upload_file" + count++;
				frontData.write(("name=\"" + fname + "\";").getBytes());
				frontData.write(("filename=\"" + key + "\"\r\n").getBytes());						
				frontData.write(("Content-Type: text/csv\r\n\r\n").getBytes());				
				frontData.write(csv.getBytes());
				frontData.write(("\r\n").getBytes());
			}			
			// The trailing -- marks the final boundary and ends the body.
			frontData.write(("--" + BOUNDARY + "--\r\n").getBytes());
			if(movies_.size()>0){
				Log.d("Media", "Size=" + frontData.size());
				frontData.flush();;
			}
			
			result = frontData.toByteArray();
		}
		catch(Exception e){
			e.printStackTrace();
			Log.d("WT","Excepiton on SendMultiPartData.makePostData()");
		}
		finally{
		    try{frontData.close();}catch(Exception e){}
		}
	    
		return result;
	}

	/**
	 * size is the expected body length in bytes, used only as the initial buffer capacity so large
	 * uploads avoid repeated regrowth; a negative value makes the ByteArrayOutputStream
	 * constructor throw before any request.
	 */
	public byte[] send( int size ) {
		return send(makePostData(size));
	}
	
	public byte[] send(){
		return send(makePostData(0));
	}
	
}
