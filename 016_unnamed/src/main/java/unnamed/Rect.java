/*
 * Mutable rectangle kept as origin plus width and height, grown in place to a bounding box by
 * expandTo and unionWith.
 */
package unnamed;

public final class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect( Rect that )
    {
	x = that.x;
	y = that.y;
	width = that.width;
	height = that.height;
    }

    /**
     * The values named right and bottom are stored unchanged as width and height.
     */
    public Rect( int left, int top, int right, int bottom )
    {
	x = left;
	y = top;
	width = right;
	height = bottom;
    }


    /**
     * Grows to the bounding box, e.g. {0,0,4,4} with (2,2,5,1) gives x 0, y 0, width max(4,7) = 7,
     * height 4.
     */
    public final void expandTo( int left, int top, int right, int bottom )
    {
	int nX = Math.min( x, left );
	int nY = Math.min( y, top );
	int nWidth = Math.max( x + width, left + right ) - nX;
	int nHeight = Math.max( y + height, top + bottom ) - nY;

	x = nX;
	y = nY;
	width = nWidth;
	height = nHeight;
    }

    public final void unionWith( Rect that )
    {
	// A null argument leaves the rectangle unchanged.
	if( null != that )
        {
	    expandTo( that.x, that.y, that.width, that.height );
        }
    }

    public final String toString()
    {
	return new StringBuffer().append( "{x=" ).append( x ).append( ", y=" ).append( y ).append( ", width=" ).append( width ).append( ", height=" ).append( height ).append( '}' ).toString();
    }

}
