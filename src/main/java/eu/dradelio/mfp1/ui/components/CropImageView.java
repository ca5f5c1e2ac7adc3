/*
 * Shows a bitmap behind a crop frame that the user pans with one finger and zooms with two, and
 * maps that frame into target image coordinates. onMeasure fits the bitmap's aspect ratio into the
 * measured size. onDraw derives the frame from those fitted sizes and the two ratios, picks a fit
 * mode on the first draw, and clamps the pan so the image keeps overlapping the frame. It also
 * records the image's on-screen bounds and centre. onTouch only updates offsetX, offsetY and scale
 * and invalidates, so computeCropRect and getImage read whatever rectangles the last onDraw left
 * behind.
 */
package eu.dradelio.mfp1.ui.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

/**
 * Registers itself as its own touch listener in init, so touches reach onTouch without outside
 * wiring.
 */
public class CropImageView extends View implements View.OnTouchListener {
  private final String androidNamespace = "http://schemas.android.com/apk/res/android";
  private Context context;
  private Bitmap bitmap;
  private Bitmap cachedBitmap;
  /**
   * imageRect holds the bitmap's on-screen bounds after the last draw; fullRect and innerRect are
   * the candidate frames for the two orientations, recomputed on every draw.
   */
  private Rect imageRect, cropRect, fullRect, innerRect;
  private Paint bitmapPaint, borderPaint, maskPaint;
  /**
   * downX/downY hold a point stored when a secondary pointer lifts; lastTouchX/lastTouchY hold the
   * adjusted raw position of the previous event; zero in both means none.
   */
  private float downX, downY,
          lastTouchX, lastTouchY;
  private Pair<Long, Long> tapTimes;
  /**
   * offsetX/offsetY are the pan in pixels relative to the centred fitted image;
   * fittedWidth/fittedHeight are the bitmap size fitted to the view by onMeasure; averageSize is
   * their mean and turns pinch pixels into scale steps.
   */
  private int width = 0,
          offsetX, offsetY,
          lastPinchDistance,
          averageSize,
          fittedWidth, fittedHeight;
  private int doubleTapDuration = 300;
  /**
   * User zoom, multiplied by the frame factor s1 in onDraw; it is clamped to minScale..maxScale
   * only while pinching, not when a refit sets it.
   */
  private float scale = 1.0f;
  private float maxScale = 2.0f;
  private float minScale = 0.2f;
  /**
   * expandRatio builds a long side from a short one and fitRatio a short side from a long one; the
   * defaults are reciprocals, and setRatios changes both without redrawing.
   */
  private float expandRatio = 1.5f;
  private float fitRatio = 2f / 3f;
  private boolean exporting = false;
  private boolean showBorder = true;

  private final int modeNone = 0;
  private final int modeSquare = 1;
  private final int modeFixed = 2;

  private final int stateIdle = 0;
  private final int stateOne = 1;
  private final int stateTwo = 2;

  /**
   * Starts at modeNone; the first onDraw replaces it with modeFixed or modeSquare, and toggleMode
   * swaps only between those two.
   */
  private int fitMode = 0;
  /**
   * Image centre in canvas coordinates, written by onDraw and read by computeCropRect.
   */
  private int focusX, focusY;
  /**
   * When true, the next onDraw recomputes scale to fit the image into the frame and then clears
   * it.
   */
  private boolean needsFit = false;

  public CropImageView(Context context) {
    super(context);
    this.context = context;
    init();
  }

