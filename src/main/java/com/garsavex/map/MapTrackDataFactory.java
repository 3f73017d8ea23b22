package com.garsavex.map;

import android.graphics.Color;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds map tracks and waypoints from a JSON document containing "track", "track_color" and
 * "waypoints" keys.
 */
public class MapTrackDataFactory {

    private static final String JSON_KEY_LATITUDE = "lat";
    private static final String JSON_KEY_LONGITUDE = "lon";
    private static final String JSON_KEY_TRACK_POINTS = "track";
    private static final String JSON_KEY_TRACK_COLOR = "track_color";
    private static final String JSON_KEY_WAY_POINTS = "waypoints";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_DESCRIPTION = "description";
    private static final String JSON_KEY_ICON = "icon";

    /**
     * This function parses JSON data to create a 'MapTrack'
     * @param data Raw JSON data
     * @return - Fully constructed MapTrack object
     * @throws JSONException if the data can't be parsed
     */
    public static MapTrack getTrackFromJson(String data) throws JSONException {
        MapTrack track = new MapTrack();

        JSONObject jsonObject = new JSONObject(data);

        // Start with the track points
        JSONArray trackPointsJson = jsonObject.getJSONArray(JSON_KEY_TRACK_POINTS);

        List<MapPoint> trackPoints = new ArrayList<>(trackPointsJson.length());
        for (int i = 0; i < trackPointsJson.length(); i++) {
            JSONObject trackPoint = trackPointsJson.getJSONObject(i);
            double latitude = trackPoint.getDouble(JSON_KEY_LATITUDE);
            double longitude = trackPoint.getDouble(JSON_KEY_LONGITUDE);
            trackPoints.add(new MapPoint(latitude, longitude));
        }

        track.setPoints(trackPoints);

        // Continue with the color
        String colorString = jsonObject.getString(JSON_KEY_TRACK_COLOR);
        // Color.parseColor throws IllegalArgumentException rather than JSONException for an
        // unknown color string, so callers must handle both.
        track.setTrackColor(Color.parseColor(colorString));

        return track;
    }

    /**
     * This function gets the waypoints from the JSON data
     * @param data Raw JSON data
     * @return the way points with valid coordinates
     * @throws JSONException if the data can't be parsed
     */
    public static List<MapWayPoint> getWayPointsFromJson(String data) throws JSONException {
        List<MapWayPoint> list = new ArrayList<>();

        JSONObject jsonObject = new JSONObject(data);

        JSONArray wayPointsJson = jsonObject.getJSONArray(JSON_KEY_WAY_POINTS);
        for (int i = 0; i < wayPointsJson.length(); i++) {
            JSONObject wayPointData = wayPointsJson.getJSONObject(i);
            double latitude = wayPointData.getDouble(JSON_KEY_LATITUDE);
            double longitude = wayPointData.getDouble(JSON_KEY_LONGITUDE);

            // Skip way points with a zero coordinate
            if (latitude == 0 || longitude == 0) {
                TwLog.w(MapTrackDataFactory.class, "Skipping MapWayPoint with invalid coordinates: lat=" + latitude + ", long=" + longitude);
                continue;
            }

            MapWayPoint wpt = new MapWayPoint(latitude, longitude);

            // A waypoint missing title, description or icon throws JSONException. That aborts the
            // whole list, not just this point.
            wpt.setTitle(wayPointData.getString(JSON_KEY_TITLE));
            wpt.setDescription(wayPointData.getString(JSON_KEY_DESCRIPTION));
            wpt.setIconName(wayPointData.getString(JSON_KEY_ICON));

            list.add(wpt);
        }

        return list;
    }
}
