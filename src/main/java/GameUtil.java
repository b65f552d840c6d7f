/*
 * Static helpers for the canvas code: key codes, bounded random numbers, hit tests, bitmap digits,
 * wrapped and scrolling text, image loading, outlined text and a mask with a round hole. Drawing
 * helpers leave the font, color or clip as they set them, except drawNumber, which resets the clip
 * to the full MainCanvas screen. wrapText measures with MainCanvas.font and builds the array that
 * drawLines pages through.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil  
{
	/**
	 * Soft and navigation keys use negative codes, while digit, star and hash codes equal their
	 * character values.
	 */
	public static final int keyLeftSoft=-6,keyRightSoft=-7;
	public static final int keyUp=-1,keyDown=-2,keyLeft=-3,keyRight=-4,keyFire=-5;
	public static final int keyGameA=-11, keySoftLeftAlt=-21,keySoftRightAlt=-22;
	public static final int digit1=49,digit2=50,digit3=51,digit4=52,digit5=53;
	public static final int digit6=54,digit7=55,digit8=56,digit9=57,digit0=48, keyStar=42, keyHash=35;
    
    static Random random=new Random();
    /**
     * Last line index of the text most recently drawn by drawLines or drawLinesHighlighted.
     */
    public  static int maxScroll;
    public static int randomInt(int min, int max)
    {
        // The unsigned shift keeps the remainder non-negative; min 3, max 5 gives a remainder of 0
        // to 2 and a result of 3 to 5.
        return ((random.nextInt()>>>1)%(max-min+1))+min;
    }
    
    public static boolean contains(int x, int y, int rx,int ry, int xw, int yh)
    {
        // Strict comparisons leave out the border: with rx 0 and xw 10, only x from 1 to 9 counts.
        if ((x > rx && x < (rx + xw)) && (y >ry && y < (ry + yh)))
                return true;
        else
            return false;
    }
    
    public static void drawNumber(Graphics g, Image img, String num, int x, int y)
    {
    	int n = 0;
        int imageHeight = img.getHeight();
        int imageWidth = img.getWidth() / 10;

    	for (int i = 0; i < num.length(); i++) 
        {
            n = num.charAt(i) - '0';
            g.setClip(x + i * imageWidth, y, imageWidth, imageHeight);
            // img holds ten equal glyphs for 0 to 9, and shifting it left by n cells puts glyph n
            // under clipped cell i: with width 8, i 2 and n 7, the clip starts at x+16 and the
            // image at x-40.
            g.drawImage(img, x + (i - n) * imageWidth, y, 0);			
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);	
        }
    }
    
    public static void drawDigits(Graphics g, Image img, String time, int x, int y, int offset)
    {
    	int n = 0;
        int imageHeight = img.getHeight();
        int imageWidth = img.getWidth() / 10;
        for (int i = 0; i < time.length(); i++) 
        {
            n = time.charAt(i) - '0';
            // Only half the image height is copied from source row offset, so offset picks one of
            // two digit rows.
            g.drawRegion(img, n * imageWidth, offset, imageWidth, imageHeight / 2 , 0, x + i * imageWidth, y, 0);
        }
    }

	
	public static int drawLines(Graphics g, String[] cText, int x, int y, int scroll, int numLines, Font font)
	{
		int startPos=scroll,lineSpace=2;
	
		g.setFont(font);
		// The start line is clamped to 0 through length-1 and returned so the caller can keep the
		// corrected scroll.
		if(startPos<=0)	
			startPos=(0);
		
		maxScroll=cText.length-1;
		if(startPos>=cText.length-1)	
			startPos=cText.length-1;
		int i=0;
		for(i=0;i< numLines && (i+startPos<cText.length);i++)
		  g.drawString(cText[i+startPos], x, y+i*(font.getHeight()+lineSpace), 0);	
		return startPos;
	}
	
	public static int drawLinesHighlighted(Graphics g, String[] cText, int x, int y, int scroll, int numLines, Font font)
	{
		int startPos=scroll,lineSpace=2;
	
		g.setFont(font);
		if(startPos<=0)	
			startPos=(0);
		
		maxScroll=cText.length-1;
		if(startPos>=cText.length-1)	
			startPos=cText.length-1;
		int i=0;
		for(i=0;i< numLines && (i+startPos<cText.length);i++)
		{
			// The top visible line is drawn blue and the rest black.
			if (i == 0)
			{
				g.setColor(0, 128, 255);
			} else {
				g.setColor(0, 0, 0);
			}
		  g.drawString(cText[i+startPos], x, y+i*(font.getHeight()+lineSpace), 0);	
		}
		return startPos;
	}
    
    /**
     * Equals Integer.MIN_VALUE.
     */
    public static final int minInt=0x80000000;
    
    public static String[] wrapText(String text, int width)
	{
		int linesTotal=0, startPos=0, letterWidth=0, word=1;
		// The negative start leaves each line's first character uncounted, as does the reset to 0
		// after each break.
		letterWidth=-(MainCanvas.font).charWidth(text.charAt(0));
		int cNum=0;
		Vector lines=new Vector();
		String temp;
        
		// The added newline forces out the last line.
		temp=text+'\n';
		
		for(int i=0;i < temp.length();i++)
		{
                        // '*' and '#' are measured as a full-width character
                        if (temp.charAt(i) == keyStar || temp.charAt(i) == keyHash) 
                            letterWidth += (MainCanvas.font).charWidth('陶');
                        else
                            letterWidth += (MainCanvas.font).charWidth(temp.charAt(i));
			
			// With width 30 and 10-pixel characters the count runs 0, 10, 20, 30, so the break
			// comes at the fourth character and the line holds three.
			if(letterWidth>=width||temp.charAt(i)=='\n')
			{
				lines.addElement(new String(temp.substring(startPos, (i))));
				startPos=i;
				if(temp.charAt(i)=='\n')
					startPos++;
				linesTotal++;
				letterWidth=0;
			}
		}
		
		String[] cStr=new String[lines.size()];
		
		for(int i=0;i<lines.size();i++)
		{ 
			cStr[i]=(String)lines.elementAt(i);
		}
		return cStr;
	} 


	public static Image loadImage(String name)
	{
		Image i=null;
		try 
		{
			// Returns null when loading fails.
			i = Image.createImage("/" + name + ".png");
		} 
		catch (IOException e) 
		{

		}
				
		return i;
	}   
    
	public static void drawOutlinedString(Graphics g, String s, int x, int y, int outlineColor, int fillColor, int anchor)
	{
		g.setFont(MainCanvas.font);
		g.setColor(outlineColor);
		// Four one-pixel shifted copies form the outline; the fill must come last to sit on top.
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(fillColor);
		g.drawString(s, x, y, anchor);
	}
    
    /**
     * Fills from (x, y) to (x2, y2) in the current color but leaves a disc of radius r at (xc,
     * yc): fillRect covers the bands above and below, and midpoint-circle steps draw each crossing
     * row from both edges to the circle.
     */
    public static void fillOutsideCircle(Graphics g, int x, int y, int x2, int y2, int xc, int yc, int r)
    {
    	int x_ = 0, y_ = r, p_xc = -1, p_yc = -1;
    	int p = 1 - r, d0 = 3, d1 = -2 * r + 5;

    	int xp = 0, xpi = 0, yi = 0, tmp = 0;
    	g.fillRect(x, y, x2 - x, yc - r - y);
    	g.fillRect(x, yc + r, x2 - x, y2 - (yc + r));
    	do
    	{
	    	xp = x_ + xc;
	    	xpi = xc - x_;
	    	yi = yc - y_;
	    	// p_yc and p_xc keep a row from being drawn twice when y_ or x_ holds between steps.
	    	if (p_yc != y_)
	    	{
		    	tmp = yc + y_;
		    	if (y_ > 0)
		    	{
			    	g.drawLine(x, yi, xpi, yi);
			    	g.drawLine(xp, yi, x2, yi);
			    	g.drawLine(x, tmp, xpi, tmp);
			    	g.drawLine(xp, tmp, x2, tmp);
		    	}
				else
				{
					g.drawLine(x, yc, xpi, yc);
			    	g.drawLine(xp, yc, x2, yc);
				}
				p_yc = y_;
	    	}
	    	if (p_xc != x_)
	    	{
		    	// Rows yc±x_ reach the circle at xc±y_; when x_ equals y_ they were drawn above.
		    	if (x_ != y_)
		    	{
			    	tmp = yc + x_;
		    		if (x_ > 0)
			    	{
						yi = yc - x_;
						g.drawLine(x, yi, xpi+x_-y_, yi);
						g.drawLine(xp+y_-x_, yi, x2, yi);
						g.drawLine(x, tmp, xpi+x_-y_, tmp);
						g.drawLine(xp+y_-x_, tmp, x2, tmp);
			    	}
					else
					{
						g.drawLine(x, yc, xpi+x_-y_, yc);
			    		g.drawLine(xp+y_-x_, yc, x2, yc);
					}
		    	}
				p_xc = x_;
	    	}

    		if (p < 0)
    		{
    			p += d0;
    			d0 += 2; d1 += 2;
    		}
    		else
    		{
    			p += d1;
    			d0 += 2; d1 += 4;
    			--y_;
    		}
    	}
    	while ((++x_) <= y_);
    }

    public static final int parseIntSafe(String s)
    {
    	try
		{
    		// Any failure, null included, yields minInt, which a real "-2147483648" also returns.
    		return Integer.parseInt(s);
		}
    	catch (Exception e)
		{
		}
		return minInt;
    }
    
    public static void fillBlock(Graphics g, int x, int y, int w, int h, int c)
	{
		// drawRGB with processAlpha true blends by c's alpha byte.
		int[] _gap = new int[w*h];
		for (int _i = 0; _i < _gap.length; _i++)
			_gap[_i] = c;
		g.drawRGB(_gap, 0, w, x, y, w, h, true);
	}
}
