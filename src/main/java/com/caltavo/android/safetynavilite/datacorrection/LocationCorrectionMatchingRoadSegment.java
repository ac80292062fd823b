/*
 * Snaps a longitude/latitude fix onto the nearest road segment loaded from a text resource. The
 * constructor builds a 17 by 13 grid of cells, each mapping group IDs to one segment and its
 * bounding box. correctionMapMatching maps a position to one cell and keeps the groups whose box,
 * widened by JUDGE_NEAR, contains the position. It projects the position onto each kept segment
 * and returns the closest projected point. Coordinates are treated as flat x/y degrees with no
 * latitude scaling, so all distances are in degrees; each correction call also rebuilds the
 * matched-ID string that getMatcheGroupsStr returns.
 */
package com.caltavo.android.safetynavilite.datacorrection;

import android.util.Log;

import com.caltavo.android.safetynavilite.loggerservice.AndroidBleInfoHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Map-Matching補正を行う
 */
public class LocationCorrectionMatchingRoadSegment {

    /**
     * Factor applied to every coordinate when it enters a reference point and inside isOut; at 1.0
     * values pass through unchanged.
     */
    private final double BAIRITU = 1.0;
    /**
     * Margin in degrees that widens each group's bounding box in correctionMapMatching; 0.0002
     * degrees of latitude is roughly 22 m.
     */
    private final double JUDGE_NEAR = 0.0002 ;
    private final double LIMIT_NEAR = 0.0006 ;


    /**
     * Rebuilt at the start of each correctionMapMatching call and filled with "[id]" for every
     * group whose widened box contains the position, e.g. "[12][40]"; null until the first call.
     */
    private StringBuffer matche_groups ;

    /**
     * 基準点　簡易的に局所での緯度経度を２次元座標系として利用する
     */
    class MapMatchingReferencePoint {
        /// 経度
        double lon_;
        /// 緯度
        double lat_;

        public MapMatchingReferencePoint() {
            lon_ = 0;
            lat_ = 0;
        }

        public MapMatchingReferencePoint(double lon, double lat) {
            lon_ = lon * BAIRITU;
            lat_ = lat * BAIRITU;
        }
    }

    /**
     * Result of projecting a position onto a segment: lon_/lat_ hold the point on the segment,
     * distance_ the planar distance in degrees from the position to it, and segment_id_ the ID of
     * the owning group.
     */
    public class MapMatchingReferencePointAndDistance extends MapMatchingReferencePoint {
        double distance_;
        /**
         * Set to 0.0 when the projection falls before the start and 100 when it falls past the
         * end; otherwise it holds the fraction along the segment, between 0 and 1.
         */
        public double per_from_start_;
        public String segment_id_;

        public MapMatchingReferencePointAndDistance(String id, MapMatchingReferencePoint point,
                                                    double distance, double per) {
            // Fields are copied directly instead of going through the scaling constructor, so an
            // already scaled point is not multiplied by BAIRITU a second time.
            super();
            segment_id_ = id;
            this.lon_ = point.lon_;
            this.lat_ = point.lat_;
            this.distance_= distance;
            per_from_start_ = per;
        }
    }
    /*
     * 2点間線分 緯度経度２次元座標
     */
    class MapMatchingReferenceLine {
        MapMatchingReferencePoint start_;
        MapMatchingReferencePoint end_;
        /**
         * End minus start, used both as the direction vector for projection and for the segment
         * length.
         */
        MapMatchingReferencePoint diff_;

        public MapMatchingReferenceLine(MapMatchingReferencePoint start, MapMatchingReferencePoint end) {
            start_ = start;
            end_ = end;
            diff_ = new MapMatchingReferencePoint(end_.lon_ - start_.lon_ , end_.lat_ - start_.lat_ );
        }

