/*
 * Moves particles along random cubic Bezier curves and shrinks them each step. updateParticles
 * gives a particle a new curve when its progress is 0, advances it by the view's speed attribute,
 * and writes the point it reaches into its bounds. A particle whose size reaches zero is removed
 * through the iterator. The same Random serves every helper, and all particles share one blurred
 * paint.
 */
package app.particles;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ParticleEngine {
	
	public Random random;
	
	public Paint paint;
	
	
	public ParticleEngine(){
		random=new Random();
		
		initPaint();
	}
	
	
	/**
	 * 随机取n或-n
	 */
	public final int randomSign(int n){
		boolean bPlus=random.nextBoolean();
		
		return bPlus?n:-n;
	}
	
	/**
	 * 取0~n的随机值
	 * f不为0时取0~n/4
	 */
	public final int randomScaled(int n,int f){
		return random.nextInt(f!=0?(n/4):n);
	}
	
	
	
	/**
	 * 发射器引用的画刷
	 */
	public Paint getPaint(){
		return paint;
	}
	
	/**
	 * 三次贝塞尔曲线计算公式 
	 */
	public final Point bezierPoint(float t,Point p0,Point p1,Point p2,Point p3){
		float h1,h2,h3,h4,h5;
		
		h1=1-t;
		h2=t*t;
		h3=h1*h1;
		h4=h3*h1;
		h5=h2*t;
		
		Point target=new Point((int)(p0.x*h4),(int)(p0.y*h4));
		
		float k=h3*3*t;
		target.x=(int)(target.x+p1.x*k);
		target.y=(int)(target.y+k*p1.y);
        
		k=h1*3*h2;
		target.x=(int)(target.x+p2.x*k);
		target.y=(int)(target.y+k*p2.y);
        
		target.x=(int)(target.x+p3.x*h5);
		target.y=(int)(target.y+h5*p3.y);
		
		return target;
	}
	
	
	public void updateParticles(List<Particle> particles,ParticleView view){
		if(view==null) return;
		
		for (Iterator<Particle> iterator = particles.iterator(); iterator.hasNext();) {
			Particle particle = iterator.next();
			
			// Because random.nextInt(15) is 0 one time in 15, the duration is sometimes drawn from
			// the full frameDelay/4 range and usually from a quarter of it. The +1 keeps it above
			// 0.
			if(particle.duration==0) particle.duration=randomScaled(view.frameDelay/4,random.nextInt(15))+1;//贝塞尔每步的范围
			
			if(particle.progress==0){
				//生成贝塞尔曲线控制点
				// At least 1: a move_radius wider than the frame delay would give nextInt(0).
				int controlRadius=Math.max(1,(int)(view.frameDelay/view.moveRadiusAttr.getValue()));
				
				particle.center=new Point((int)particle.startX,(int)particle.startY);
				particle.endPoint=randomPointOnCircle(particle.center.x, particle.center.y, (int)particle.duration);
				particle.controlPoint1=randomPointOnCircle(particle.center.x, particle.center.y, random.nextInt(controlRadius));
				particle.controlPoint2=randomPointOnCircle(particle.endPoint.x, particle.endPoint.y, random.nextInt(controlRadius));
			}
			
			//生成下一步坐标
			particle.progress+=view.speekSecAttr.getValue();//移动步骤
			Point p=bezierPoint(particle.progress/particle.duration, particle.center, particle.controlPoint1, particle.controlPoint2, particle.endPoint);
			
			// Setting width and height to 0 here makes the size check below remove the particle in
			// this same pass.
			if(particle.progress>particle.duration){
				particle.progress=0;//重置，重复产生曲线
				
				particle.duration=0;
				
				particle.width=particle.height=0;
				
			}else if(particle.progress<=particle.duration){
				float fReduce=view.reduceSizeAttr.getValue();
				particle.width-=fReduce;
				particle.height-=fReduce;
			}
			
			//更新icon显示区域
			particle.bounds.left=p.x;
			particle.bounds.top=p.y;
			
			particle.bounds.right=p.x+(int)particle.width;
			particle.bounds.bottom=p.y+(int)particle.height;
			
			if(particle.width<=0 || particle.height<=0){
				iterator.remove();
			}
		}
	}
	
	
	
	/**
	 * 生成圆的边柩上随机像素点
	 */
	public final Point randomPointOnCircle(int cx,int cy,int r){
		if(r<=0) r=1;
		
		int iX=random.nextInt(r);
		
		int iY=(int)Math.sqrt(r*r-iX*iX);
		
		return new Point(cx+randomSign(iX),cy+randomSign(iY));
	}
	
	
	
	public final void initPaint(){
		paint=new Paint();
		
		paint.setAntiAlias(true);
		
		paint.setDither(true);
		
		paint.setStyle(Paint.Style.FILL);
		
		// The SOLID blur draws the shape plus a glow of radius 5 outside it.
		paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID));
	
	}

}
