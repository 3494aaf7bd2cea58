/*
 * Draws an integer as a row of per-digit bitmaps. parseXml builds ten file names from the src
 * attribute, loads them into digits, and binds a "number" DynamicValue that reports to this view.
 * Each change of "number" goes through onValueChanged to updateSize, which resizes the frame to
 * fit the digits. draw walks the same decimal string and places each bitmap left to right, and
 * onSetAlpha feeds a lazily created paint used by draw.
 */
package app.particles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

import org.xmlpull.v1.XmlPullParser;

import app.listener.BitmapInfo;
import app.settings.AnimationHost;
import expression.DynamicValue;

/**
 * 图片数字
 */
public class ImageDigitView extends AnimatedFrame {
	
	public Paint paint=null;
	
	/**
	 * Indexed by digit value 0 to 9, and a slot stays null when its file could not be loaded.
	 */
	public BitmapInfo[] digits=new BitmapInfo[10];
	
	public DynamicValue numberValue;
	
	public String imageBase;
	public String imageSuffix;
	
	
	public ImageDigitView(AnimationHost host) {
		super(host);
		
		
	}
	
	@Override
	public void onValueChanged(String key, float value) {
		if(key.equals("number")){
			this.updateSize();
		}else{
			super.onValueChanged(key, value);
		}
	}
	
	

	public boolean parseXml(XmlPullParser parser, String endTag) {
		parseAttributes(parser);
		
		try {
			String imageSource=parser.getAttributeValue(null, "src");
			
			// The name is split at the last dot, so src "img/n.png" gives base "img/n" and suffix
			// ".png", and digit 7 loads "img/n_7.png".
			int p1=imageSource.lastIndexOf('.');
			this.imageBase=imageSource.substring(0, p1);
			this.imageSuffix=imageSource.substring(p1);
			
			numberValue=new DynamicValue(engineUtil, "number", parser.getAttributeValue(null, "number"), 0, null, false);
			
			for(int i=0;i<10;i++){
				try {
					digits[i]=engineUtil.loadBitmap(imageBase+"_"+i+imageSuffix, this, 3);
				} catch (Exception e) {
					// Loading stops at the first failure, so only the digits before it get a
					// bitmap.
					break;
				}
			}
			
			numberValue.addListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return parseUntilEnd(parser, endTag);
	}

	
	
	/**
	 * The size is the summed width of the digit bitmaps and the tallest height among them. For a
	 * value of 42.9 the cast gives "42", and the widths of digits 4 and 2 are added.
	 */
	public final void updateSize(){
		try {
			String strVal=((int)numberValue.getValue())+"";
			int iWidth=0,iHeight=0;
			
			for(int i=0;i<strVal.length();i++){
				int pos=strVal.charAt(i)-'0';
				iWidth+=digits[pos].getWidth();
				if(iHeight<digits[pos].getHeight()) iHeight=digits[pos].getHeight();
			}
			
			this.setSize(iWidth, iHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	@Override
	public void draw(Canvas canvas) {
		try {
			String strVal=((int)numberValue.getValue())+"";
			int iOffset=0;
			
			for(int i=0;i<strVal.length();i++){
				int pos=strVal.charAt(i)-'0';
				
				Bitmap bmp=digits[pos].getBitmap();
				if(bmp!=null){
					canvas.drawBitmap(bmp, iOffset, 0, paint);
					iOffset+=bmp.getWidth();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	@Override
	public boolean onSetAlpha(int value) {
		
		// On KITKAT and lower it returns false and leaves the paint unchanged.
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT) return false;
		
		if(paint==null){
			paint=new Paint();
			paint.setAntiAlias(true);
		}
		
		// The alpha is clamped to the 0 to 255 range that Paint accepts.
		if(value<0) value=0;
		if(value>255) value=255;
		paint.setAlpha(value);
		
		return true;
	}

}
