/*
 * BookmarkManager subclass that draws on an LCDUI Graphics surface. It slices two sprite sheets
 * after init, draws scaled thumbnails or the app icon into rectangles, and paints hexagonal dots
 * and rounded bars. Each drawing method takes the surface as Object, draws nothing unless it is a
 * Graphics, and then returns -1 where it returns a value. Thumbnail drawing needs the inherited
 * thumbnails cache and falls back to the scaled app icon.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteLayer extends BookmarkManager
{

	private Sprite lightSprite = null;
	private Sprite statusSprite = null;
	/**
	 * Cache index of the scaled app icon that drawRegion last added as a fallback; it starts at 0.
	 */
	private Integer cachedImageId = new Integer ( 0 );

	/**
	 * Runs after the superclass init and only when the thumbnail cache exists. Both sheets are
	 * scaled to a frame height of half the screen's getIconSize (17/80 of its width). The light
	 * sheet has 2 frames and the status sheet 4, e.g. width 240 gives 25x25 frames.
	 */
	public void init() 
	{
		super.init();

		if (thumbnails == null)
		{
			return;
		}

		int size = ( screen.getIconSize() >> 1 );
		Image image = null;

		try 
		{
			image = Image.createImage ( "/lls.png" );
			image = (Image) ThumbnailCache.scale ( new PixelImage ( image ), size * 2, size, true ).getImage();
		} 
		catch ( IOException e )
		{
		}

		if ( image != null ) 
		{
			lightSprite = new Sprite ( image, image.getWidth() / 2, image.getHeight() );
			lightSprite.setRefPixelPosition ( 0, 0 );
		}

		try 
		{
			image = Image.createImage ( "/status.png" );
			image = (Image) ThumbnailCache.scale ( new PixelImage ( image ), size * 4, size, true).getImage();
		} 
		catch ( IOException e )
		{
		}

		if ( image != null ) 
		{
			statusSprite = new Sprite ( image, image.getWidth() / 4, image.getHeight() );
			statusSprite.setRefPixelPosition ( 0, 0 );
		}
	}

	public SpriteLayer ( BaseScreen screen )
	{
		super ( screen );
	}

	/**
	 * When this object is the store, AppResources.getStoredVersion reports this code and the about
	 * screen appends it to the version.
	 */
	protected byte getPlatformCode()
	{
		return 6;
	}

	public final Object getLightSprite()
	{
		return lightSprite;
	}

	public final Object getStatusSprite()
	{
		return statusSprite;
	}

	/**
	 * Centres an image in the box from start to end. It tries the thumbnail at index, then the
	 * cached fallback, then the app icon scaled to the box. That scaled icon is added to the cache
	 * so later calls find it through cachedImageId. Returns 0 after drawing, and -1 with no
	 * Graphics, no cache, no icon or failed scaling. Example: a 40x30 box with a 30x30 image draws
	 * it 5 px right of start.
	 */
	public final int drawRegion ( Object surface, Integer index, Point2 start, Point2 end )
	{
		if ( ( surface instanceof Graphics )
			&& ( thumbnails != null ) )
		{
		}
		else
		{
			return -1;
		}

		int width = end.x - start.x;
		int height = end.y - start.y;

		PixelImage previewCopy = null;
		if ( ( ( previewCopy = thumbnails.getScaledThumbnail ( index, width, height ) ) == null ) &&
				( ( previewCopy = thumbnails.getScaledThumbnail ( cachedImageId, width, height ) ) == null ) )
		{
			PixelImage defaultIcon = null;
			if ( ( defaultIcon = getAppIcon() ) == null )
			{
				return -1;
			}
			else
			{
				previewCopy = ThumbnailCache.scale ( defaultIcon, width, height, true );
				if ( previewCopy == null )
				{
					return -1;
				}
				else
				{
					cachedImageId = new Integer ( thumbnails.addBitmap ( previewCopy ) );
				}
			}
		}

		int offsetX = (width - previewCopy.getWidth()) / 2;
		int offsetY = (height - previewCopy.getHeight()) / 2;

		int startX = offsetX + start.x;
		int startY = offsetY + start.y;

		( ( Graphics ) surface ).drawImage ( ( Image )previewCopy.getImage(), startX, startY, Graphics.TOP | Graphics.LEFT );

		return 0;
	} 

	/**
	 * Draws a hexagon with points at top and bottom around point. Its vertices lie radius above
	 * and below and size/2 to each side, with radius = size*10000/17320 in integer arithmetic.
	 * Example size 20: halfSize 10, radius 11, halfRadius 5, so the vertices run (x, y-11), (x-10,
	 * y-5), (x-10, y+5), (x, y+11), (x+10, y+5), (x+10, y-5). State 1 fills it in black as a top
	 * triangle, a middle rectangle and a bottom triangle; other states outline it in light grey
	 * only while radius exceeds 1.
	 */
	protected final void fillDot ( Object surface, Point2 point, int size, int state )
	{
		int halfSize = size >> 1;
		int radius = (size * 10000 / 17320);
		int halfRadius = radius >> 1;
		int graphColor = 0x00CCCCCC;

		Point2[] pointArray = new Point2[] { 
						new Point2(), 
						new Point2(), 
						new Point2(), 
						new Point2(), 
						new Point2(), 
						new Point2() 
			};

		if ( surface instanceof Graphics )
		{
		}
		else
		{
			return;
		}

		pointArray [ 0 ].set ( point.x, point.y - radius );
		pointArray [ 1 ].set ( point.x - halfSize, point.y - halfRadius );
		pointArray [ 2 ].set ( point.x - halfSize, point.y + halfRadius );
		pointArray [ 3 ].set ( point.x, point.y + radius );
		pointArray [ 4 ].set ( point.x + halfSize, point.y + halfRadius );
		pointArray [ 5 ].set ( point.x + halfSize, point.y - halfRadius );

		if ( state == 1 ) 
		{
			( (Graphics) surface ).setColor ( 0 );

	                (  (Graphics) surface  ).fillTriangle ( pointArray[0].x, 
					pointArray[0].y, 
					pointArray[1].x, 
					pointArray[1].y,
					pointArray[5].x,
					pointArray[5].y
				);
	
			(	(Graphics) surface  ).fillRect ( pointArray[1].x,
					pointArray[1].y,
					pointArray[4].x - pointArray[1].x,
					pointArray[4].y - pointArray[1].y
				);

	                (  (Graphics) surface  ).fillTriangle ( pointArray[2].x,
					pointArray[2].y,
					pointArray[4].x,
					pointArray[4].y,
					pointArray[3].x,
					pointArray[3].y
				);
		}
		else if ( radius > 1 ) 
		{
			  (  (Graphics) surface  ).setColor ( graphColor );

			// Five edges join consecutive vertices; the closing edge from vertex 5 back to 0
			// follows the loop.
			for ( int i = 0; i < 5; i++ ) 
			{
			    (  (Graphics) surface  ).drawLine ( pointArray [ i ].x, 
					pointArray [ i ].y, 
					pointArray [ i + 1 ].x, 
					pointArray [ i + 1 ].y
				);
			}

			  (  (Graphics) surface  ).drawLine ( 
				pointArray [ 5 ].x, 
				pointArray [ 5 ].y, 
				pointArray [ 0 ].x, 
				pointArray [ 0 ].y 
			);
		}
	}

	/**
	 * Draws a framed rounded box: a black rounded rectangle over p1 to p2, then a white one inset
	 * by stroke on every side, leaving a black border stroke pixels wide. Strokes below 2 double
	 * the arc. Example stroke 4, arc 6: the outer arc is 8, and the inner box is 8 px smaller in
	 * each dimension with arc 4.
	 */
	protected final int fillBar ( Object surface, Point2 p1, Point2 p2, int stroke, int arc )
	{
		int width;
		int height;

		if ( ! ( surface instanceof Graphics ) ) 
		{
			return -1;
		}

		width = p2.x - p1.x;
		height = p2.y - p1.y;

		if ( stroke < 2 )
		{
			arc = arc << 1;
		}
			
		( (Graphics) surface ).setColor ( 0 );				
		(  (Graphics) surface  ).fillRoundRect ( p1.x, p1.y, width, height, arc + ( stroke >> 1 ), arc + ( stroke >> 1 ) );

		( (Graphics) surface ).setColor ( 0x00FFFFFF );
		(  (Graphics) surface  ).fillRoundRect ( p1.x + stroke, p1.y + stroke, width - ( stroke << 1 ), height - ( stroke << 1 ), arc - ( stroke >> 1 ), arc - ( stroke >> 1 ) );

		return 0;
	}

	/**
	 * Works like drawRegion, but it loads the thumbnail the store indexes for keys and needs store
	 * set. When no thumbnail loads, the app icon is scaled for this call only and not added to the
	 * cache.
	 */
	protected final int drawBitmap ( Object surface, byte[] keys, Point2 p1, Point2 p2 )
	{
		if ( ( surface instanceof Graphics )
			&& ( thumbnails != null )
			&& ( store != null ) )
		{
		}
		else
		{
			return -1;
		}

		PixelImage previewCopy;
		int width = p2.x - p1.x;
		int height = p2.y - p1.y;

		if ( ( previewCopy = thumbnails.loadScaledThumbnail ( store.findIndex ( keys ), width, height ) ) == null ) 
		{
			PixelImage defaultIcon = null;
			if ( ( defaultIcon = getAppIcon() ) == null ) 
			{
				return -1;
			} 
			else 
			{
				previewCopy = ThumbnailCache.scale ( 
					defaultIcon, 
					width, 
					height, 
					true 
				);
			}
		}

		int offsetX = (width - previewCopy.getWidth()) / 2;
		int offsetY = (height - previewCopy.getHeight()) / 2;

		int startX = offsetX + p1.x;
		int startY = offsetY + p1.y;

		(  (Graphics) surface  ).drawImage ( 
			(Image) previewCopy.getImage(), 
			startX, 
			startY, 
			Graphics.TOP | Graphics.LEFT 
		);
 
		return 0;
	} 
}
