/*
 * Shows one image through its own Matrix with zoom and pan, and draws over it a closed polygon
 * contour with a handle at each vertex and at each edge midpoint. Measuring sets the view size
 * and, through updateImageMatrix, the image size fitted by scaleType; zoom multiplies that base
 * size, scaleBy changes it around a focus, and checkAndSetTranslate and centerImage keep the image
 * from leaving gaps or drifting off. saveMatrixState snapshots matrix and sizes so that, after a
 * resize, updateImageMatrix can keep the same image point at the view center. A zoomTo issued
 * before the first draw is queued and replayed by onDraw. Contour points live in drawable pixel
 * coordinates and are drawn under the same matrix as the image.
 */
package com.e1c.mobile.recogn;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public final class ZoomContourView extends ImageView {

	public ZoomContourView(Context context) {
		super(context);
		setClickable(true);

		handleRadius = CaptureActivity.dpToPxFloat(context, 10);
		hitRadius = CaptureActivity.dpToPxFloat(context, 40);
		contourPaint = createContourPaint();
		pointPaint = createPointPaint();

		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener(this, 0));
		gestureDetector = new GestureDetector(getContext(), new GestureListener(this, 0));
		// Our setScaleType passes MATRIX only to the platform, so the platform draws through
		// imageMatrix while the scaleType field keeps driving the fitting.
		setImageMatrix(imageMatrix);
		setScaleType(ScaleType.MATRIX);

		setState(0);

		setOnTouchListener(new TouchListener(this, 0));
	}

	public final ScaleGestureDetector scaleDetector;
	public final GestureDetector gestureDetector;
	public ViewListener viewListener;
	/**
	 * The fitting mode used by updateImageMatrix and returned by getScaleType; the platform's own
	 * scale type stays MATRIX.
	 */
	public ImageView.ScaleType scaleType = ScaleType.FIT_CENTER;

	public static Paint createPointPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}

	/**
	 * Image size on screen at zoom 1, that is the drawable size times the fitted scale.
	 */
	public float baseImageWidth;
	public float baseImageHeight;
	public int viewWidth;
	public int viewHeight;
	/**
	 * Multiplier over the base size; scaleBy clamps it to 0.75 to 3.75 or 1 to 3 depending on
	 * stretchLimits.
	 */
	public float zoom = 1;
	/**
	 * Set by the first onDraw; until then zoomTo only stores its request in pendingZoom.
	 */
	public boolean ready;
	/**
	 * Once true, updateImageMatrix rebuilds the matrix from the saved snapshot instead of laying
	 * the image out fresh.
	 */
	public boolean laidOut;
	public PendingZoom pendingZoom;
	/**
	 * Shared scratch array written by most matrix methods, so any method must read the matrix into
	 * it again after calling another one.
	 */
	public final float[] matrixValues = new float[9];

	/**
	 * Drawable pixel coordinates; midPoints[i] is the middle of the edge from point i to point
	 * i+1, and the screen arrays have the same length and are refreshed on each draw.
	 */
	public PointF[] contourPoints;
	public PointF[] screenPoints;
	public PointF[] midPoints;
	public PointF[] screenMidPoints;
	public final Path contourPath = new Path();
	public final float handleRadius;
	public final float hitRadius;
	public final Paint contourPaint;
	public final Paint pointPaint;
	public int selectedIndex = -1;
	public int pressedIndex = -1;

	private float getImageWidth() {
		return baseImageWidth * zoom;
	}

	private float getImageHeight() {
		return baseImageHeight * zoom;
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// ready is set before replaying the pending zoom, because zoomTo would otherwise just
		// queue it again.
		this.ready = true;
		this.laidOut = true;
		if (this.pendingZoom != null) {
			PendingZoom pendingZoom = this.pendingZoom;
			this.zoomTo(pendingZoom.zoom, pendingZoom.scrollX, pendingZoom.scrollY, pendingZoom.scaleType);
			this.pendingZoom = null;
		}

		Drawable drawable;
		// With no drawable or a zero intrinsic size nothing is drawn, though ready and laidOut are
		// already set.
		if ((drawable = this.getDrawable()) == null || drawable.getIntrinsicWidth() == 0
			|| drawable.getIntrinsicHeight() == 0)
			return;

		int paddingLeft = this.getPaddingLeft();
		int paddingTop = this.getPaddingTop();
		if (this.imageMatrix == null && paddingTop == 0 && paddingLeft == 0) {
			drawable.draw(canvas);
		} else {
			int saveCount = canvas.save();
			if (this.getCropToPadding()) {
				int scrollX = this.getScrollX();
				int scrollY = this.getScrollY();
				canvas.clipRect(scrollX + paddingLeft,
					scrollY + paddingTop,
					scrollX + (this.getRight() - this.getLeft()) - this.getPaddingRight(),
					scrollY + (this.getBottom() - this.getTop()) - this.getPaddingBottom());
			}

			// Padding first, then the image matrix, so the drawable and the contour below share
			// drawable pixel coordinates.
			canvas.translate(paddingLeft, paddingTop);
			if (this.imageMatrix != null) {
				canvas.concat(this.imageMatrix);
			}

			drawable.draw(canvas);

			if (contourPoints != null) {
				contourPath.reset();

				// Screen position is translation plus coordinate times scale. With scale 0.5 and
				// translation (20, 40), the image point (100, 200) lands at (70, 140).
				imageMatrix.getValues(matrixValues);
				final float scaleX = matrixValues[Matrix.MSCALE_X];
				final float scaleY = matrixValues[Matrix.MSCALE_Y];
				final float translateX = matrixValues[Matrix.MTRANS_X];
				final float translateY = matrixValues[Matrix.MTRANS_Y];

				for (int i = 0; i < contourPoints.length; i++) {
					PointF point = contourPoints[i];
					PointF screenPoint = screenPoints[i];
					screenPoint.x = translateX + point.x * scaleX;
					screenPoint.y = translateY + point.y * scaleY;

					PointF midPoint = midPoints[i];
					PointF screenMidPoint = screenMidPoints[i];
					screenMidPoint.x = translateX + midPoint.x * scaleX;
					screenMidPoint.y = translateY + midPoint.y * scaleY;

					if (i == 0) {
						contourPath.moveTo(point.x, point.y);
					} else {
						contourPath.lineTo(point.x, point.y);
					}
				}
				// Joins the last point back to the first, so the outline is a closed polygon.
				contourPath.close();
				canvas.drawPath(contourPath, contourPaint);

				// Рисуем точки и middle точки
				float radius = handleRadius / scaleX;
				// The radius computed above is divided by the current scale, so handles keep
				// handleRadius pixels on screen at any zoom; with 30 px and scale 0.5 the circle
				// is 60 image units wide in radius.
				for (int i = 0; i < contourPoints.length; i++) {
					PointF point = contourPoints[i];
					canvas.drawCircle(point.x, point.y, radius, pointPaint);
					PointF midPoint = midPoints[i];
					canvas.drawCircle(midPoint.x, midPoint.y, radius, pointPaint);
				}
			}
			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.saveMatrixState();
	}

	public final Paint createContourPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(CaptureActivity.dpToPxFloat(getContext(), 2));
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}

	/**
	 * Edge i ends at point i+1, wrapping with the modulo; with 4 points, midpoint 3 lies between
	 * point 3 and point 0. midPoints must already have the same length as contourPoints.
	 */
	public final void updateMidPoints() {
		final int numPoints = contourPoints.length;
		for (int i = 0; i < numPoints; i++) {
			PointF p1 = contourPoints[i];
			PointF p2 = contourPoints[(i + 1) % numPoints];
			PointF mid = midPoints[i];
			mid.x = (p1.x + p2.x) / 2f;
			mid.y = (p1.y + p2.y) / 2f;
		}
	}

	public float getCurrentZoom() {
		return this.zoom;
	}

	/**
	 * globalScrollX and globalScrollY are fractions of the image, as returned by
	 * getScrollPosition. The matrix is rebuilt at zoom 1, scaled about the view center with the
	 * stretched limits, and its translation is then overwritten so that fraction of the image sits
	 * at the view center. With base width 1000, zoom 2, scrollX 0.5 and view width 800, the offset
	 * is 0.5*1000*2-400 = 600, so transX becomes -600.
	 */
	public final void zoomTo(float zoom, float globalScrollX, float globalScrollY, ImageView.ScaleType type) {
		if (this.ready) {
			if (type != this.scaleType) {
				// When ready, setScaleType calls back into zoomTo through setZoom; that nested
				// call sees the new type already stored, so it does not recurse again, and this
				// call then overwrites its result.
				this.setScaleType(type);
			}

			this.zoom = 1;
			this.updateImageMatrix();
			this.scaleBy(zoom, this.viewWidth / 2.0F, this.viewHeight / 2.0F, true);
			this.imageMatrix.getValues(this.matrixValues);
			float horizontalOffset = globalScrollX * baseImageWidth * this.zoom - this.viewWidth * 0.5F;
			float verticalOffset = globalScrollY * baseImageHeight * this.zoom - this.viewHeight * 0.5F;
			this.matrixValues[Matrix.MTRANS_X] = -horizontalOffset;
			this.matrixValues[Matrix.MTRANS_Y] = -verticalOffset;
			this.imageMatrix.setValues(this.matrixValues);
			this.checkAndSetTranslate();
			this.setImageMatrix(this.imageMatrix);
		} else {
			// Only the latest request is kept; onDraw replays it.
			this.pendingZoom = new PendingZoom(zoom, globalScrollX, globalScrollY, type);
		}

	}

	/**
	 * Copies the other view's zoom, center and scale type; does nothing when that view has no
	 * drawable.
	 */
	public void setZoom(ZoomContourView imageView) {
		PointF center = imageView.getScrollPosition();
		if (center != null) {
			this.zoomTo(imageView.getCurrentZoom(), center.x, center.y, imageView.getScaleType());
		}
	}

	/**
	 * Maps the view center into drawable coordinates, clamped to the drawable, then divides by the
	 * drawable size; a center at x 500 in a 2000-pixel-wide drawable gives 0.25.
	 */
	public PointF getScrollPosition() {
		Drawable drawable = this.getDrawable();
		if (drawable == null) {
			return null;
		} else {
			PointF point = new PointF();
			this.screenToImage(this.viewWidth / 2.0F, this.viewHeight / 2.0F, true, point);
			point.x /= drawable.getIntrinsicWidth();
			point.y /= drawable.getIntrinsicHeight();
			return point;
		}
	}

	/**
	 * Each axis takes the intrinsic size when unconstrained, the smaller of intrinsic and offered
	 * under AT_MOST, or the offered size when exact; a 3000-pixel drawable offered AT_MOST 1080
	 * gets 1080.
	 */
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = this.getDrawable();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int drawableWidth = drawable.getIntrinsicWidth();
			int finalWidth;
			switch (widthMode) {
				case MeasureSpec.UNSPECIFIED:
					finalWidth = drawableWidth;
					break;
				case MeasureSpec.AT_MOST:
					finalWidth = Math.min(drawableWidth, widthSize);
					break;
				default:
					finalWidth = widthSize;
			}

			this.viewWidth = finalWidth;
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			int drawableHeight = drawable.getIntrinsicHeight();
			int finalHeight;
			switch (heightMode) {
				case MeasureSpec.UNSPECIFIED:
					finalHeight = drawableHeight;
					break;
				case MeasureSpec.AT_MOST:
					finalHeight = Math.min(drawableHeight, heightSize);
					break;
				default:
					finalHeight = heightSize;
			}

			this.viewHeight = finalHeight;
			this.setMeasuredDimension(this.viewWidth, this.viewHeight);
			this.updateImageMatrix();
		} else {
			this.setMeasuredDimension(0, 0);
		}
	}

	/**
	 * Narrower than the view means no scrolling. Leftward stops once the left edge is within one
	 * pixel of the view edge, and rightward needs more than one pixel of image beyond the right
	 * edge.
	 */
	@Override
	public final boolean canScrollHorizontally(int direction) {
		this.imageMatrix.getValues(this.matrixValues);
		float imageX = this.matrixValues[Matrix.MTRANS_X];
		if (this.baseImageWidth * this.zoom < this.viewWidth) {
			return false;
		} else if (imageX >= -1.0F && direction < 0) {
			return false;
		} else {
			return Math.abs(imageX) + this.viewWidth + 1.0F < this.baseImageWidth * this.zoom || direction <= 0;
		}
	}

	/**
	 * Maps drawable pixels to view pixels; the code here only ever gives it scale and translation.
	 */
	public final Matrix imageMatrix = new Matrix();
	public int state = 0;
	/**
	 * Snapshot from saveMatrixState, read back by updateImageMatrix.
	 */
	public final Matrix savedMatrix = new Matrix();
	public float savedImageHeight;
	public float savedImageWidth;
	public int savedViewWidth;
	public int savedViewHeight;
	/**
	 * Last URI loaded, so the same Uri object is not decoded twice; setImageBitmap clears it.
	 */
	public Uri imageUri;

	/**
	 * Clamps the current translation on both axes and shifts the matrix by the difference, leaving
	 * the scale unchanged.
	 */
	public final void checkAndSetTranslate() {
		this.imageMatrix.getValues(this.matrixValues);
		float originalX = matrixValues[Matrix.MTRANS_X];
		float originalY = this.matrixValues[Matrix.MTRANS_Y];
		float newX = this.translateX(originalX);
		float newY = this.translateY(originalY);
		if (newX != originalX || newY != originalY) {
			this.imageMatrix.postTranslate(newX - originalX, newY - originalY);
		}

	}

	/**
	 * An image narrower than the view may sit anywhere from 0 to view minus image, so it stays
	 * fully inside; a wider one ranges from view minus image to 0, so no gap shows. With view 800
	 * and image 1200 the range is -400 to 0, and 50 becomes 0.
	 */
	private float translateX(float deltaX) {
		float minX;
		float maxX;
		if (this.baseImageWidth * this.zoom <= this.viewWidth) {
			minX = 0.0F;
			maxX = this.viewWidth - this.baseImageWidth * this.zoom;
		} else {
			minX = this.viewWidth - this.baseImageWidth * this.zoom;
			maxX = 0.0F;
		}
		if (deltaX < minX) {
			return minX;
		} else {
			return deltaX > maxX ? maxX : deltaX;
		}
	}

	/**
	 * Same rule as translateX, applied to heights.
	 */
	private float translateY(float deltaY) {
		float minY;
		float maxY;
		if (this.baseImageHeight * this.zoom <= this.viewHeight) {
			minY = 0;
			maxY = this.viewHeight - this.baseImageHeight * this.zoom;
		} else {
			minY = this.viewHeight - this.baseImageHeight * this.zoom;
			maxY = 0.0F;
		}
		if (deltaY < minY) {
			return minY;
		} else {
			return deltaY > maxY ? maxY : deltaY;
		}
	}

	/**
	 * After clamping, an axis where the image is smaller than the view is centered; a 600-pixel
	 * image in an 800-pixel view gets translation 100.
	 */
	public final void centerImage() {
		this.checkAndSetTranslate();
		this.imageMatrix.getValues(this.matrixValues);
		if (this.baseImageWidth * this.zoom < this.viewWidth) {
			this.matrixValues[Matrix.MTRANS_X] = (this.viewWidth - this.baseImageWidth * this.zoom) / 2.0F;
		}

		if (this.baseImageHeight * this.zoom < this.viewHeight) {
			this.matrixValues[Matrix.MTRANS_Y] = (this.viewHeight - this.baseImageHeight * this.zoom) / 2.0F;
		}

		this.imageMatrix.setValues(this.matrixValues);
	}

	/**
	 * Computes the fitted scale from scaleType. FIT_CENTER with view 1080x1920 and drawable
	 * 3000x4000 gives min(0.36, 0.48) = 0.36, a base size of 1080x1440 and a translation of (0,
	 * 240). CENTER_INSIDE never enlarges, because it is capped at 1.
	 */
	public final void updateImageMatrix() {
		Drawable drawable;
		if ((drawable = this.getDrawable()) != null && drawable.getIntrinsicWidth() != 0 && drawable.getIntrinsicHeight() != 0
			&& this.imageMatrix != null && this.savedMatrix != null) {
			int drawableWidth = drawable.getIntrinsicWidth();
			int drawableHeight = drawable.getIntrinsicHeight();
			float viewToImageWidthScale = (float)this.viewWidth / drawableWidth;
			float viewToImageHeightScale = (float)this.viewHeight / drawableHeight;
			float scaleX;
			float scaleY;
			switch (this.scaleType) {
				case CENTER_CROP:
					scaleX = scaleY = Math.max(viewToImageWidthScale, viewToImageHeightScale);
					break;
				case CENTER_INSIDE:
					scaleX = scaleY = Math.min(1.0F, Math.min(viewToImageWidthScale, viewToImageHeightScale));
					break;
				case FIT_XY:
					scaleX = viewToImageWidthScale;
					scaleY = viewToImageHeightScale;
					break;
				case FIT_CENTER:
					scaleX = scaleY = Math.min(viewToImageWidthScale, viewToImageHeightScale);
					break;
				case CENTER:
					scaleX = scaleY = 1.0F;
					break;
				case MATRIX:
				default:
					// setScaleType rejects FIT_START and FIT_END and never stores MATRIX in the
					// field, so this is reached only if the field is set directly.
					throw new UnsupportedOperationException("FIT_START and FIT_END are not supported");
			}

			float remainWidth = this.viewWidth - scaleX * drawableWidth;
			float remainHeight = this.viewHeight - scaleY * drawableHeight;
			this.baseImageWidth = this.viewWidth - remainWidth;
			this.baseImageHeight = this.viewHeight - remainHeight;
			boolean scaled = this.zoom != 1.0F;
			// Before the first draw and while unzoomed, the image is simply fitted and centered;
			// otherwise the scale comes from base size and zoom and the translation from the saved
			// snapshot.
			if (!scaled && !this.laidOut) {
				this.imageMatrix.setScale(scaleX, scaleY);
				this.imageMatrix.postTranslate(remainWidth / 2.0F, remainHeight / 2.0F);
				this.zoom = 1.0F;
			} else {
				// With no snapshot yet, one is taken first so centerAxis has sizes to work from.
				if (this.savedImageWidth == 0.0F || this.savedImageHeight == 0.0F) {
					this.saveMatrixState();
				}

				this.savedMatrix.getValues(this.matrixValues);
				this.matrixValues[Matrix.MSCALE_X] = this.baseImageWidth / drawableWidth * this.zoom;
				this.matrixValues[Matrix.MSCALE_Y] = this.baseImageHeight / drawableHeight * this.zoom;
				float transX = this.matrixValues[Matrix.MTRANS_X];
				this.centerAxis(Matrix.MTRANS_X, transX, this.savedImageWidth * this.zoom, this.getImageWidth(), this.savedViewWidth, this.viewWidth, drawableWidth);
				float transY = this.matrixValues[Matrix.MTRANS_Y];
				this.centerAxis(Matrix.MTRANS_Y, transY, this.savedImageHeight * this.zoom, this.getImageHeight(), this.savedViewHeight, this.viewHeight, drawableHeight);
				this.imageMatrix.setValues(this.matrixValues);
			}

			this.checkAndSetTranslate();
			this.setImageMatrix(this.imageMatrix);
		}
	}

	/**
	 * Writes the translation for one axis into matrixValues. An image smaller than the view is
	 * centered using the new scale, and a positive saved translation puts the image center at the
	 * view center. Otherwise the image point at the old view center is kept at the new one: saved
	 * view 800, translation -400 and scaled size 2000 give the fraction 0.4; on a 3000-pixel image
	 * in a 1200-pixel view that yields -(1200-600) = -600.
	 */
	public final void centerAxis(int axis, float currentTranslation, float scaledImageSize, float imageSizeOnScreen, int savedViewSize, int currentViewSize, int drawableSize) {
		float halfSavedViewSize;
		if (imageSizeOnScreen < currentViewSize) {
			this.matrixValues[axis] = (currentViewSize - drawableSize * this.matrixValues[axis == Matrix.MTRANS_X ? Matrix.MSCALE_X : Matrix.MSCALE_Y]) * 0.5F;
		} else if (currentTranslation > 0.0F) {
			this.matrixValues[axis] = -((imageSizeOnScreen - currentViewSize) * 0.5F);
		} else {
			halfSavedViewSize = savedViewSize * 0.5F;
			this.matrixValues[axis] = -((halfSavedViewSize + Math.abs(currentTranslation)) / scaledImageSize * imageSizeOnScreen - currentViewSize * 0.5F);
		}
	}

	/**
	 * Multiplies zoom by scale, and when that leaves the limits, clamps zoom and shrinks the
	 * factor to match. Zoom 2.5 times 1.5 without stretch limits gives zoom 3 and factor 1.2. The
	 * factor is applied about the focus point, then centerImage clamps and centers.
	 */
	public final void scaleBy(double scale, float focusX, float focusY, boolean stretchLimits) {
		float previousZoom = this.zoom;
		float minZoom;
		float maxZoom;
		if (stretchLimits) {
			minZoom = 0.75F;
			maxZoom = 3.75F;
		} else {
			minZoom = 1.0F;
			maxZoom = 3.0F;
		}
		float newZoom = (float)(previousZoom * scale);
		this.zoom = newZoom;
		// Clamp the zoom and reduce the applied factor accordingly
		if (newZoom > maxZoom) {
			this.zoom = maxZoom;
			scale = maxZoom / previousZoom;
		} else if (newZoom < minZoom) {
			this.zoom = minZoom;
			scale = minZoom / previousZoom;
		}
		float factor = (float)scale;
		this.imageMatrix.postScale(factor, factor, focusX, focusY);
		this.centerImage();
	}

	/**
	 * Skipped until the view has a nonzero size, so a snapshot never holds zero view sizes.
	 */
	public final void saveMatrixState() {
		if (this.imageMatrix != null && this.viewHeight != 0 && this.viewWidth != 0) {
			this.imageMatrix.getValues(this.matrixValues);
			this.savedMatrix.setValues(this.matrixValues);
			this.savedImageHeight = this.baseImageHeight;
			this.savedImageWidth = this.baseImageWidth;
			this.savedViewHeight = this.viewHeight;
			this.savedViewWidth = this.viewWidth;
		}
	}

	/**
	 * Inverts scale and translation; with allowExtended the result is clamped to the drawable
	 * bounds, which then needs a drawable. Screen (70, 140) at scale 0.5 and translation (20, 40)
	 * gives (100, 200).
	 */
	public final void screenToImage(float screenX, float screenY, boolean allowExtended, PointF result) {
		this.imageMatrix.getValues(this.matrixValues);
		float transX = this.matrixValues[Matrix.MTRANS_X];
		float transY = this.matrixValues[Matrix.MTRANS_Y];
		float scaleX = this.matrixValues[Matrix.MSCALE_X];
		float scaleY = this.matrixValues[Matrix.MSCALE_Y];
		float imageX = (screenX - transX) / scaleX;
		float imageY = (screenY - transY) / scaleY;
		if (allowExtended) {
			imageX = Math.min(Math.max(imageX, 0.0F), this.getDrawable().getIntrinsicWidth());
			imageY = Math.min(Math.max(imageY, 0.0F), this.getDrawable().getIntrinsicHeight());
		}

		result.set(imageX, imageY);
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Takes flat x,y pairs, needs at least two points and an even length, and clears the contour
	 * otherwise. Fresh arrays are allocated each time, and nothing here calls invalidate.
	 */
	public void setContour(float[] points) {
		if (points == null || points.length < 4 || points.length % 2 != 0) {
			contourPoints = null;
			return;
		}

		int pointCount = points.length / 2;
		contourPoints = new PointF[pointCount];
		screenPoints = new PointF[pointCount];
		midPoints = new PointF[pointCount];
		screenMidPoints = new PointF[pointCount];
		for (int i = 0; i < pointCount; i++) {
			contourPoints[i] = new PointF(points[i * 2], points[i * 2 +
				1]);
			screenPoints[i] = new PointF();
			midPoints[i] = new PointF();
			screenMidPoints[i] = new PointF();
		}

		updateMidPoints();
	}

	/**
	 * Returns a new flat x,y array, or null when no contour is set.
	 */
	public float[] getContour() {
		float[] points = null;
		if (contourPoints != null) {
			points = new float[contourPoints.length * 2];
			for (int i = 0; i < contourPoints.length; i++) {
				points[i * 2] = contourPoints[i].x;
				points[i * 2 + 1] = contourPoints[i].y;
			}
		}
		return points;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		imageUri = null;
		super.setImageBitmap(bitmap);
		saveMatrixState();
		updateImageMatrix();
		invalidate();
	}

	@Override
	public void setImageURI(Uri uri) {
		if (imageUri != uri) {
			imageUri = uri;
			BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), uri.getPath());
			// Target density equals the bitmap's own, so intrinsic size equals pixel size and
			// contour coordinates stay in image pixels. A file that does not decode leaves no image.
			if (bitmapDrawable.getBitmap() != null)
				bitmapDrawable.setTargetDensity(bitmapDrawable.getBitmap().getDensity());
			else
				bitmapDrawable = null;
			setImageDrawable(bitmapDrawable);
			saveMatrixState();
			updateImageMatrix();
			invalidate();
		}
	}

	@Override
	public void setScaleType(ScaleType type) {
		if (type == ScaleType.FIT_START || type == ScaleType.FIT_END) {
			throw new UnsupportedOperationException("FIT_START and FIT_END are not supported");
		} else if (type == ScaleType.MATRIX) {
			super.setScaleType(ScaleType.MATRIX);
		} else {
			this.scaleType = type;
			if (this.ready) {
				this.setZoom(this);
			}
		}
	}

	@Override
	public ScaleType getScaleType() {
		return this.scaleType;
	}

	/**
	 * Forward version of screenToImage; it overwrites the view's matrixValues.
	 */
	public static void imageToScreen(ZoomContourView view, float imageX, float imageY, PointF result) {
		view.imageMatrix.getValues(view.matrixValues);
		float[] values = view.matrixValues;
		float transX = values[Matrix.MTRANS_X];
		float screenX = imageX * values[Matrix.MSCALE_X] + transX;
		float transY = values[Matrix.MTRANS_Y];
		result.set(screenX, imageY * values[Matrix.MSCALE_Y] + transY);
	}

	/**
	 * Inclusive bounds test in drawable coordinates; it needs the view to have a drawable.
	 */
	public static boolean isInside(ZoomContourView view, PointF point) {
		return point.x >= 0.0F && point.y >= 0.0F && point.x <= view.getDrawable().getIntrinsicWidth()
			&& point.y <= view.getDrawable().getIntrinsicHeight();
	}

}