        public MapMatchingReferenceLine(double start_lon, double start_lat, double end_lon, double end_lat) {
            this(new MapMatchingReferencePoint(start_lon, start_lat),
                    new MapMatchingReferencePoint(end_lon, end_lat) );
        }

        /**
         * Euclidean length in degrees; e.g. a diff of (0.003, 0.004) gives 0.005.
         */
        public double getDistance() {
            return  Math.sqrt(diff_.lon_ * diff_.lon_ + diff_.lat_ * diff_.lat_);
        }
    }

    /***
     * 特定ライン情報
     */
    class MapMatchingReferenceGroup {
        String group_id_;

        /**
         * A group holds a single segment: addLine replaces line_ and recomputes the box, so when
         * one ID appears on several rows of the same cell only the last row remains.
         */
        MapMatchingReferenceLine line_;

        double lon_max_;
        double lon_min_;
        double lat_max_;
        double lat_min_;

        public MapMatchingReferenceGroup(String group) {
            group_id_ = group;
            // These bounds describe an empty box; addLine overwrites all four right after the
            // constructor creates the group.
            lon_max_ = 0.0;
            lon_min_ = 180.0;
            lat_max_ = 0.0;
            lat_min_ = 90.0;
        }

        public void addLine(MapMatchingReferenceLine line) {
            line_ = line ;
            if ( line.start_.lon_ < line.end_.lon_ ) {
                lon_max_ = line.end_.lon_ ;
                lon_min_ = line.start_.lon_ ;
            } else {
                lon_max_ = line.start_.lon_ ;
                lon_min_ = line.end_.lon_ ;
            }
            if ( line.start_.lat_ < line.end_.lat_ ) {
                lat_max_ = line.end_.lat_ ;
                lat_min_ = line.start_.lat_ ;
            } else {
                lat_max_ = line.start_.lat_ ;
                lat_min_ = line.end_.lat_ ;
            }
        }

        /**
         * もう全くはずれならダメ
         */
        public boolean isOut(double lon_in, double lat_in, double confidence_degree_distance) {
            double lon = lon_in * BAIRITU;
            double lat = lat_in * BAIRITU;
            double conf_distance = confidence_degree_distance * BAIRITU;
            // Out when the position lies outside the segment's box grown by the margin on every
            // side; e.g. a box spanning lon 132.150 to 132.152 with margin 0.0002 rejects lon
            // 132.1523.
            if ( lon < lon_min_ - conf_distance || lon > lon_max_ + conf_distance ) return true ;
            if ( lat < lat_min_ - conf_distance || lat > lat_max_ + conf_distance ) return true ;
            return false;
        }

        /**
         * ターゲットに最も近いライン上の点を抽出する
         */
        public MapMatchingReferencePointAndDistance getNearPoint(MapMatchingReferencePoint target) {
            // A point is returned only when its distance is below 100 degrees; otherwise the
            // result is null, which correctionMapMatching skips.
            double near_distance =  100 ;

            MapMatchingReferencePointAndDistance near_point = null ;
            MapMatchingReferencePointAndDistance hit_point = getNearPointAndDistance(target, line_);
            if(near_distance > hit_point.distance_) {
                near_point = hit_point;
                near_distance = hit_point.distance_;
            }
            return near_point;
        }

        public MapMatchingReferencePointAndDistance getNearPoint(double lon_, double lat_) {
            return getNearPoint(new MapMatchingReferencePoint(lon_, lat_));
        }


