/*
 * Holds one particle's state: its spawn point, its progress along the current cubic Bezier segment
 * and that segment's four points, its shrinking size, and the rectangle it is drawn into.
 */
package app.particles;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public class Particle {
	
	public float startX;
	
	public float startY;
	
	public float progress;//当前行程
	
	public float duration;
	
	public Point center;//贝塞尔曲线起点
	
	public Point endPoint;//贝塞尔曲线终点
	
	public Point controlPoint1;//第一控制点
	
	public Point controlPoint2;//第二控制点
	
	public Paint paint;
	
	public float width;
	
	public float height;
	
	public Rect bounds;
	
}
