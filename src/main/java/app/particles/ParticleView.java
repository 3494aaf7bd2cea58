/*
 * A view that emits image particles along a touch drag. The first move more than 40 px from the
 * touch-down point attaches the view to host.touchLayout and sets finishPending. Later moves spawn
 * count particles at the finger. If the list was empty, they start an UpdateThread that steps the
 * engine every 50 ms and posts redraws. When the list empties, the thread stops and detaches the
 * view. Compound passes over particles lock on the list itself. Attributes come from XML as
 * DynamicValues, and set_path 1 limits emission to rectangles read from PathData.
 */
package app.particles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import app.listener.BitmapInfo;
import app.scene.Interactive;
import app.settings.AnimationHost;
import expression.DynamicValue;

public class ParticleView extends View implements Interactive,DynamicValue.AttributeListener {
	
	public DynamicValue widthAttr;
	public DynamicValue heightAttr;
	
	public DynamicValue countAttr;
	
	public DynamicValue moveRadiusAttr;
	public DynamicValue speekSecAttr;
	
	public DynamicValue reduceSizeAttr;
	
	public DynamicValue setPathAttr;//为1时只在路径区域内发射
	
	
	public boolean emitting=false;
	/**
	 * Set when this view attached itself in handleMove. The update thread clears it after removing
	 * the view.
	 */
	public boolean finishPending =false;//结束标记等待
	
	public AnimationHost host;
	
	/**
	 * Read by ParticleEngine to size each curve's duration and control radius.
	 */
	public int frameDelay;
	
	public ParticleEngine emitter;
	
	public List<Particle> particles;
	
	public BitmapInfo image;
	
	public float touchX,touchY;
	
	public List<Rect> touchRanges;
	
	
	public ParticleView(AnimationHost host) {
		super(host.context);
		
		this.host=host;
		
		this.frameDelay=AnimationHost.DEFAULT_FRAME_DELAY;
		
		initView();
	}

	
	public final void initView(){
		// The list is synchronized because the UpdateThread changes it while onDraw reads it on
		// the UI thread.
		particles=Collections.synchronizedList(new ArrayList<Particle>());
		touchRanges=new ArrayList<Rect>();
		
		emitter=new ParticleEngine();
		
		//touch event handling
		host.touchLayout.addTouchListener(new TouchHandler());
		
		// Software rendering is used so the BlurMaskFilter on the particles' paint takes effect.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	public boolean loadFromXml(XmlPullParser parser, String endTag) {
		String strWidth=parser.getAttributeValue(null, "w");
		String strHeight=parser.getAttributeValue(null, "h");
		String strCount=parser.getAttributeValue(null, "count");
		String strMoveRadius=parser.getAttributeValue(null, "move_radius");
		String strSpeekSec=parser.getAttributeValue(null, "speek_sec");
		String strReduceSize=parser.getAttributeValue(null, "reduce_size");
		String strSetPath=parser.getAttributeValue(null, "set_path");
		
		String strSource=parser.getAttributeValue(null, "src");
		
		widthAttr=new DynamicValue(host, "w", strWidth, 60, this, true);
		heightAttr=new DynamicValue(host, "h", strHeight, 60, this, true);
		countAttr=new DynamicValue(host, "count", strCount, 6, this, false);
		speekSecAttr=new DynamicValue(host, "speek_sec", strSpeekSec, 2.5f, this, true);
		moveRadiusAttr=new DynamicValue(host, "move_radius", strMoveRadius, 16, this, true);
		reduceSizeAttr=new DynamicValue(host, "reduce_size", strReduceSize, 3, this, true);
		setPathAttr=new DynamicValue(host, "set_path", strSetPath, 0, this, false);
		
		if(!TextUtils.isEmpty(strSource)){
			// A src starting with "@" names a variable, which is resolved through host.variables
			// before loading.
			if(strSource.charAt(0)=='@'){
				strSource=strSource.substring(1);
				strSource=host.variables.resolve(strSource);
			}
			
			image=host.loadBitmap(strSource, this, 3);
		}
		
		// set_path is checked only here, at load time. Parsing the path data moves the parser on
		// as far as the PathData block or endTag.
		if(setPathAttr.getValue()==1){
			parsePathData(parser, endTag);
		}
		
		return true;
	}

	
	@Override
	public boolean containsPoint(float x, float y) {
		return true;
	}

	@Override
	public void setPosition(float x, float y) {
		//不改变用户设置的位置
		
	}

	@Override
	public void onTouchUp(float dx, float dy) {
		// 不改变用户设置的位置
		
	}

	@Override
	public void onTouchDown(float sx, float sy) {
		// 不改变用户设置的缩放
		
	}

