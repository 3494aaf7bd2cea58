/*
 * Holds a polyline track read from Position elements and maps a drag offset to a point on it.
 * parseTrack fills points and the offsets, then picks the driving axis from the first and last
 * points. It must run before update. update dispatches to updateByX or updateByY. These find the
 * segment containing the driven coordinate, interpolate the other coordinate linearly, and store
 * both in positionX and positionY for the getters.
 */
package ui.bounce;

import app.settings.AnimationHost;

import expression.DynamicValue;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 跳跃方块运动的轨道
 */

public class BounceTrack {
    /**
     * A vertex whose coordinates are read through getValue on every update, not cached.
     */
    public static class TrackPoint{
        public DynamicValue xValue,yValue;

        public TrackPoint(DynamicValue xValue, DynamicValue yValue) {
            this.xValue = xValue;
            this.yValue = yValue;
        }
    }
    /**
     * Vertices in document order; the axis test and the end segments use the first and last
     * entries.
     */
    public ArrayList<TrackPoint> points;
    /**
     * Last computed point, with offsetX and offsetY already added.
     */
    public float positionX,positionY;
    /**
     * True when the track is driven by y instead of x.
     */
    public boolean reversed;
    /**
     * Taken from the track element's own x and y attributes and added to every result.
     */
    public DynamicValue offsetX,offsetY;
    public AnimationHost host;

    public BounceTrack(AnimationHost host) {
        this.host = host;
        points = new ArrayList<>();
    }

    public float getPositionX() {
        return positionX;
    }

    /**
     * 根据新的x,y坐标更新轨道上的位置
     */
    public void update(float fx,float fy,boolean isSpeedUp){
        if(!reversed) // 根据x来更新y坐标
            updateByX(fx,isSpeedUp);
        else
            updateByY(fy,isSpeedUp);
    }

    public final void updateByX(float fx, boolean isSpeedUp) {
        // fx counts from the first listed point's x, even when that point has the larger x.
        float xPos = points.get(0).xValue.getValue() + fx;
        TrackPoint pointStart = points.get(0);
        float xStart = pointStart.xValue.getValue();
        TrackPoint pointEnd = points.get(points.size()-1);
        float xEnd = pointEnd.xValue.getValue();
        // The swap makes xStart <= xEnd for the clamp tests, for example when points are listed
        // right to left.
        if(xStart > xEnd){
            // 交换
            TrackPoint sp = pointStart;
            pointStart = pointEnd;
            pointEnd = sp;
            float tmp = xEnd;
            xEnd = xStart;
            xStart = tmp;
        }
        float yResult = 0;
        // Without speed-up, the point is pinned to the nearer end. With points (0,0),(100,50) and
        // fx 150, xPos 150 gives x 100, y 50.
        if(xPos <= xStart && !isSpeedUp){
            positionX = pointStart.xValue.getValue() + offsetX.getValue();
            yResult = pointStart.yValue.getValue();
        }else if(xPos >= xEnd && !isSpeedUp){
            positionX = pointEnd.xValue.getValue() + offsetX.getValue();
            yResult = pointEnd.yValue.getValue();
        }else{
            // With speed-up, the position is extrapolated along the segment at the end it passed,
            // the first or the last as the points were listed. This needs at least two points.
            if(xPos <= xStart && isSpeedUp){
                int i = pointStart == points.get(0) ? 0 : points.size() - 2;
                pointStart = points.get(i);
                pointEnd = points.get(i + 1);
            }else if(xPos >= xEnd && isSpeedUp){
                int i = pointEnd == points.get(0) ? 0 : points.size() - 2;
                pointStart = points.get(i);
                pointEnd = points.get(i + 1);
            }else{
                // 查找所在区间
                pointStart = null;
                pointEnd = null;
                // A product <= 0 means xPos lies between the segment's two x values, ends
                // included, and the first such segment wins. If none matches, the last segment
                // stays selected.
                for (int i = 0; i < points.size()-1; i++) {
                    pointStart = points.get(i);
                    pointEnd = points.get(i+1);
                    if((xPos - pointStart.xValue.getValue())*(xPos - pointEnd.xValue.getValue()) <= 0){
                        break; // 找到了
                    }
                }
            }
            // 在区间中插补
            float xStartO = pointStart.xValue.getValue();
            float xEndO = pointEnd.xValue.getValue();
            float yStartO = pointStart.yValue.getValue();
            float yEndO = pointEnd.yValue.getValue();

            // On segment (0,0)-(100,50), xPos 40 gives y 40/100*50 = 20. With speed-up, xPos 150
            // extrapolates to y 75.
            yResult = (xPos - xStartO)/(xEndO - xStartO)*(yEndO - yStartO) + yStartO;

            positionX = xPos + offsetX.getValue();
        }

        positionY = yResult + offsetY.getValue();
    }