        private MapMatchingReferencePointAndDistance getNearPointAndDistance(MapMatchingReferencePoint point,
                                                                             MapMatchingReferenceLine line ) {
            // Vector from the segment start to the position; its dot product with the segment
            // direction locates the foot of the perpendicular.
            MapMatchingReferenceLine start_to_point_line = new MapMatchingReferenceLine(line.start_, point);

            double inProduct = start_to_point_line.diff_.lon_ * line.diff_.lon_ + start_to_point_line.diff_.lat_ * line.diff_.lat_ ;
            // A non-positive dot product puts the foot at or before the start, so the start is
            // returned; a zero-length segment always lands here because its direction is (0,0).
            if ( inProduct <= 0 ) {
                return new MapMatchingReferencePointAndDistance(
                        this.group_id_,
                        line.start_,
                        start_to_point_line.getDistance(),
                        0.0 );
            } else if(line.getDistance() < inProduct / line.getDistance() ) {
                MapMatchingReferenceLine point_to_end_line = new MapMatchingReferenceLine(point, line.end_);
                return new MapMatchingReferencePointAndDistance(
                        this.group_id_,
                        line.end_,
                        point_to_end_line.getDistance(),
                        100 );
            } else {
                // Fraction along the segment; e.g. start (0,0), end (2,0) and position (1,1) give
                // dot product 2, length 2 and fraction 2/4 = 0.5, so the foot is (1,0) at distance
                // 1.
                double in_per = inProduct / line.getDistance() / line.getDistance();

                MapMatchingReferencePoint target_point = new MapMatchingReferencePoint(
                      line.start_.lon_ + line.diff_.lon_ *  in_per,
                      line.start_.lat_ + line.diff_.lat_ *  in_per );

                MapMatchingReferenceLine point_to_foot_line = new MapMatchingReferenceLine(point, target_point);
                return new MapMatchingReferencePointAndDistance(
                        this.group_id_,
                        target_point,
                        point_to_foot_line.getDistance(),
                        in_per );
            }
        }
    }

    /**
     * ２次元座標ごとに存在するGROUPのリスト
     */
    private ArrayList<ArrayList<HashMap<String,MapMatchingReferenceGroup>>>  ref_groups2d_ =
            new ArrayList<ArrayList<HashMap<String,MapMatchingReferenceGroup>>>() ;

    private String target_map_matching_group = null ;  ///マッチング対象リンク

    private ArrayList<AndroidBleInfoHandler.BLEListItem> fix_ble_list_ ;
    private ArrayList<AndroidBleInfoHandler.FixBLEInfoListItem> fix_ble_information_list_ ;