	@Override
	public void onTouchCancel(float rx, float ry) {
		// 不改变用户设置的旋转
		
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public void onClick() {
		
	}

	@Override
	public void onDoubleTap() {
		
	}


	@Override
	public void onValueChanged(String name, float value) {
		
	}

	
	public final void startEmitting(float x,float y){
		int countBefore=particles.size();
		
		spawnParticles(x, y);
		
		// A new UpdateThread starts only when the list was empty before spawning. A non-empty list
		// means a running thread is still stepping it.
		if(countBefore==0){
			emitting=true;
			
			(new UpdateThread()).start();
		}
	}
	
	
	public final void spawnParticles(float x,float y){
		synchronized (particles) {
			Particle particle=null;
			
			// count is read on every iteration, and a count of 0 or less spawns nothing.
			for(int i=0;i<(int)(countAttr.getValue());i++){
				particle=new Particle();
				particle.startX=x;
				particle.startY=y;
				particle.width=(widthAttr.getValue());
				particle.height=(heightAttr.getValue());
				particle.bounds=new Rect((int)x,(int)y,(int)(particle.width+x),(int)(particle.height+y));
				// Every particle shares the engine's single paint.
				particle.paint=emitter.getPaint();
				
				particles.add(particle);
			}
		}
	}
	
	
	public class UpdateThread extends Thread{
		@Override
		public void run() {
			super.run();
			
			while(emitting){
				// The lock is held for the whole update, so onDraw never sees a list that is only
				// partly stepped.
				synchronized (particles) {
					emitter.updateParticles(particles,ParticleView.this);
				
					if(particles.size()==0){
						emitting=false;
					
						//自动移除视图
						if(finishPending){
							host.touchLayout.removeChildView(ParticleView.this);
							finishPending=false;
						}
					}
				}
				
				// postInvalidate is used because this runs off the UI thread.
				postInvalidate();
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {	}							
			}
		}
	}
	
	
	
	public class TouchHandler implements OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int iAction=event.getAction();
			
			switch (iAction) {
			case MotionEvent.ACTION_DOWN:
				// Movement is measured from this touch-down point. Moves do not reset it, so once
				// the finger is more than 40 px away, every later move qualifies.
				touchX=event.getX();
				touchY=event.getY();
				
				break;
			case MotionEvent.ACTION_MOVE:
				handleMove(event);
				
				break;
			default:
				break;
			}
			
			// Every event is consumed.
			return true;
		}

		
		public final void handleMove(MotionEvent event){
			float x=event.getX();
			float y=event.getY();
			
			float fOffsetX=x-touchX;
			float fOffsetY=y-touchY;
			
			// For example, touching down at (100,100) and moving to (130,145) gives an offset of
			// 45 in y, which passes.
			if(Math.abs(fOffsetX)>40 || Math.abs(fOffsetY)>40){//moved far enough from the touch-down point
				// The first qualifying move only attaches the view, and emission starts on later
				// moves. If another ParticleView is already attached, finishPending stays false
				// and this view never emits.
				if(!finishPending){
					//自动挂载视图
					int childCount=host.touchLayout.getChildCount();
					boolean particleViewAttached=false;
					
					// A ParticleView already attached blocks a second attach.
					for(int i=0;i<childCount;i++){
						View view=host.touchLayout.getChildAt(i);
						
						if(view instanceof ParticleView){
							particleViewAttached=true;
						}
					}
					
					if(!particleViewAttached){
						host.touchLayout.addChildView(ParticleView.this);
						
						finishPending=true;
					}
				}else{//确保路径内
					// setPathAttr can be null if loadFromXml never ran. In that case emission is
					// not restricted.
					if(setPathAttr!=null && setPathAttr.getValue()==1 && !isInRange(x, y)) return;
					
					startEmitting(x, y);
				}
			}
		}
	}
	
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		particles.clear();
	}
	
	
	@Override
	public void onDraw(Canvas canvas) {
		synchronized (particles) {
			// Returning inside the synchronized block releases the lock.
			if(image==null) return;
			
			Bitmap bmp=image.getBitmap();
			if(bmp==null || bmp.isRecycled()) return;//防止canvas draw recycled bitmap bug
			
			for(int i=0;i<particles.size();i++){
				Particle pt=particles.get(i);
				
				// The bitmap is scaled into the particle's bounds, so it shrinks as its width and
				// height fall.
				canvas.drawBitmap(bmp, null, pt.bounds, pt.paint);
			}
		}
	}
	
	
	/**
	 * Returns true at the first PathData block whose ranges parse up to its closing tag, or at the
	 * closing endTag. It returns false at the end of the document or on an exception.
	 */
	public final boolean parsePathData(XmlPullParser parser, String endTag){
		try {
			while( (parser.next())!=XmlPullParser.END_DOCUMENT){
				switch(parser.getEventType()){
				case XmlPullParser.START_TAG:
					if(parser.getName().equals("PathData")){
						if(parseRanges(parser, "PathData")){
							return true;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if(parser.getName().equals(endTag)){
						return true;
					}
					
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	public final boolean parseRanges(XmlPullParser parser,String endTag){
		try {
			while( (parser.next())!=XmlPullParser.END_DOCUMENT){
				switch(parser.getEventType()){
				case XmlPullParser.START_TAG:
					if(parser.getName().equals("Range")){
						String strRect=parser.getAttributeValue(null, "rect");
						if(!TextUtils.isEmpty(strRect)){
							String[] pts=strRect.split(",");
							// rect is left,top,right,bottom in unscaled units, and any other field
							// count is ignored. For "10,20,110,70" with scale 2, the stored rect
							// is (20,40,220,140).
							if(pts.length==4){
								Rect r=new Rect();
								r.left=(int)(Float.parseFloat(pts[0])*host.scale);
								r.top=(int)(Float.parseFloat(pts[1])*host.scale);
								r.right=(int)(Float.parseFloat(pts[2])*host.scale);
								r.bottom=(int)(Float.parseFloat(pts[3])*host.scale);
								
								touchRanges.add(r);
							}
						}
						
					}
					
					break;
				case XmlPullParser.END_TAG:
					if(parser.getName().equals(endTag)){
						return true;
					}
					
					break;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	public final boolean isInRange(float x,float y){
		if(touchRanges.size()>0){
			for(Rect rect:touchRanges){
				// The edges are inclusive. With no ranges the method returns false, so set_path 1
				// with no PathData blocks all emission.
				if(x>=rect.left && x<=rect.right && y>=rect.top && y<=rect.bottom){
					return true;
				}
			}
		}
		
		return false;
	}

}
