/*
 * Draws a text string on an animated frame, either as one unwrapped line or wrapped through a
 * StaticLayout. parseAttributes reads colour, size, wrapping, alignment and the text source from
 * XML. The text comes from a TextFormatter or ValueExpression that calls back onTextChanged, and a
 * dynamic size calls back onValueChanged. onTextChanged measures the text, resizes the frame and
 * publishes the size as variables, then draw renders with the same paint. fontMetrics is read on
 * every measure, and parseAttributes sets it before creating the text source.
 */
package app.particles;

import app.settings.AnimationHost;
import expression.DynamicValue;
import expression.TextFormatter;
import expression.ValueExpression;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.xmlpull.v1.XmlPullParser;

public class TextWidget extends AnimatedFrame implements ValueExpression.ValueListener
{
    public TextPaint paint;
    public Paint.FontMetrics fontMetrics;

    public String text;

    public Layout.Alignment alignment;
    /**
     * When true, text wraps to the frame width through staticLayout; otherwise it is drawn on one
     * line at its natural width.
     */
    public boolean autoLineFeed = false;
    public StaticLayout staticLayout;

    public TextWidget(AnimationHost host)
    {
       super(host);
       paint = new TextPaint();
       paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onValueChanged(String name, float value) {
       // "size" is handled here, any other non-null name goes to the base class, and a null name
       // is ignored.
       if(name != null && name.equals("size"))
        {
            paint.setTextSize(value);
            // A later size re-measures the text with the new font metrics.
            fontMetrics = paint.getFontMetrics();
            if(text != null)
            {
                onTextChanged(text);
            }
        }
        else if(name != null)
        {
            super.onValueChanged(name, value);
        }

    }

    public boolean parseAttributes(XmlPullParser pullParser,String name)
    {
        parseAttributes(pullParser);

        try{


            String color = pullParser.getAttributeValue(null, "color");
            if (color != null) {
                paint.setColor(Color.parseColor(color));
            }

            String size = pullParser.getAttributeValue(null, "size");
            if (size != null) {
                // The size binding reports back through onValueChanged under the name "size".
                new DynamicValue(engineUtil,"size",size,0,this,true);
            }

            // Read after the colour and size are applied so that measuring uses this paint's
            // current metrics.
            fontMetrics = paint.getFontMetrics();

            String autoLineFeedStr = pullParser.getAttributeValue(null,"autoLineFeed");
            // Only the exact string "true" enables wrapping, and anything else, including absence,
            // disables it.
            if(autoLineFeedStr!=null && autoLineFeedStr.equals("true"))
            {
                autoLineFeed = true;
            }else{
                autoLineFeed = false;
            }

            String textAlign = pullParser.getAttributeValue(null,"textalign");
            // "center" maps to centred, "right" to ALIGN_OPPOSITE, and anything else or absent to
            // ALIGN_NORMAL.
            alignment = (textAlign!= null && textAlign.equals("center"))? Layout.Alignment.ALIGN_CENTER:((textAlign!= null && textAlign.equals("right"))? Layout.Alignment.ALIGN_OPPOSITE: Layout.Alignment.ALIGN_NORMAL);

            // format takes priority over textExp, and textExp over text; with none of them,
            // parsing fails.
            if(pullParser.getAttributeValue(null, "format") != null)
            {
                new TextFormatter(engineUtil, pullParser.getAttributeValue(null, "format"), pullParser.getAttributeValue(null, "paras"), this);
            }
            else
            {
                String text = pullParser.getAttributeValue(null, "textExp");
                if(text==null)
                {
                    text = pullParser.getAttributeValue(null, "text");
                }
                if(text != null)
                {
                    new ValueExpression(engineUtil, text, this);
                }
                else
                {
                    // Returning here skips parseUntilEnd.
                    return false;
                }

            }

        }catch (Throwable e){
            e.printStackTrace();
            // Any exception here, such as a colour string that Color.parseColor rejects, makes
            // parsing fail.
            return false;
        }

        return parseUntilEnd(pullParser, name);
    }

    @Override
    public void onTextChanged(String text) {

        // The literal string "null" is shown as empty text.
        if(text.equals("null"))
        {
            text = "";
        }

        this.text = text;

        if(!autoLineFeed)
        {
            // Width is truncated to int, and height is bottom minus top, so top -30 and bottom 8
            // give 38.
            int measuredWidth = (int) paint.measureText(text);
            int measuredHeight = (int) (fontMetrics.bottom - fontMetrics.top);
            setSize(measuredWidth, measuredHeight);
        }
        else
        {
            // With no positive width to wrap into, the text is sized as a single line.
            if(widthValue.getValue() <= 0)
            {
                int measuredWidth = (int) paint.measureText(text);
                int measuredHeight = (int) (fontMetrics.bottom - fontMetrics.top);
                setSize(measuredWidth, measuredHeight);
            }
            else
            {
                //容器宽度大于0
                // Empty text measures 0 here, which gives no lines below.
                int maxCharWid = (int) paint.measureText(text.substring(0,Math.min(1,text.length())));
                // Every character counts toward maxCharWid, the last one too.
                for(int i=1;i<text.length();i++)
                {
                    int charWidth = (int)paint.measureText(text.substring(i,i+1));
                    if(maxCharWid < charWidth)
                    {
                        maxCharWid = charWidth;
                    }
                }

                // The line estimate uses the widest single character, so it errs toward more
                // lines. For example, width 100 with a widest character of 12 gives 8 per line,
                // and 20 characters give ceil(20/8) = 3 lines. A width narrower than one character
                // still allows 1 per line.
                int maxCharCountOneLine = (int)(widthValue.getValue() / maxCharWid);
                if(maxCharCountOneLine <= 0)
                {
                    maxCharCountOneLine = 1;
                }
                int realLineCount = (int)Math.ceil(1.0f* text.length()/maxCharCountOneLine);

                int measuredWidth = (int)widthValue.getValue();
                int measuredHeight = (int)(fontMetrics.bottom - fontMetrics.top) * realLineCount;
                setSize(measuredWidth, measuredHeight);
            }

            // The layout is rebuilt on every text change at the current frame width, so draw shows
            // wrapping that matches the size just set.
            staticLayout = new StaticLayout(text,paint, (int)widthValue.getValue(), alignment, 1.0f,0.0f,true);
            forceLayout();
            postInvalidate();

        }

        // For a named widget, the size divided by engineUtil.scale is published as name.text_width
        // and name.text_height.
        if(name != null)
        {
            engineUtil.setVariable(name+".text_width", ""+(widthValue.getValue() / engineUtil.scale));
            engineUtil.setVariable(name+".text_height", ""+(heightValue.getValue() / engineUtil.scale));
		}
    }

    @Override
    public void draw(Canvas canvas){

        if(!autoLineFeed)
        {
            // The baseline sits at -top, so the top of the glyphs lands at y 0.
            canvas.drawText(text, 0, -fontMetrics.top, paint);
        }
        else
        {
            if(staticLayout != null)
            {
                staticLayout.draw(canvas);
            }
        }

    }

	@Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }
    @Override
    public boolean onSetAlpha(int alpha) {
        // Above KitKat, alpha is clamped to 0..255, applied to the paint, and true tells the view
        // that alpha is handled here. Otherwise false leaves alpha to the view.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT)
        {
            if(alpha<0)alpha = 0;
            if(alpha>255)alpha = 255;
            paint.setAlpha(alpha);
            return true;
        }
        return false;
    }
}