    public boolean parseTrack(XmlPullParser parser, String endTag) {
        try {
            // Read before advancing, since attributes belong to the tag the parser is currently
            // on.
            offsetX = new DynamicValue(host,null,parser.getAttributeValue(null,"x"),0,null,true);
            offsetY = new DynamicValue(host,null,parser.getAttributeValue(null,"y"),0,null,true);
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT){
                switch (eventType){
                    case XmlPullParser.START_TAG:
                        // Only Position children add points; other tags are skipped.
                        if(parser.getName().equals("Position")){
                            // 取出坐标值
                            DynamicValue x = new DynamicValue(host,null,parser.getAttributeValue(null,"x"),0,null,true);
                            DynamicValue y = new DynamicValue(host,null,parser.getAttributeValue(null,"y"),0,null,true);
                            TrackPoint trackPoint = new TrackPoint(x,y);
                            points.add(trackPoint);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if(parser.getName().equals(endTag)) {
                            // 判断方向
                            TrackPoint pointStart = points.get(0);
                            TrackPoint pointEnd = points.get(points.size()-1);
                            // The axis with the larger span between the first and last points
                            // drives the track. Points (0,0) and (10,50) give 10 < 50, so reversed
                            // is set; equal spans stay on x.
                            if(Math.abs(pointStart.xValue.getValue() - pointEnd.xValue.getValue()) < Math.abs(pointStart.yValue.getValue()
                            - pointEnd.yValue.getValue())){
                                reversed = true;
                            }
                            return true;
                        }
                        break;
                }
                // 下一个事件
                eventType = parser.next();
            }
            // Reached when the document ends before endTag, leaving reversed unchanged.
            return false;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public final void updateByY(float fy, boolean isSpeedUp) {
        // Mirrors updateByX with the axes swapped. fy counts from the first listed point's y.
        float yPos = points.get(0).yValue.getValue() + fy;
        TrackPoint pointStart = points.get(0);
        float yStart = pointStart.yValue.getValue();
        TrackPoint pointEnd = points.get(points.size()-1);
        float yEnd = pointEnd.yValue.getValue();
        if(yStart > yEnd){
            // 交换
            TrackPoint sp = pointStart;
            pointStart = pointEnd;
            pointEnd = sp;
            float tmp = yEnd;
            yEnd = yStart;
            yStart = tmp;
        }
        float xResult = 0;
        // In both clamped branches xResult holds the end point's y. The last line therefore sets
        // positionY to that y plus offsetY, pinning both coordinates to the end point.
        if(yPos <= yStart && !isSpeedUp){
            positionX = pointStart.xValue.getValue() + offsetX.getValue();
            xResult = pointStart.yValue.getValue();
        }else if(yPos >= yEnd && !isSpeedUp){
            positionX = pointEnd.xValue.getValue() + offsetX.getValue();
            xResult = pointEnd.yValue.getValue();
        }else{
            if(yPos <= yStart && isSpeedUp){
                int i = pointStart == points.get(0) ? 0 : points.size() - 2;
                pointStart = points.get(i);
                pointEnd = points.get(i + 1);
            }else if(yPos >= yEnd && isSpeedUp){
                int i = pointEnd == points.get(0) ? 0 : points.size() - 2;
                pointStart = points.get(i);
                pointEnd = points.get(i + 1);
            }else{
                // 查找所在区间
                pointStart = null;
                pointEnd = null;
                for (int i = 0; i < points.size()-1; i++) {
                    pointStart = points.get(i);
                    pointEnd = points.get(i+1);
                    if((yPos - pointStart.yValue.getValue())*(yPos - pointEnd.yValue.getValue()) <= 0){
                        break; // 找到了
                    }
                }
            }
            // 在区间中插补
            float xStartO = pointStart.xValue.getValue();
            float xEndO = pointEnd.xValue.getValue();
            float yStartO = pointStart.yValue.getValue();
            float yEndO = pointEnd.yValue.getValue();

            // On segment (0,0)-(20,100), yPos 50 gives x 50/100*20 = 10.
            xResult = (yPos - yStartO)/(yEndO - yStartO)*(xEndO - xStartO) + xStartO;

            positionX = xResult + offsetX.getValue();
            positionY = yPos + offsetY.getValue();
            // Both coordinates are already set here, so the final assignment is skipped.
            return;
        }

        positionY = xResult + offsetY.getValue();
    }

    public float getPositionY() {
        return positionY;
    }
}
