/*
 * Keeps a lazily filled cache of PNG images addressed by index into imageNames, and a ring of 400
 * draw commands stored column-wise in parallel arrays. Each add method writes one command's fields
 * into the slot at queueIndex, tags it with a shape type and calls advanceQueue, which records the
 * slot in queueOrder and moves queueIndex on, wrapping to 0 after slot 399. drawShape later
 * replays one slot onto a Graphics by its shape type, reading only the fields that type uses, and
 * image commands fetch their image through the same cache. The cache and the queue are static, so
 * every caller shares one of each.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DrawQueue
{

	public static final int LIMIT = 200;

	/**
	 * Position in this array is the image id used by getImage, imageCache and the ID_ constants;
	 * its 91 names give ids 0 to 90, and each name is loaded from /images/<name>.png.
	 */
	public static final String[] imageNames =
	{
		"back", "bg0", "bg1", "bg2", "bg3", "bg4", "bg5", 
		"blood", "bomb", "charge", "charge2", "charge3", "charge4", "charge5", "chars", "cp", 
		"dizzy", "dust", "end", "frame", "hit", "hitNum", "i0", "i1", "i2", "i3", "i4", "i5", "i6", 
		"iconFrame", "icons", "icons1", "interface0", "light", "lightEff", "menu", "menuFrame", 
		"monternet", "name", "nameFrame", "num", "openBg", "openChar", "openDeck", "player", 
		"r0", "r1", "r2", "r3", "r4", "r5", "road0", "road1", "road2", "road3", "road4", "road5", 
		"rotate", "round", "roundNum", "s0", "s1", "s2", "s3", "s4", "s5", "s6", "shadow", 
		"shot0", "shot2", "shot3", "shot4", "shot5", "shot6", "shot7", "sign", "skill", "sound", 
		"starEffect", "start", "stick", "time", "VSbg", "VSChar", "wind","r0ex","r1ex","r2ex","r3ex","r4ex","r5ex"
	};
	/**
	 * Each ID_n equals n, an index into imageNames, so inserting or reordering names shifts which
	 * image every constant selects.
	 */
	public static final byte ID_0=0;
	public static final byte ID_1=1;
	public static final byte ID_2=2;
	public static final byte ID_3=3;
	public static final byte ID_4=4;
	public static final byte ID_5=5;
	public static final byte ID_6=6;
	public static final byte ID_7=7;
	public static final byte ID_8=8;
	public static final byte ID_9=9;
	public static final byte ID_10=10;
	public static final byte ID_11=11;
	public static final byte ID_12=12;
	public static final byte ID_13=13;
	public static final byte ID_14=14;
	public static final byte ID_15=15;
	public static final byte ID_16=16;
	public static final byte ID_17=17;
	public static final byte ID_18=18;
	public static final byte ID_19=19;
	public static final byte ID_20=20;
	public static final byte ID_21=21;
	public static final byte ID_22=22;
	public static final byte ID_23=23;
	public static final byte ID_24=24;
	public static final byte ID_25=25;
	public static final byte ID_26=26;
	public static final byte ID_27=27;
	public static final byte ID_28=28;
	public static final byte ID_29=29;
	public static final byte ID_30=30;
	public static final byte ID_31=31;
	public static final byte ID_32=32;
	public static final byte ID_33=33;
	public static final byte ID_34=34;
	public static final byte ID_35=35;
	public static final byte ID_36=36;
	public static final byte ID_37=37;
	public static final byte ID_38=38;
	public static final byte ID_39=39;
	public static final byte ID_40=40;
	public static final byte ID_41=41;
	public static final byte ID_42=42;
	public static final byte ID_43=43;
	public static final byte ID_44=44;
	public static final byte ID_45=45;
	public static final byte ID_46=46;
	public static final byte ID_47=47;
	public static final byte ID_48=48;
	public static final byte ID_49=49;
	public static final byte ID_50=50;
	public static final byte ID_51=51;
	public static final byte ID_52=52;
    public static final byte ID_53=53;
    public static final byte ID_54=54;
    public static final byte ID_55=55;
    public static final byte ID_56=56;
    public static final byte ID_57=57;
    public static final byte ID_58=58;
    public static final byte ID_59=59;
    public static final byte ID_60=60;
    public static final byte ID_61=61;
    public static final byte ID_62=62;
    public static final byte ID_63=63;
    public static final byte ID_64=64;
    public static final byte ID_65=65;
    public static final byte ID_66=66;
    public static final byte ID_67=67;
    public static final byte ID_68=68;
    public static final byte ID_69=69;
    public static final byte ID_70=70;
    public static final byte ID_71=71;
    public static final byte ID_72=72;
    public static final byte ID_73=73;
    public static final byte ID_74=74;
    public static final byte ID_75=75;
    public static final byte ID_76=76;
    public static final byte ID_77=77;
    public static final byte ID_78=78;
    public static final byte ID_79=79;
    public static final byte ID_80=80;
    public static final byte ID_81=81;
    public static final byte ID_82=82;
    public static final byte ID_83=83;
    public static final byte ID_84=84;
    public static final byte ID_85=85;
    public static final byte ID_86=86;
    public static final byte ID_87=87;
    public static final byte ID_88=88;
    public static final byte ID_89=89;
    public static final byte ID_90=90;
	
	/**
	 * Values are combinations of the Graphics anchor bits: 20 is TOP|LEFT, 36 is BOTTOM|LEFT and
	 * 17 is TOP|HCENTER.
	 */
	public static final int ANCHOR_TOP_LEFT=20;
	public static final int ANCHOR_BOTTOM_LEFT=36;
	public static final int ANCHOR_TOP_HCENTER=17;
	
	

	/**
	 * One slot per name; null means not yet loaded or cleared, and getImage fills it on demand.
	 */
	private static Image[] imageCache = new Image[imageNames.length];

	/**
	 * Codes stored in shapeType and dispatched on by drawShape, which also handles 4 for text and
	 * 5 for image regions; the image add methods set 5 directly.
	 */
	public static final byte SHAPE_ROUND_RECT = 0;
	public static final byte SHAPE_RECT = 1;
	public static final byte SHAPE_ARC = 2;
	public static final byte SHAPE_LINE = 3;

	/**
	 * Transform codes kept in the queue; drawImageRegion maps them to the matching Sprite
	 * transforms, and any other value draws untransformed.
	 */
	public static final byte TRANS_NONE = 0;
	public static final byte TRANS_MIRROR = 1;
	public static final byte TRANS_MIRROR_ROT180 = 2;
	public static final byte TRANS_ROT180 = 3;

	public static final int QUEUE_SIZE = 400;
	/**
	 * Slot the next add method writes into; it cycles through 0..QUEUE_SIZE-1, so after 400
	 * commands the oldest slot is overwritten.
	 */
	static int queueIndex=0;
	/**
	 * queueOrder[k] is the slot of the k-th command added since queueCount was last zero.
	 */
	public static int[] queueOrder = new int[QUEUE_SIZE];
	public static short queueCount=0;
	/**
	 * Source rectangle within the image, used only by image commands of type 5.
	 */
	static short[] srcX=new short[QUEUE_SIZE];
	static short[] srcY=new short[QUEUE_SIZE];
	static short[] srcW=new short[QUEUE_SIZE];
	static short[] srcH=new short[QUEUE_SIZE];
	/**
	 * Destination point; for types 0 to 2 sizeW and sizeH are width and height, while for a line
	 * of type 3 they hold the end point.
	 */
	static short[] posX = new short[QUEUE_SIZE];
	static short[] posY = new short[QUEUE_SIZE];
	static short[] sizeW = new short[QUEUE_SIZE];
	static short[] sizeH = new short[QUEUE_SIZE];
	/**
	 * Corner arc sizes for round rects, or the start and arc angles when drawShape draws an arc.
	 */
	static short[] arcW = new short[QUEUE_SIZE];
	static short[] arcH = new short[QUEUE_SIZE];
	/**
	 * The caller's ex value per slot; Tracker passes 0 for its background fill and 10 for its
	 * full-screen flashes.
	 */
	static short[] extra=new short[QUEUE_SIZE];
	static short[] imageId=new short[QUEUE_SIZE];
	/**
	 * Graphics anchor per slot; for rects, round rects and arcs drawShape also uses it to decide
	 * whether posY is the top or the bottom edge.
	 */
	static int[] style = new int[QUEUE_SIZE];
	/**
	 * Holds the TRANS_ code passed as trans to the image add methods.
	 */
	static byte[] alpha=new byte[QUEUE_SIZE];
	static boolean[] filled = new boolean[QUEUE_SIZE];
	static int[] color = new int[QUEUE_SIZE];
	/**
	 * Text for type 4 commands; drawShape nulls the entry after drawing so the queue does not keep
	 * the string.
	 */
	static String[] texts = new String[QUEUE_SIZE];
	static byte[] shapeType = new byte[QUEUE_SIZE];

	public static final byte ALIGN_15 = 15;
	public static final byte ALIGN_14 = 14;
	public static final byte ALIGN_13 = 13;
	public static final byte ALIGN_12 = 12;
	public static final byte ALIGN_11 = 11;
	public static final byte ALIGN_10 = 10;
	public static final byte ALIGN_9 = 9;
	public static final byte ALIGN_8 = 8;
	public static final byte ALIGN_7 = 7;
	public static final byte ALIGN_6 = 6;
	public static final byte ALIGN_5 = 5;
	public static final byte ALIGN_4 = 4;
	public static final byte ALIGN_3 = 3;
	public static final byte ALIGN_2 = 2;
	public static final byte ALIGN_1 = 1;
	public static final byte ALIGN_0 = 0;

	/**
	 * Returns the cached image for id, loading it from its file on first use. If loading fails the
	 * slot stays null, so null is returned and the next call tries the file again; id must lie in
	 * 0..imageNames.length-1.
	 */
	public static Image getImage(int id)
	{
		Image image = imageCache[id];
		if (image == null)
		{
			imageCache[id] = DrawQueue.loadImage(imageNames[id]);
			image = imageCache[id];
		}
		return image;
	}

	/**
	 * Puts a caller-made image, such as one from createImage, into slot id; getImage then returns
	 * it instead of loading the file until the slot is cleared.
	 */
	public static void setImage(Image img, int id)
	{
		imageCache[id] = img;
	}

	/**
	 * Reads a byte as 0..255: for -1 the int is -1 and adding 256 gives 255, while 0..127 pass
	 * through unchanged.
	 */
	public static int toUnsigned(byte signed)
	{
		int unsigned = signed;
		if (signed < 0)
		{
			unsigned += 256;
		}
		return unsigned;
	}

	public static Image createImage(int w, int h)
	{
		return Image.createImage(w, h);
	}

	public static Image loadImage(String name)
	{
		try
		{
			// Errors such as a missing resource are caught below and become a null return rather
			// than an exception.
			return Image.createImage("/images/" + name + ".png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static void clearImage(int id)
	{
		// Dropping the reference lets the image be reclaimed; a later getImage reloads it from its
		// file, so an image placed by setImage is lost.
		imageCache[id] = null;
	}

	public static void clearAllImages()
	{
		for (int j = 0; j < imageCache.length; j++)
		{
			clearImage(j);
		}
	}

	/**
	 * Stores a text command; drawShape draws text only when type is 4, and the anchor kept in
	 * style goes to Graphics.drawString.
	 */
	public static void addText(byte type, String txt, int x, int y, int anchor,
        int clr,int ex)
	{
        texts[queueIndex]=txt;
        shapeType[queueIndex] = type;
        posX[queueIndex] = (short)x;
        posY[queueIndex] = (short)y;
        style[queueIndex] = anchor;
        color[queueIndex]=clr;
        extra[queueIndex] = (short)ex;
        advanceQueue();
	}

	/**
	 * Stores size, arc sizes and the fill flag; drawShape draws the slot as a round rect only when
	 * type is SHAPE_ROUND_RECT.
	 */
	public static void addRoundRect(byte type, int x, int y, int w, int h,
        int arcWidth, int arcHeight, boolean fill, int anchor, int clr,int ex)
	{
		if (fits(x, y, w, h, anchor) )
		{
            shapeType[queueIndex] = type;
            posX[queueIndex] = (short)x;
            posY[queueIndex] = (short)y;
            sizeW[queueIndex] = (short)w;
            sizeH[queueIndex] = (short)h;
            arcW[queueIndex] = (short)arcWidth;
            arcH[queueIndex] = (short)arcHeight;
            filled[queueIndex] = fill;
            style[queueIndex] = anchor;
            color[queueIndex] = clr;
            extra[queueIndex] = (short)ex;
            advanceQueue();
		}
	}

	/**
	 * Stores the second point itself in sizeW and sizeH rather than a size, which is what
	 * drawShape's line case reads; the size x2-x, y2-y is computed only for fits.
	 */
	public static void addShape(byte type, int x, int y, int x2, int y2,
        int anchor, int clr, int ex)
	{
		if (fits(x, y, x2 - x, y2 - y, anchor) )
		{
            shapeType[queueIndex] = type;
            posX[queueIndex] = (short) x;
            posY[queueIndex] = (short) y;
            sizeW[queueIndex] = (short) x2;
            sizeH[queueIndex] = (short) y2;
            style[queueIndex] = anchor;
            color[queueIndex] =clr;
            extra[queueIndex] =(short) ex;
            advanceQueue();
		}
	}

	/**
	 * Tracker uses this for its full-screen rect fills; the anchor and fill flag decide how
	 * drawShape places and paints the shape.
	 */
	public static void addFilledShape(byte type, int x, int y, int w, int h,
        boolean fill, int anchor, int clr, int ex)
	{
		if (fits(x, y, w, h, anchor) )
		{
            shapeType[queueIndex] = type;
            posX[queueIndex] = (short) x;
            posY[queueIndex] = (short) y;
            sizeW[queueIndex] = (short) w;
            sizeH[queueIndex] = (short) h;
            style[queueIndex] = anchor;
            color[queueIndex] = clr;
            filled[queueIndex] = fill;
            extra[queueIndex] = (short) ex;
            advanceQueue();
		}
	}

    public static void addImage(int id, int x, int y,int anchor,
            byte trans, int ex)
    {
	// getImage is called for the size, so the image must load here, and the whole image becomes
	// the source region with origin 0,0.
	if(fits(x, y, getImage(id).getWidth(), getImage(id).getHeight(), anchor))
	{
	    imageId[queueIndex]=(short)id;
	    posX[queueIndex] =(short)x;
	    posY[queueIndex] =(short)y;
	    srcX[queueIndex] =0;
	    srcY[queueIndex] =0;
	    srcW[queueIndex] =(short)getImage(id).getWidth();
	    srcH[queueIndex] =(short)getImage(id).getHeight();
	    style[queueIndex] =anchor;
	    alpha[queueIndex]=trans;
	    extra[queueIndex] =(short)ex;
	    // Type 5 makes drawShape route the slot to drawImageRegion.
	    shapeType[queueIndex] =5;
	    advanceQueue();
	}
    }

    public static void addImagePart
    (int id, int x, int y,int regX,int regY,int regW,int regH, int anchor,
     byte trans, int ex)
    {
		// Copies only the requested region of image id; the image itself is not loaded until the
		// slot is drawn.
		if (fits(x, y, regW, regH, anchor) )
		{
	    imageId[queueIndex]=(short)id;
	    posX[queueIndex] =(short)x;
	    posY[queueIndex] =(short)y;
	    srcX[queueIndex] =(short)regX;
	    srcY[queueIndex] =(short)regY;
	    srcW[queueIndex] =(short)regW;
	    srcH[queueIndex] =(short)regH;
	    style[queueIndex] =anchor;
	    alpha[queueIndex]=trans;
	    extra[queueIndex] =(short)ex;
	    shapeType[queueIndex] =5;
	    advanceQueue();
		}
    }

    public static void addImageBytes
    (int id, int x, int y,byte[] region,int anchor,byte trans, int ex)
    {
		// region is {x, y, w, h}; as bytes each entry is read signed, so values run -128..127.
		if (fits(x, y, region[2], region[3], anchor) )
		{
	    imageId[queueIndex]=(short)id;
	    posX[queueIndex] =(short)x;
	    posY[queueIndex] =(short)y;
	    srcX[queueIndex] =(short)region[0];
	    srcY[queueIndex] =(short)region[1];
	    srcW[queueIndex] =(short)region[2];
	    srcH[queueIndex] =(short)region[3];
	    style[queueIndex] =anchor;
	    alpha[queueIndex]=trans;
	    extra[queueIndex] =(short)ex;
	    shapeType[queueIndex] =5;
	    advanceQueue();
		}
    }

    public static void addImageShorts
    (int id, int x, int y,short[] region,int anchor,byte trans, int ex)
    {
		// Same as addImageBytes with a short region array, copied without casts.
		if (fits(x, y, region[2], region[3], anchor) )
		{
	    imageId[queueIndex]=(short)id;
	    posX[queueIndex] =(short)x;
	    posY[queueIndex] =(short)y;
	    srcX[queueIndex] =region[0];
	    srcY[queueIndex] =region[1];
	    srcW[queueIndex] =region[2];
	    srcH[queueIndex] =region[3];
	    style[queueIndex] =anchor;
	    alpha[queueIndex]=trans;
	    extra[queueIndex] =(short)ex;
	    shapeType[queueIndex] =5;
	    advanceQueue();
		}
    }

    public static void addImageInts
    (int id, int x, int y,int[] region,int anchor,byte trans, int ex)
    {
		// int region entries are cast to short, so each must fit in -32768..32767 to keep its
		// value.
		if (fits(x, y, region[2], region[3], anchor) )
		{
	    imageId[queueIndex]=(short)id;
	    posX[queueIndex] =(short)x;
	    posY[queueIndex] =(short)y;
	    srcX[queueIndex] =(short)region[0];
	    srcY[queueIndex] =(short)region[1];
	    srcW[queueIndex] =(short)region[2];
	    srcH[queueIndex] =(short)region[3];
	    style[queueIndex] =anchor;
	    alpha[queueIndex]=trans;
	    extra[queueIndex] =(short)ex;
	    shapeType[queueIndex] =5;
	    advanceQueue();
		}
    }

    public static final boolean fits(int x, int y, int w, int h,
        int anchor)
	{
		return true;
	}

	/**
	 * Tests two rectangles whose y is the bottom edge, each extending h upward. For (0,10,5,5) and
	 * (3,12,5,5): 0<8, 5>3, 10>7 and 5<12, so they overlap; touching edges count as apart because
	 * every test is strict.
	 */
	public static boolean overlaps(int x, int y, int w, int h, int x2,
        int y2, int w2, int h2)
	{
		return x < x2 + w2 && x + w > x2 && y > y2 - h2 && y - h < y2;
	}

	public static void drawText(Graphics g, String text, int x, int y,
        int anchor, int clr)
	{
		g.setColor(clr);
		g.drawString(text, x, y, anchor);
	}
	
        /**
         * Runs after a command's fields are written: it records the slot in queueOrder before
         * moving queueIndex, so the order entry matches the slot just filled.
         */
        private static void advanceQueue()
        {
	    queueOrder[queueCount++] = queueIndex;
	    if (++queueIndex == QUEUE_SIZE)
	    {
		queueIndex = 0;
	    }
        }

        public static void drawShape(Graphics g, int i)
        {
        // For rects, round rects and arcs any anchor other than exactly TOP|LEFT (20) treats posY
        // as the bottom edge; with posY 100 and height 30 the shape starts at y 70.
        int startLine = posY[i];
        switch(shapeType[i])
        {
		  case(0):
			if(style[i]!=(16 | 4))
			{
			startLine = posY[i] - sizeH[i];
			}
		    g.setColor(color[i]);
            if(filled[i])
            {
			g.fillRoundRect(posX[i], startLine, sizeW[i], sizeH[i],
			arcW[i], arcH[i]);
            }
            else
            {
			g.drawRoundRect(posX[i], startLine, sizeW[i], sizeH[i],
			arcW[i], arcH[i]);
            }
        break;
		  case(1):
			if(style[i]!=(16 | 4))
			{
			startLine = posY[i] - sizeH[i];
			}
		    g.setColor(color[i]);
            if(filled[i])
            {
			g.fillRect(posX[i], startLine, sizeW[i], sizeH[i]);
            }
            else
            {
			g.drawRect(posX[i], startLine, sizeW[i], sizeH[i]);
            }
        break;
		  case(2):
			if(style[i]!=(16 | 4))
			{
			startLine = posY[i] - sizeH[i];
			}
		    g.setColor(color[i]);
            if(filled[i])
            {
			g.fillArc(posX[i], startLine, sizeW[i], sizeH[i],
			arcW[i], arcH[i]);
            }
            else
            {
			g.drawArc(posX[i], startLine, sizeW[i], sizeH[i],
			arcW[i], arcH[i]);
            }
		break;
		  case(3):
		    g.setColor(color[i]);
		    // sizeW and sizeH here are the end point stored by addShape.
		    g.drawLine(posX[i],posY[i],sizeW[i],sizeH[i]);
        break;
		  case(4):
	            drawText(g,texts[i],posX[i],posY[i],style[i],color[i]);
            	    texts[i]=null;
	        break;
		  case(5):
			drawImageRegion(g, imageId[i], posX[i], posY[i],
            srcX[i],srcY[i],srcW[i],srcH[i], style[i],alpha[i]);
		break;
	}
    }

	/**
	 * Draws part of an image with a Sprite transform. The region is trimmed at the image's right
	 * and bottom edges, and nothing is drawn if the trimmed size is not positive or the origin is
	 * negative.
	 */
	public static void drawImageRegion(Graphics g, int id, int x, int y,
        int sx, int sy, int sw, int sh, int anchor, int trans)
	{
        Image source = getImage(id);
        int rotate = 0;
        // Code 0 and any unknown value keep rotate at 0, which is Sprite.TRANS_NONE.
        switch (trans)
        {
            case (1):
                rotate = Sprite.TRANS_MIRROR;
                break;
            case (2):
                rotate = Sprite.TRANS_MIRROR_ROT180;
                break;
            case (3):
                rotate = Sprite.TRANS_ROT180;
                break;
        }

		// Clamp the region to the image bounds
		if(sx+sw>=source.getWidth())
		{
			// With image width 64, sx 50 and sw 20, sw becomes 14 so the region ends at the image
			// edge.
			sw=source.getWidth()-sx;
		}
		if(sy+sh>=source.getHeight())
		{
			sh=source.getHeight()-sy;
		}
		// drawRegion rejects source regions that fall outside the image, so such regions are
		// skipped here instead.
		if((sw>0)&&(sh>0)&&(sx>=0)&&(sy>=0))
		{
		g.drawRegion(source, sx, sy, sw, sh, rotate, x, y, anchor);
		}
	}

  /**
   * Reads bit b of value, counting from 0 at the low end: for value 5 (binary 101) and b 2, 5>>2
   * is 1, so the result is true.
   */
  public static boolean isBitSet(short value, byte b)
	{
		return ((value >> b) & 1) == 1;
	}

}
