/*
 * Snaps a reported position onto the nearest point of server-supplied reference polylines, which
 * are grouped by id and each have a bounding box. The constructor starts a background download
 * that fills ref_groups_ under this object's monitor. Callers should first give the beacon tables
 * to setFixBLEInformationList and setFixBLEInRoomInformationList, then pass each scan to
 * setFixBLEList, which picks a forced target group or averages beacon positions.
 * correctionMapMatching then reads that state. getMatcheGroupsStr reports which groups the latest
 * pass touched.
 */
package com.caltavo.android.safetynavilite.datacorrection;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.caltavo.android.safetynavilite.loggerservice.AndroidBleInfoHandler.BLEListItem;
import com.caltavo.android.safetynavilite.loggerservice.AndroidBleInfoHandler.FixBLEInfoListItem;
import com.caltavo.android.safetynavilite.loggerservice.AndroidBleInfoHandler.FixBLEInfoListItem_InRoom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class LocationCorrectionMatching{
	/**
	 * Scale factor for stored coordinates: points are multiplied by it on construction and results
	 * are divided by it, so at 1.0 stored values equal the input degrees.
	 */
	private final double BAIRITU = 1.0;
	/**
	 * Distance threshold in the same coordinate units as the reference lines; it is both the
	 * bounding-box margin and the accept limit for the forced target group.
	 */
	private final double JUDGE_NEAR = 0.0002;
	private final double LIMIT_NEAR = 0.0006;
	/**
	 * Keyed by the group id from the downloaded list; the download thread writes it and
	 * correctionMapMatching reads it, both while holding this object's lock.
	 */
	private HashMap<String,MapMatchingReferenceGroup> ref_groups_ = new HashMap<String,MapMatchingReferenceGroup>();
	private ArrayList<BLEListItem> fix_ble_list_;
	
	/**
	 * Set by setFixBLEList in the normal mode; null means no beacon named a group, so every group
	 * is scanned.
	 */
	private String target_map_matching_group = null;
	
	private ArrayList<FixBLEInfoListItem> fix_ble_information_list_;
	private ArrayList<FixBLEInfoListItem_InRoom> fix_ble_inroom_list_;

	/**
	 * Mean position of matched in-room beacons, or 0/0 when there was none; correctionMapMatching
	 * treats 0/0 as "no BLE fix".
	 */
	private double avg_lat = 0.0;
	private double avg_lng = 0.0;
	private int avg_count = 0;
	
	/**
	 * Recreated on each normal-mode correction and on each BLE-only scan with matches, so it
	 * describes only the latest pass.
	 */
	private StringBuffer matche_groups;
	
	/**
	 * Reference data arrives asynchronously, so corrections made before the download finishes see
	 * fewer or no groups.
	 */
	public LocationCorrectionMatching(){
		(new Thread(new MapMatchingDataDownloaderThread())).start();
	}
	
	/**
	 * Returns LatLng(lat, lon) even though the parameters are given as (lon, lat). In normal mode
	 * it returns null when no group is near. In BLE-only mode it never returns null and falls back
	 * to the input position.
	 */
	public synchronized LatLng correctionMapMatching(double lon, double lat,boolean matching_is_bleonly){
		
		
		if( !matching_is_bleonly ){

		
		
		// 近傍のグループ探索
		ArrayList<MapMatchingReferencePointAndDistance> near_points = new ArrayList<MapMatchingReferencePointAndDistance>();
		
		matche_groups = new StringBuffer();
		
		MapMatchingReferencePointAndDistance point;
		
		// The forced group wins outright only if its nearest point is within JUDGE_NEAR; otherwise
		// control falls through to the general scan, which can still pick the same group.
		if( target_map_matching_group != null ){
				
			MapMatchingReferenceGroup target_reference = ref_groups_.get(target_map_matching_group);
			if( target_reference != null ){
				matche_groups.append( "[["+target_reference.group_id_+"]]" );
				
				point = target_reference.getNearPoint(lon, lat);
				if( point == null ){
					Log.d("CORRECT","Point is null? on target fix");
				}else{
					// Example: if the nearest point is 0.0001 away, it is below 0.0002 and is
					// returned at once; at 0.0003 the full scan runs instead.
					if( point.distance_ < JUDGE_NEAR ){
						Log.d("CORRECT","Lon["+point.lon_+"] Lat["+point.lat_+"] Distance["+point.distance_+"] at FixBLE");
						return new LatLng((point.lat_/BAIRITU),(point.lon_/BAIRITU));
					}else{
						Log.d("CORRECT","Distance too far");
						matche_groups.append(" too far ");
						
					}
				}
			}
				
		}
		
		
		// The cheap box test with margin JUDGE_NEAR filters groups before the per-line projection.
		// The point itself may still be farther than the margin from every line.
		Iterator<MapMatchingReferenceGroup> ite = ref_groups_.values().iterator();
		while( ite.hasNext() ){
			MapMatchingReferenceGroup group = ite.next();
			if( group.isOut(lon, lat, JUDGE_NEAR) == false ){
				Log.d("CORRECT","Matchi!! ("+group.group_id_+")");
				matche_groups.append( "["+group.group_id_+"]" );
				point = group.getNearPoint(lon, lat);
				if( point == null ){
					Log.d("CORRECT","Point is null???");
				}else{
					near_points.add(point);
				}
			}
		}
		
		// ベストな座標の探索
		if( near_points.size() > 0){
			// A linear minimum over candidates; on equal distances the earlier candidate, in
			// HashMap iteration order, is kept.
			Iterator<MapMatchingReferencePointAndDistance> point_ite = near_points.iterator();
			MapMatchingReferencePointAndDistance best_point = null;
			while(point_ite.hasNext() ){
				MapMatchingReferencePointAndDistance one_point = point_ite.next();
				if( best_point == null ){
					best_point = one_point;
				}else{
					if( best_point.distance_ > one_point.distance_){
						best_point = one_point;
					}
				}
			}
			
			Log.d("CORRECT","best Lon["+best_point.lon_+"] Lat["+best_point.lat_+"]");

			return new LatLng((best_point.lat_ / BAIRITU), (best_point.lon_ / BAIRITU));

		}
		// No group box contained the position, or every matching group returned null from
		// getNearPoint.
		return null;
		
		}else{
			Log.d("CORRECT","Lat:"+avg_lat+" Lng:"+avg_lng);

			// An exact 0/0 average means setFixBLEList found no matching in-room beacon, so the
			// raw position is returned uncorrected.
			if( avg_lat == 0 && avg_lng == 0 ){
				return new LatLng(lat,lon);
			}else{
				
				// 近傍のグループ探索
		
				Log.d("CORRECT","### Matching is BLE Only!! ###");
				
				ArrayList<MapMatchingReferencePointAndDistance> near_points = new ArrayList<MapMatchingReferencePointAndDistance>();
				MapMatchingReferencePointAndDistance point;

				
				Iterator<MapMatchingReferenceGroup> ite = ref_groups_.values().iterator();
				while( ite.hasNext() ){
					MapMatchingReferenceGroup group = ite.next();
					// The averaged beacon position is matched here, not the caller's lon/lat; the
					// input only serves as the fallback.
					if( group.isOut(avg_lng,avg_lat, JUDGE_NEAR) == false ){
						Log.d("CORRECT","Matchi!! ("+group.group_id_+")");
						point = group.getNearPoint(avg_lng,avg_lat);
						if( point == null ){
							Log.d("CORRECT","Point is null???");
						}else{
							near_points.add(point);
						}
					}
				}
				
				// ベストな座標の探索
				if( near_points.size() > 0){
					Iterator<MapMatchingReferencePointAndDistance> point_ite = near_points.iterator();
					MapMatchingReferencePointAndDistance best_point = null;
					while(point_ite.hasNext() ){
						MapMatchingReferencePointAndDistance one_point = point_ite.next();
						if( best_point == null ){
							best_point = one_point;
						}else{
							if( best_point.distance_ > one_point.distance_){
								best_point = one_point;
							}
						}
					}
					
					Log.d("CORRECT","best Lon["+best_point.lon_+"] Lat["+best_point.lat_+"]");
	
					return new LatLng((best_point.lat_ ), (best_point.lon_ ));
	
				}
				// When the averaged position is near no group, the original input is returned
				// rather than the average.
				return new LatLng(lat,lon);
			}
		}
	}
	
	public String getMatcheGroupsStr(){
		return matche_groups != null ? matche_groups.toString() : "";
	}
	
	/**
	 * Sorts the caller's list in place by getDiffRssi ascending. In BLE-only mode it rebuilds the
	 * average; otherwise it chooses target_map_matching_group.
	 */
	public synchronized void setFixBLEList(ArrayList<BLEListItem> list,boolean matching_is_bleonly){
		fix_ble_list_ = list;
		
		if( matching_is_bleonly ){
			
			// Cleared up front so a scan with no list entries leaves 0/0, which disables BLE-only
			// correction. On that early return matche_groups keeps its old contents.
			avg_lat = 0;
			avg_lng = 0;
			avg_count = 0;
			
			// 実データのみを使う場合は全中継機から平均位置情報を計算する
			if( fix_ble_list_.size() < 1 ){
				avg_lat = 0;
				avg_lng = 0;
				return;
			}
			matche_groups = new StringBuffer();
			
			// リストの抽出を行う
			Collections.sort(fix_ble_list_,new BLEListItemComparator());
			
			Iterator<BLEListItem> fix_ble_list_ite = fix_ble_list_.iterator();
			while( fix_ble_list_ite.hasNext() ){
				
				BLEListItem one = fix_ble_list_ite.next();
				
				// Only strictly nearer than RANGE_FAR counts here, whereas the normal branch also
				// accepts RANGE_FAR itself.
				if( one.getRange() < BLEListItem.RANGE_FAR ){
					
					Log.d("CORRECT",""+one.getMajorLen4()+" : "+one.getMinorLen4() +" : "+ one.getRangeStr());
					
					Iterator<FixBLEInfoListItem_InRoom> info_list_ite = fix_ble_inroom_list_.iterator();
					while( info_list_ite.hasNext() ){
						FixBLEInfoListItem_InRoom one_info = info_list_ite.next();
						
						// Every in-room entry with the same major and minor adds to the sum, so
						// duplicate entries weigh more. Example: matches at lat 10.0 and 10.2 give
						// avg_lat 10.1.
						if( one.getMajorInt() == one_info.getMajor() && 
							one.getMinorInt() == one_info.getMinor() ){
							avg_lat += one_info.getLat();
							avg_lng += one_info.getLng();
							avg_count++;
							
							matche_groups.append("[" + one.getMinorInt() + "]");
							
							Log.d("CORRECT","AVG COUNT : " + avg_count );
						}
					}
					
					
				}
				
			}
			
			// Without this guard a scan whose beacons all miss the table would divide zero by
			// zero.
			if( avg_count != 0 ){
				avg_lat = avg_lat / avg_count;
				avg_lng = avg_lng / avg_count;
			}else{
				avg_lat = 0;
				avg_lng = 0;
			}
			return;
		}else{
			
			// Until the fixed beacon list (ftaglist) has arrived no beacon can name a group.
			if( fix_ble_list_.size() < 1 || fix_ble_information_list_ == null ){
				target_map_matching_group = null;
				return;
			}
			
			
			
			// リストの抽出を行う
			Collections.sort(fix_ble_list_,new BLEListItemComparator());
			
			// ターゲットの設定
			Iterator<BLEListItem> fix_ble_list_ite = fix_ble_list_.iterator();
			// Reset before the loop so a scan with no matching beacon clears the previous target.
			target_map_matching_group = null;
			while( fix_ble_list_ite.hasNext() ){
				BLEListItem one = fix_ble_list_ite.next();

				if( one.getRange() <= BLEListItem.RANGE_FAR ){

					Iterator<FixBLEInfoListItem> info_list_ite = fix_ble_information_list_.iterator();
					while( info_list_ite.hasNext() ){
						FixBLEInfoListItem one_info = info_list_ite.next();
						
						// Later matches overwrite earlier ones, so the surviving target belongs to
						// the matching beacon that sorts last, that is, the one with the largest
						// getDiffRssi value.
						if( one.getMajorInt() == one_info.getMajor1() && one.getMinorInt() == one_info.getMinor1() ){
							target_map_matching_group = one_info.getGroupId();
							Log.d("CORRECT", "Force target is ("+target_map_matching_group+")");
						}
					}
				}
			}

			Log.d("CORRECT", "Best Force target is ("+target_map_matching_group+")");
		}
	}

	public void setFixBLEInformationList(ArrayList<FixBLEInfoListItem> list){
		fix_ble_information_list_ = list;
	}
	
	public void setFixBLEInRoomInformationList(ArrayList<FixBLEInfoListItem_InRoom> list){
		fix_ble_inroom_list_ = list;
	}
	
	
	/**
	 * Orders by getDiffRssi ascending. Example: values 3 and 5 compare as -1, so the item with 3
	 * comes first.
	 */
	public class BLEListItemComparator implements Comparator<BLEListItem> {
		@Override
		public int compare(BLEListItem a, BLEListItem b){
			int diff_rssi1 = a.getDiffRssi();
			int diff_rssi2 = b.getDiffRssi();
			
			// Explicit comparisons avoid the overflow that subtracting the two ints could cause.
			return (diff_rssi1 > diff_rssi2) ? 1 : (diff_rssi1 == diff_rssi2) ? 0 : -1;
		}
	}
	
	
	
	
	/**
	 * Coordinates stored already multiplied by BAIRITU; the no-argument form leaves 0/0 for
	 * subclasses to overwrite.
	 */
	class MapMatchingReferencePoint{
		double lon_;
		double lat_;
		
		public MapMatchingReferencePoint(){
			lon_ = 0;
			lat_ = 0;
		}
		public MapMatchingReferencePoint(double lon,double lat){
			lon_ = lon * BAIRITU;
			lat_ = lat * BAIRITU;
		}
	}
	class MapMatchingReferencePointAndDistance extends MapMatchingReferencePoint{
		double distance_;
		/**
		 * Copies coordinates that are already scaled straight into the fields, so they are not
		 * multiplied by BAIRITU a second time.
		 */
		public MapMatchingReferencePointAndDistance(MapMatchingReferencePoint point,double distance){
			super();
			lon_ = point.lon_;
			lat_ = point.lat_;
			distance_ = distance;
		}
	}
	
	class MapMatchingReferenceLine{
		MapMatchingReferencePoint start_;
		MapMatchingReferencePoint end_;
		MapMatchingReferencePoint diff_;

		/**
		 * diff_ is end minus start per axis and serves both as the direction vector and for the
		 * length.
		 */
		public MapMatchingReferenceLine(MapMatchingReferencePoint start, MapMatchingReferencePoint end){
			start_ = start;
			end_ = end;
			diff_ = new MapMatchingReferencePoint(end_.lon_ - start_.lon_, end_.lat_ - start_.lat_);
		}

		public MapMatchingReferenceLine(double start_lon,double start_lat,double end_lon,double end_lat){
			this( new MapMatchingReferencePoint(start_lon,start_lat),
					new MapMatchingReferencePoint(end_lon,end_lat));
		}
		
		
		/**
		 * Plain planar Euclidean length, with longitude and latitude treated as equal units.
		 */
		public double getDistance(){
			return Math.sqrt( diff_.lon_ * diff_.lon_ + diff_.lat_ * diff_.lat_ );
		}
	}
	
	/**
	 * A set of segments with a running axis-aligned bounding box that isOut tests against.
	 */
	class MapMatchingReferenceGroup{
		ArrayList<MapMatchingReferenceLine> lines_;
		String group_id_;
		double lon_max_;
		double lon_min_;
		double lat_max_;
		double lat_min_;
		
		public MapMatchingReferenceGroup(String group){
			lines_ = new ArrayList<MapMatchingReferenceLine>();
			group_id_ = group;
			lon_max_ = 0;
			// Starting extremes suit longitudes 0..180 and latitudes 0..90; the first added line
			// moves min and max to its own values.
			lon_min_ = 180;
			lat_max_ = 0;
			lat_min_ = 90;
		}
		
		public void addLine(MapMatchingReferenceLine line){
			lines_.add(line);
			
			double line_lon_max;
			double line_lon_min;
			double line_lat_max;
			double line_lat_min;
			
			if( line.start_.lon_ < line.end_.lon_ ){
				line_lon_max = line.end_.lon_;
				line_lon_min = line.start_.lon_;
			}else{
				line_lon_max = line.start_.lon_;
				line_lon_min = line.end_.lon_;
			}
			
			if( line.start_.lat_ < line.end_.lat_){
				line_lat_max = line.end_.lat_;
				line_lat_min = line.start_.lat_;
			}else{
				line_lat_max = line.start_.lat_;
				line_lat_min = line.end_.lat_;
			}
			
			// Widens the group box to include both ends of the new line; the box never shrinks.
			if( lon_max_ < line_lon_max ){
				lon_max_ = line_lon_max;
			}
			if( lon_min_ > line_lon_min ){
				lon_min_ = line_lon_min;
			}
			if( lat_max_ < line_lat_max ){
				lat_max_ = line_lat_max;
			}
			if( lat_min_ > line_lat_min ){
				lat_min_ = line_lat_min;
			}
			
		}
		
		/**
		 * Returns true when the scaled point lies outside the box grown by margin on every side; a
		 * point exactly on the grown edge counts as inside.
		 */
		public boolean isOut(double lon,double lat,double margin){
			double d_lon = lon * BAIRITU;
			double d_lat = lat * BAIRITU;
			double d_margin = margin * BAIRITU;
			return (
					(d_lon < (lon_min_ - d_margin)) || (d_lon > (lon_max_ + d_margin)) 
					||
					(d_lat < (lat_min_ - d_margin)) || (d_lat > (lat_max_ + d_margin))
					);
			
		}
		
		public Iterator<MapMatchingReferenceLine> getPointsIterator(){
			return lines_.iterator();
		}
		
		/**
		 * Projects the target onto each line and keeps the closest result. It returns null for a
		 * group with no lines or when every distance is 100 or more.
		 */
		public MapMatchingReferencePointAndDistance getNearPoint(MapMatchingReferencePoint target){
			// ポイントそれぞれと目的地のポイントを登録し..
			// 一番近い場所をかんがえる
			double near_distance = 100;
			MapMatchingReferencePointAndDistance near_point = null;
			Iterator<MapMatchingReferenceLine> ite = lines_.iterator();
			while( ite.hasNext() ){
				MapMatchingReferenceLine line = ite.next();
				MapMatchingReferencePointAndDistance hit_point = getNearPointAndDistance(target,line);
				// A strict comparison keeps the first line among equal distances.
				if( near_distance > hit_point.distance_ ){
					near_point = hit_point;
					near_distance = hit_point.distance_;
				}
			}
			
			return near_point;
			
		}
		// ポイントから一番近いポイントを算出する。
		public MapMatchingReferencePointAndDistance getNearPoint(double lon_,double lat_){
			return getNearPoint(new MapMatchingReferencePoint(lon_,lat_));
		}
		
		/**
		 * Clamps the projection of point onto the segment. Example: for a segment from (0,0) to
		 * (2,0), point (1,1) gives foot (1,0) at distance 1, point (3,1) gives the end at about
		 * 1.414, and point (-1,1) gives the start.
		 */
		private MapMatchingReferencePointAndDistance getNearPointAndDistance(MapMatchingReferencePoint point, MapMatchingReferenceLine line){
			
			// ベクトル：StartからPointに向かうベクトル
			MapMatchingReferenceLine start_to_point_line = new MapMatchingReferenceLine(line.start_, point);
			
			// ベクトルStartEndとベクトルStartPointの内積
			double inProduct = start_to_point_line.diff_.lon_ * line.diff_.lon_ + start_to_point_line.diff_.lat_ * line.diff_.lat_;
			
			// A non-positive dot product means the point lies behind start along the segment
			// direction. A zero-length line also lands here, since its dot product is 0.
			if( inProduct <= 0 ){
				// Startより手前の場合：Startが一番近い
				return new MapMatchingReferencePointAndDistance(line.start_,start_to_point_line.getDistance());
				
			}else if( line.getDistance() < (inProduct / line.getDistance()) ){
				// Endより先の場合：Endが一番近い
				MapMatchingReferenceLine point_to_end_line = new MapMatchingReferenceLine(point, line.end_);
				// The projection length, dot product divided by segment length, exceeds the
				// segment, so the end point is nearest.
				return new MapMatchingReferencePointAndDistance(line.end_,point_to_end_line.getDistance());
				
			}else{
				// 垂線中の場合：垂線の足が一番近い
				double ratio = inProduct / line.getDistance() / line.getDistance();
				MapMatchingReferencePoint target_point = new MapMatchingReferencePoint(line.start_.lon_ + line.diff_.lon_ * ratio, line.start_.lat_ + line.diff_.lat_ * ratio);
				MapMatchingReferenceLine point_to_foot_line = new MapMatchingReferenceLine(point, target_point);
				return new MapMatchingReferencePointAndDistance(target_point,point_to_foot_line.getDistance());
				
			}
		}
	}

	
	/**
	 * Fetches the reference list once over HTTP. A non-200 reply or an IO error leaves ref_groups_
	 * as it is, and no retry is made.
	 */
	class MapMatchingDataDownloaderThread implements Runnable{
		
		@Override
		public void run(){
			try{
               URL url = new URL("http://203.0.113.57/webapi/mmreflist");
               HttpURLConnection http_url_connection = (HttpURLConnection)url.openConnection();
               
               if( http_url_connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                   InputStreamReader input_stream_reader = new InputStreamReader(http_url_connection.getInputStream(), "UTF-8");
                   BufferedReader buffered_reader = new BufferedReader(input_stream_reader);
                   
                   while(true){
                	   String line = buffered_reader.readLine();
                	   if( line == null ){
                		   break;
                	   }
                	   
	              Log.d("CORRECT","GetList from Server");
                	   
                	   // Lines starting with "#" or "group" are skipped as comments or a header
                	   // row.
                	   if( !line.startsWith("#") && !line.startsWith("group") ){
                		   
                		   
                		   String[] line_items = line.split(",");
                		   // Expects at least groupid, start lon, start lat, end lon and end lat;
                		   // extra fields are ignored and shorter rows are skipped.
                		   if( line_items.length >= 5 ){
                			   try{
                				   
                				   
                				   String groupid = "";
                				   double start_lon = 0;
                				   double start_lat = 0;
                				   double end_lon = 0;
                				   double end_lat = 0;
                				   
                				   groupid   = line_items[0];
                				   start_lon = Double.parseDouble(line_items[1]);
                				   start_lat = Double.parseDouble(line_items[2]);
                				   end_lon   = Double.parseDouble(line_items[3]);
                				   end_lat   = Double.parseDouble(line_items[4]);
                				   
                				   Log.d("CORRECT","RefData["+groupid+"]["+start_lon+"]["+start_lat+"]["+end_lon+"]["+end_lat+"]");
                				   
                				   
                				   // Locks the outer instance, the same monitor used by the
                				   // synchronized correction and list methods, so a group is never
                				   // seen half-updated.
                				   synchronized( LocationCorrectionMatching.this ){
                					   MapMatchingReferenceGroup group = ref_groups_.get(groupid);
                					   if( group == null ){
                						   group = new MapMatchingReferenceGroup(groupid);
                						   ref_groups_.put(groupid, group);
                					   }
                					   // Lines with an unknown id create a new group, and later
                					   // lines with that id extend it; a row that fails to parse
                					   // is dropped by the empty catch below.
                					   group.addLine(new MapMatchingReferenceLine(start_lon,start_lat,end_lon,end_lat));
                				   }
                				   
                			   }catch(Exception e){
                				   
                			   }
                		   }
                	   }
                   }
                   buffered_reader.close();
               
               }
               // Runs only when no exception was thrown; an IOException skips it and goes straight
               // to the stack trace.
               http_url_connection.disconnect();
			}catch (MalformedURLException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			} 
		}
	}


	
	
}