  public CropImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    init();
  }

  public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    init();
  }

  public CropImageView(Context context, AttributeSet attrs, int defStyleAttr,
                       int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    this.context = context;
    init();
  }

  /*
  * returns integer distance between two points
  * */
  private int distance(PointF a, PointF b) {
    return (int) Math.sqrt(((b.x - a.x) * (b.x - a.x)) + ((b.y - a.y) * (b.y - a.y)));
  }

  private void init() {
    fitMode = modeNone;
    imageRect = new Rect();
    cropRect = new Rect();
    fullRect = new Rect();
    innerRect = new Rect();
    bitmapPaint = new Paint();
    borderPaint = new Paint();
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setColor(Color.LTGRAY);
    maskPaint = new Paint();
    maskPaint.setColor(0xc0000000);
    maskPaint.setAntiAlias(true);
    tapTimes = new Pair<Long, Long>(Long.valueOf(0), Long.valueOf(0));
    setOnTouchListener(this);
    exporting = false;
    showBorder = true;
    needsFit = true;
  }

  private void resetOffset() {
    offsetY = 0;
    offsetX = 0;
    scale = 1.0f;
  }

  private void resetPinchDistance() {
    lastPinchDistance = 0;
  }

  private void resetTouch() {
    downY = downX = 0;
  }

  /**
   * Maps the on-screen frame into a tw x th target that the image fills at the smaller axis ratio,
   * placing it by the frame centre's offset from the image centre; needs a prior onDraw. Example:
   * imageRect 400x300 with tw 800, th 600 gives sc 2, so a 200x100 frame centred 20 px left of
   * focusX becomes 400x200 centred at (360, 300), spanning 160..560 by 200..400.
   */
  public Rect computeCropRect( int tw, int th ) {
    Rect rc = new Rect();
    float sx = (float) tw / (float) ( imageRect.right - imageRect.left );
    float sy = (float) th / (float) ( imageRect.bottom - imageRect.top );
    float sc = Math.min( sx, sy );
    int cx0 = cropRect.centerX(), cy0 = cropRect.centerY();
    // Subtracted below, so a frame lying left of the image centre lands left of the target centre.
    int cx = (int)( (float)( focusX - cx0 ) * sc);
    int cy = (int)( (float)( focusY - cy0 ) * sc);
    int x0 = tw / 2, y0 = th / 2, x1 = x0 - cx, y1 = y0 - cy;
    // Half sizes are truncated after scaling, so an odd scaled side loses one pixel.
    rc.left = x1 - (int)(cropRect.width() * sc) / 2;
    rc.right = x1 + (int)(cropRect.width() * sc) / 2;
    rc.top = y1 - (int)(cropRect.height() * sc) / 2;
    rc.bottom = y1 + (int)(cropRect.height() * sc) / 2;
    float dimRatio;

    if (rc.width() > rc.height())
      dimRatio = (float) rc.height() / (float) rc.width();
    else
      dimRatio = (float) rc.width() / (float) rc.height();

    // if the rect is more elongated than fitRatio allows,
    // trim its longer side symmetrically.
    if (fitRatio > dimRatio) {
      // Continuing the example, 400x200 gives dimRatio 0.5, below 2/3, so the width becomes 200 *
      // 1.5 = 300 and 50 px come off each side, giving 210..510.
      if (rc.width() > rc.height()) {
        int indicatedWidth = (int) (rc.height() * expandRatio);
        int diff = rc.width() - indicatedWidth;
        rc.right = rc.right - diff/2;
        rc.left = rc.left + diff/2;
      } else {
        int indicatedHeight = (int) (rc.width() * expandRatio);
        int diff = rc.height() - indicatedHeight;
        rc.top = rc.top + diff/2;
        rc.bottom = rc.bottom - diff/2;
      }
    }
    return rc;
  }

  /**
   * From modeNone the mode is left alone and onDraw picks it; either way reset refits the image.
   */
  public void toggleMode() {
    if (fitMode == modeSquare)
      fitMode = modeFixed;
    else if (fitMode == modeFixed)
      fitMode = modeSquare;
    reset();
  }

  public void setRatios(float expand, float fit) {
    this.expandRatio = expand;
    this.fitRatio = fit;
  }

  public void reset() {
    offsetY = 0;
    offsetX = 0;
    scale = 1.0f;
    needsFit = true;
    invalidate();
  }

  /**
   * Sets exporting so onDraw skips all of its painting, then copies the drawing cache and cuts out
   * the cropRect region; cropRect must lie within the cached bitmap or Bitmap.createBitmap throws.
   */
  public Bitmap getImage() {
    exporting = true;
    invalidate();
    setDrawingCacheEnabled( true );
    cachedBitmap = Bitmap.createBitmap( getDrawingCache() );
    return Bitmap.createBitmap( cachedBitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height() );
  }

  public Point getImagePoint() {
    return new Point( offsetX, offsetY );
  }

  /**
   * Returns the Rect field that onDraw rewrites on every pass, not a copy.
   */
  public Rect getImageRect() {
    return imageRect;
  }

  public float getImageScale() {
    return scale;
  }

  /**
   * Rebuilds every rectangle from fittedWidth/fittedHeight on each pass, so it depends on
   * onMeasure having run with a bitmap; with no bitmap it draws nothing.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (bitmap == null)
      return;
    int fullWidth, fullHeight;
    // Example: fitted 1080x810 gives height 720, which fits, so fullRect is 1080x720; a height
    // above fittedHeight would instead rebuild the width from fittedHeight with expandRatio.
    fullWidth = fittedWidth;
    fullHeight = (int) (fittedWidth * fitRatio);
    if (fullHeight > fittedHeight) {
      fullHeight = fittedHeight;
      fullWidth = (int) (fittedHeight * expandRatio);
    }
    fullRect.set( canvas.getWidth() / 2 - fullWidth / 2, canvas.getHeight() / 2 - fullHeight / 2, canvas.getWidth() / 2 + fullWidth / 2, canvas.getHeight() / 2 + fullHeight / 2 );
    int innerWidth, innerHeight;
    // With fitted 1080x810, innerRect is 540x810.
    innerWidth = (int) (fittedHeight * fitRatio);
    innerHeight = fittedHeight;
    if (innerWidth > fittedWidth) {
      innerWidth = fittedWidth;
      innerHeight = (int) (fittedWidth * expandRatio);
    }
    innerRect.set( canvas.getWidth() / 2 - innerWidth / 2, canvas.getHeight() / 2 - innerHeight / 2, canvas.getWidth() / 2 + innerWidth / 2, canvas.getHeight() / 2 + innerHeight / 2 );
    // automatically set fit mode depending on rect area
    if (fitMode == modeNone) {
      // In that example 1080*720 = 777600 exceeds 540*810 = 437400, so modeFixed is chosen.
      if (fullRect.width() * fullRect.height() > innerRect.width() * innerRect.height())
        fitMode = modeFixed;
      else
        fitMode = modeSquare;
    }
    cropRect = fullRect;    // cropRect shares the same Rect instance as fullRect
    int cropWidth = cropRect.width(), cropHeight = cropRect.height();
    // s1 scales the frame to five sixths of the canvas width, with the integer division done
    // first: canvas 1080 gives 900, so a 1080-wide frame gives s1 of about 0.833 and becomes
    // 900x600.
    float s1 = ( (float) ( canvas.getWidth() * 5 / 6 ) ) / cropWidth;
    int x1, y1;
    x1 = canvas.getWidth() / 2 - (int)( cropWidth * s1 ) / 2;
    y1 = canvas.getHeight() / 2 - (int)( cropHeight * s1 ) / 2;
    cropRect.set( x1, y1, canvas.getWidth() / 2 + (int)( cropWidth * s1 ) / 2, canvas.getHeight() / 2 + (int)( cropHeight * s1 ) / 2 );
    // Square mode turns the frame on its side by swapping the scaled width and height; s1 is
    // rescaled by the width change and raised if needed so the fitted image at scale 1 is at least
    // as tall as the frame, e.g. 900x600 becomes 600x900 and s1 rises to 900/810.
    if (fitMode == modeSquare) {    // set cropRect
      int oldCropWidth = cropRect.width();
      cropRect.set( canvas.getWidth() / 2 - (int)( cropHeight * s1 ) / 2, canvas.getHeight() / 2 - (int)( cropWidth * s1 ) / 2, canvas.getWidth() / 2 + (int)( cropHeight * s1 ) / 2, canvas.getHeight() / 2 + (int)( cropWidth * s1 ) / 2 );
      int cropWidth1 = cropRect.width();
      int cropHeight1 = cropRect.height();
      s1 = s1 * cropWidth1 / oldCropWidth;
      if ( fittedHeight * s1 < (float) cropHeight1 )
        s1 = ( (float) cropHeight1 / (float) fittedHeight );
    }
    // Sets scale so the image at scale*s1 fits inside the frame on both axes; without showBorder
    // the current scale is kept, but needsFit is still cleared.
    if ( needsFit ) {
      if (showBorder) {
        if (fitMode == modeSquare) {
          scale = cropRect.width() / ( fittedWidth * s1 );
              if (scale * fittedHeight * s1 > cropRect.height() )
                scale = cropRect.height() / ( (float) fittedHeight * s1 );
        } else {
          scale = cropRect.height() / ( fittedHeight * s1 );
              if ( scale * fittedWidth * s1 > cropRect.width() )
                scale = cropRect.width() / ( (float) fittedWidth * s1 );
        }
      }
      needsFit = false;
    }
    float altScale;
    // altScale and altV are how many pixels the fitted image grows at scale*s1, split half per
    // side so zoom grows around the panned centre; width 400 at scale 1 and s1 1.25 grows by 100,
    // 50 per side.
    altScale = fittedWidth * scale * s1 - fittedWidth;
    float altV;
    altV = fittedHeight * scale * s1 - fittedHeight;
    int offUpAlt = 0;
    int offLeftAlt = 0;
    int offRightAlt = 0;
    if (altScale != 0)
      offLeftAlt = offRightAlt = (int) (altScale / 2);
    if (altV != 0)
      offUpAlt = (int) (altV / 2);
    int offLeft, offTop, offRight, offDown;
    // These edges are relative to the centred fitted image; adding (canvas size - fitted size)/2
    // turns them into canvas coordinates.
    offLeft = offsetX - offLeftAlt;
    offRight = offRightAlt + fittedWidth + offsetX;
    offTop = offsetY - offUpAlt;
    offDown = offUpAlt + fittedHeight + offsetY;
    int width = offRight - offLeft;
    int height = offDown - offTop;
    // An image edge that passes the opposite frame edge is pulled back to one pixel inside, and
    // offsetX/offsetY are rewritten so the clamp carries into later draws and touches.
    if (offLeft + (canvas.getWidth() - fittedWidth) / 2 >= cropRect.right) {
      offLeft = cropRect.right - (canvas.getWidth() - fittedWidth) / 2 - 1;
      offRight = offLeft + width;
      offsetX = offLeft + offRightAlt;
    }
    if (offRight + (canvas.getWidth() - fittedWidth) / 2 <= cropRect.left) {
      offRight = cropRect.left - (canvas.getWidth() - fittedWidth) / 2 + 1;
      offLeft = offRight - width;
      offsetX = offLeft + offLeftAlt;
    }
    if (offTop + (canvas.getHeight() - fittedHeight) / 2 >= cropRect.bottom) {
      offTop = cropRect.bottom - (canvas.getHeight() - fittedHeight) / 2 - 1;
      offDown = offTop + height;
      offsetY = offTop + offUpAlt;
    }
    if (offDown + (canvas.getHeight() - fittedHeight) / 2 <= cropRect.top) {
      offDown = cropRect.top - (canvas.getHeight() - fittedHeight) / 2 + 1;
      offTop = offDown - height;
      offsetY = offTop + offUpAlt;
    }
    // Image centre in canvas coordinates, kept for computeCropRect.
    int ccx = (offRight - offLeft) / 2;
    int ccy = (offDown - offTop) / 2;
    ccx += (canvas.getWidth() - fittedWidth) / 2;
    ccy += (canvas.getHeight() - fittedHeight) / 2;
    focusX = ccx + offLeft;
    focusY = ccy + offTop;
    imageRect.set( offLeft + (canvas.getWidth() - fittedWidth) / 2, offTop + (canvas.getHeight() - fittedHeight) / 2, offRight + (canvas.getWidth() - fittedWidth) / 2, offDown + (canvas.getHeight() - fittedHeight) / 2 );
    // While exporting, the geometry above is still updated but nothing is painted.
    if ( !exporting ) {
      // White under the frame shows where the image does not cover it; the four mask bands then
      // darken everything outside the frame, and the border is stroked last over both.
      borderPaint.setStyle( Paint.Style.FILL );
      borderPaint.setColor( 0xffffffff );
      canvas.drawRect( cropRect.left, cropRect.top, cropRect.right, cropRect.bottom, borderPaint );
      canvas.drawBitmap( bitmap, null, imageRect, bitmapPaint );
      canvas.drawRect( 0, 0, canvas.getWidth(), cropRect.top, maskPaint );
      canvas.drawRect( 0, cropRect.top, cropRect.left, cropRect.bottom, maskPaint );
      canvas.drawRect( cropRect.right, cropRect.top, canvas.getWidth(), cropRect.bottom, maskPaint );
      canvas.drawRect( 0, cropRect.bottom, canvas.getWidth(), canvas.getHeight(), maskPaint );
      borderPaint.setStyle( Paint.Style.STROKE );
      borderPaint.setColor( 0xffcccccc );
      borderPaint.setStrokeWidth( 2 );
      canvas.drawRect( cropRect.left, cropRect.top, cropRect.right, cropRect.bottom, borderPaint );
    }
  }

  /**
   * Keeps the size measured by super and only derives the fitted bitmap size, so a bitmap set
   * after layout is fitted at the next measure pass. Example: 1080x1920 with a 4000x3000 bitmap
   * gives 1080x810; a 3000x4000 bitmap gives 1080x1440.
   */
  @SuppressLint("DrawAllocation")
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (bitmap == null)
      return;
    int width, height;
    width = MeasureSpec.getSize( widthMeasureSpec );
    height = MeasureSpec.getSize( heightMeasureSpec );
    fittedWidth = width;
    fittedHeight = height;
    float bitmapHeight = bitmap.getHeight();
    float bitmapWidth = bitmap.getWidth();
    fittedWidth = width;
    fittedHeight = (int) ((float) fittedWidth * (bitmapHeight / bitmapWidth));
    if (fittedHeight > height) {
      fittedHeight = height;
      fittedWidth = (int) ((float) fittedHeight * (bitmapWidth / bitmapHeight));
    }
    averageSize = (int) (((float) fittedWidth + fittedHeight) / 2.0f);
    int viewPortWidth, viewPortHeight;
    viewPortWidth = fittedWidth;
    viewPortHeight = fittedHeight;
  }

  /**
   * Pans with raw screen coordinates but measures pinch distance in view-local ones; returns true,
   * consuming every event.
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    final int pointerCount = event.getPointerCount();
    float evX, evY;
    evX = event.getRawX();
    evY = event.getRawY();
    // A zero last position counts as no previous touch, so the first event gives a zero pan delta.
    boolean lastTouchWasUp = (lastTouchX == 0 && lastTouchY == 0);
    if ( lastTouchWasUp ) {
      lastTouchX= evX;
      lastTouchY =evY;
    }
    float altX = evX, altY = evY;
    // Once a secondary pointer has lifted, downX/downY are non-zero and altX/altY collapse to that
    // stored point, so single-finger moves add no pan until ACTION_DOWN or ACTION_UP clears it.
    if ( downX != 0f || downY != 0f ) {
      altX -= (evX - downX);
      altY -= (evY - downY);
    }
    switch ( event.getActionMasked() ) {
      case MotionEvent.ACTION_DOWN:
        resetTouch();
        // Shifts the previous down time into first and records the current one in second.
        tapTimes = new Pair<>( tapTimes.second, System.currentTimeMillis() );
        break;
      case MotionEvent.ACTION_UP:
        resetTouch();
        tapTimes.first.longValue();
        tapTimes.second.longValue();
        break;
      case MotionEvent.ACTION_MOVE:
        if ( pointerCount == 1 ) {
          // Pan follows the finger one-to-one in pixels; clearing the pinch distance makes the
          // next two-finger move start from a zero delta.
          offsetX += (int) (altX - lastTouchX);
          offsetY += (int) (altY - lastTouchY);
          resetPinchDistance();
        } else if ( pointerCount == 2 ) {
          int pinchDistanceCurrent = distance(
                  new PointF( event.getX( 0 ), event.getY( 0 ) )
                  , new PointF( event.getX( 1 ), event.getY( 1 ) ) );
          // The first two-finger move only records the distance. Example: averageSize 500 and a
          // spread from 200 to 250 px adds 0.1 to scale before clamping.
          if ( lastPinchDistance == 0 )
            lastPinchDistance = pinchDistanceCurrent;
          float pinchDelta = ( pinchDistanceCurrent - lastPinchDistance );
          scale += pinchDelta / ( averageSize );
          lastPinchDistance = pinchDistanceCurrent;
          if ( scale < minScale )
            scale = minScale;
          if ( scale > maxScale )
            scale = maxScale;
        } else
          resetPinchDistance();
        invalidate();
        break;
      case MotionEvent.ACTION_POINTER_UP:
        downX = altX;
        downY = altY;
        break;
    }
    lastTouchX = altX;
    lastTouchY = altY;
    return true;
  }

  public void setDoubleTapDuration( int i ) {
    doubleTapDuration = i;
  }

  public void setImageBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
    resetOffset();
  }

  public void setImageResourceId( int res ) {
    bitmap = BitmapFactory.decodeResource( context.getResources(), res );
    resetOffset();
  }

  public void setMaxScale( float i ) {
    maxScale = i;
  }

  public void setMinScale( float i ) {
    minScale = i;
  }

  public void setWidth( int i ) { width = i; }

  public void set_Border( boolean i ) {
    showBorder = i;
    invalidate();
  }
}