    ///  初期化(設定ファイルの読み込み）
    public LocationCorrectionMatchingRoadSegment(InputStream is)  {
        // The grid is indexed [x][y], with x taken from latitude and y from longitude as computed
        // in correctionMapMatching; all 17 by 13 cells get empty maps first so that rows can be
        // stored under any in-range header.
        for(int x = 0; x < 17 ; x++) {
            ArrayList<HashMap<String,MapMatchingReferenceGroup>> one_list =
                    new ArrayList<HashMap<String,MapMatchingReferenceGroup>>();
            for(int y = 0; y < 13 ; y++) {
                HashMap<String,MapMatchingReferenceGroup> one_hash = new HashMap<String,MapMatchingReferenceGroup>() ;
                one_list.add(one_hash);
            }
            this.ref_groups2d_.add(one_list);
        }

        // Closing this reader in finally also closes the caller's InputStream.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
            String line;
            int target_x = 0;
            int target_y = 0;
            while( (line = br.readLine()) != null) {
                // A header such as "#5-3_name" selects cell x 5, y 3 for the rows that follow:
                // every "#" is removed and the text before the first "_" is split on "-". Rows
                // before any header go to cell 0-0. Non-numeric header parts throw
                // NumberFormatException, which is not caught here, so it leaves the constructor
                // after the reader is closed.
                if ( line.startsWith("#") ) {
                    line = line.replace("#", "");
                    String[] xy = line.split( "_" )[0].split("-");
                    target_x = Integer.parseInt(xy[0]) ;
                    target_y = Integer.parseInt(xy[1]) ;
                    continue;
                }

                if( line.startsWith("(") == true ) continue ;

                // .cvsファイルを","で分割
                String[] line_items = line.split(",");
                // 緯度経度など情報
                if( line_items.length >= 5 ) {
                    // Rows are ID, start lon, start lat, end lon, end lat; extra fields are
                    // ignored and rows with fewer than five fields are skipped.
                    try {
                        String groupid = line_items[0] ;
                        double start_lon = Double.parseDouble( line_items[1] ) ;
                        double start_lat = Double.parseDouble( line_items[2] ) ;
                        double end_lon = Double.parseDouble( line_items[3] ) ;
                        double end_lat = Double.parseDouble( line_items[4] ) ;

                        // A header outside 0–16 or 0–12 makes get throw here, so its rows are
                        // dropped by the catch below, just like rows with unparsable numbers.
                        MapMatchingReferenceGroup group = this.ref_groups2d_.get(target_x).get(target_y).get(groupid);
                        if( group == null ){
                            group = new MapMatchingReferenceGroup(groupid);
                            this.ref_groups2d_.get(target_x).get(target_y).put(groupid, group);
                        }
                        group.addLine(new MapMatchingReferenceLine(start_lon, start_lat, end_lon, end_lat) );
                    } catch( Exception ex) {
                        //何もせずとばす
                        //イレギュラーライン
                    }
                }
            }
        } catch( IOException e ) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch( IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the single cell containing the position is searched, so segments stored in a
     * neighbouring cell are never considered; the result is null when the position is outside the
     * grid or no group matches.
     */
    public MapMatchingReferencePointAndDistance correctionMapMatching(
                                            double lon, double lat) {
        ArrayList<MapMatchingReferencePointAndDistance> near_points =
                            new  ArrayList<MapMatchingReferencePointAndDistance>();
        this.matche_groups = new StringBuffer() ;
        double confidence_degree_distance = JUDGE_NEAR;

        // Cells are 0.01 degrees wide; e.g. lat 35.054 and lon 132.157 give x 5 and y 3.
        int y_num = (int)((lon - 132.12) * 100);
        int x_num = (int)((lat - 35.00) * 100);

        if(  x_num >= 0 && x_num < 17 && y_num >= 0 && y_num < 13 ){
            Iterator<MapMatchingReferenceGroup> ite = this.ref_groups2d_.get(x_num).get(y_num).values().iterator();
            while(ite.hasNext()) {
                MapMatchingReferenceGroup group = ite.next();
                if ( group.isOut(lon, lat, confidence_degree_distance) == false ) {
                    Log.d("ROADSEG", "Matchi!! (" + group.group_id_ + ")");
                    this.matche_groups.append("[" + group.group_id_ + "]");
                    MapMatchingReferencePointAndDistance point = group.getNearPoint(lon, lat);
                    if(point == null) {
                        Log.d("ROADSEG", "Point is null???");
                        continue;
                    }
                    near_points.add(point);
                }
            }
        }
        if ( near_points.size() >0 ) {
            Iterator<MapMatchingReferencePointAndDistance>  point_ite = near_points.iterator();
            MapMatchingReferencePointAndDistance best_point =  null;
            while(point_ite.hasNext()) {
                MapMatchingReferencePointAndDistance one_point = point_ite.next();
                if ( best_point == null ) {
                    best_point = one_point ;
                    continue;
                } else {
                    // The strict comparison keeps the earlier point on a tie, and that order comes
                    // from HashMap iteration.
                    if( best_point.distance_ > one_point.distance_ ) {
                        best_point = one_point ;
                    }
                }
            }
            Log.d("ROADSEG", "best Lon[" + best_point.lon_ + "] Lat[" + best_point.lat_ + "]");

            // The returned object carries the point on the segment and its group ID, not the input
            // position.
            return best_point;
        } else {
            return null;
        }
    }

    /**
     * Returns "" before the first correction call; afterwards it returns the IDs from the latest
     * call.
     */
    public String getMatcheGroupsStr() {
        if ( this.matche_groups != null ) {
            return this.matche_groups.toString();
        } else {
            return "";
        }
    }
}
