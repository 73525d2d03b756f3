/*
 * Draws its image as a circle. The bitmap is painted through a BitmapShader onto a circle centered
 * in the view, with an optional fill drawn beneath and a border ring on top. Every image setter
 * converts its input to a bitmap and calls updateShader. updateShader rebuilds the paints, both
 * radii and the image bounds, then updateMatrix scales and centers the bitmap in the manner of
 * center crop. The ready and pendingSetup flags hold that work back until initView runs, because
 * superclass construction can already set an image.
 */
package com.nortator.procalendar.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nortator.procalendar.R;

public class CircleImage extends AppCompatImageView {
    /**
     * A ColorDrawable has no intrinsic size, so it is drawn into a 2x2 bitmap that the shader
     * stretches over the circle.
     */
    private static final int COLOR_BITMAP_SIZE = 2;
    private static final ImageView.ScaleType DEFAULT_SCALE_TYPE = ImageView.ScaleType.CENTER_CROP;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    private final RectF imageBounds = new RectF();
    private final RectF viewBounds = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final Paint imagePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private int borderColor = Color.BLACK;
    private int fillColor = Color.TRANSPARENT;

    private Bitmap bitmap;
    private ColorFilter colorFilter;
    /**
     * False until initView runs. Any updateShader call made before then only sets pendingSetup.
     */
    private boolean ready;
    private boolean pendingSetup;
    private BitmapShader shader;
    private int bitmapWidth;
    private int bitmapHeight;

    /**
     * Radius of the border stroke's center line, whereas circleRadius is the radius of the image
     * circle.
     */
    private float borderRadius;
    private float circleRadius;

    private boolean borderOverlay;
    private int borderWidth = 0;

    public CircleImage(Context context) {
        super(context);
        initView();
    }

    public CircleImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleImage, defStyleAttr, 0);

        borderOverlay = array.getBoolean(R.styleable.CircleImage_civ_border_overlay, false);
        borderWidth = array.getDimensionPixelSize(R.styleable.CircleImage_civ_border_width, 0);
        borderColor = array.getColor(R.styleable.CircleImage_civ_border_color, Color.BLACK);
        fillColor = array.getColor(R.styleable.CircleImage_civ_fill_color, Color.TRANSPARENT);

        array.recycle();

        initView();
    }

    public CircleImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView() {
        // Calls the superclass directly, because the override below only checks its argument and
        // never applies it.
        super.setScaleType(DEFAULT_SCALE_TYPE);
        ready = true;

        if (pendingSetup) {
            updateShader();
            pendingSetup = false;
        }
    }

    @Override
    public ImageView.ScaleType getScaleType() {
        return DEFAULT_SCALE_TYPE;
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        // CENTER_CROP is accepted silently and any other type throws, since updateMatrix always
        // crops to fill.
        if (scaleType != DEFAULT_SCALE_TYPE) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // false is accepted but not passed on, while true throws.
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no bitmap nothing is drawn, not even the fill or the border.
        if (bitmap == null) {
            return;
        }

        // Drawing order is fill, then image, then border, so the ring lies over the image edge.
        if (fillColor != Color.TRANSPARENT)
            canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, circleRadius, fillPaint);
        canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, circleRadius, imagePaint);
        if (borderWidth != 0)
            canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, borderRadius, borderPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The view's size is first known here, so the radii and matrix are rebuilt for it.
        updateShader();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(@ColorInt int borderColor) {
        if (borderColor == this.borderColor) {
            return;
        }

        this.borderColor = borderColor;
        // A color change only repaints. Width and overlay changes go through updateShader because
        // they alter the radii and bounds.
        borderPaint.setColor(this.borderColor);
        invalidate();
    }

    public void setBorderColorResource(@ColorRes int borderColorRes) {
        setBorderColor(getContext().getResources().getColor(borderColorRes));
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(@ColorInt int fillColor) {
        if (fillColor == this.fillColor) {
            return;
        }

        this.fillColor = fillColor;
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setFillColorResource(@ColorRes int fillColorRes) {
        setFillColor(getContext().getResources().getColor(fillColorRes));
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }

        this.borderWidth = borderWidth;
        updateShader();
    }

    public boolean getBorderOverlay() {
        return borderOverlay;
    }

    public void setBorderOverlay(boolean borderOverlay) {
        if (borderOverlay == this.borderOverlay) {
            return;
        }

        this.borderOverlay = borderOverlay;
        updateShader();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = drawableToBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        super.setImageResource(resId);
        bitmap = drawableToBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // A null URI clears the bitmap, so the view then draws nothing.
        bitmap = (uri != null) ? drawableToBitmap(getDrawable()) : null;
        updateShader();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (cf == colorFilter) {
            return;
        }

        colorFilter = cf;
        // The filter reaches only the image paint, so fill and border colors are unaffected.
        imagePaint.setColorFilter(colorFilter);
        invalidate();
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable's own bitmap is used as is. Other drawables are rendered into a new
            // ARGB_8888 bitmap.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(COLOR_BITMAP_SIZE, COLOR_BITMAP_SIZE, BITMAP_CONFIG);
            } else {
                // createBitmap throws for a width or height of 0 or less, as with a drawable that
                // has no intrinsic size. The catch then returns null, and nothing is drawn.
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void updateShader() {
        if (!ready) {
            pendingSetup = true;
            return;
        }

        // Skips only when width and height are both 0. onSizeChanged calls this again once the
        // view has a size.
        if (getWidth() == 0 && getHeight() == 0) {
            return;
        }

        if (bitmap == null) {
            // Repaints so that an image that was cleared stops showing.
            invalidate();
            return;
        }

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        imagePaint.setAntiAlias(true);
        imagePaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        viewBounds.set(0, 0, getWidth(), getHeight());

        // Example: a 100x80 view with a 4 px border gives min((80-4)/2, (100-4)/2) = 38. The
        // stroke centered there reaches radius 40 and touches the shorter side.
        borderRadius = Math.min((viewBounds.height() - borderWidth) / 2.0f, (viewBounds.width() - borderWidth) / 2.0f);

        imageBounds.set(viewBounds);
        // Without overlay the image shrinks inside the border, so the 100x80 example becomes 92x72
        // with radius 36. With overlay the radius stays 40 and the border covers the image edge.
        if (!borderOverlay) {
            imageBounds.inset(borderWidth, borderWidth);
        }

        circleRadius = Math.min(imageBounds.height() / 2, imageBounds.width() / 2);

        updateMatrix();
        invalidate();
    }

    private void updateMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        shaderMatrix.set(null);

        // Compares aspect ratios by cross-multiplying. A bitmap relatively wider than the bounds
        // is scaled to their height and centered horizontally; otherwise it is scaled to their
        // width and centered vertically.
        if (bitmapWidth * imageBounds.height() > imageBounds.width() * bitmapHeight) {
            scale = imageBounds.height() / (float) bitmapHeight;
            dx = (imageBounds.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = imageBounds.width() / (float) bitmapWidth;
            dy = (imageBounds.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        // Example: a 200x100 bitmap in 92x72 bounds at (4,4) gives scale 0.72 and dx = (92-144)/2
        // = -26. (int)(-25.5) truncates to -25, so the shift is (-21, 4).
        shaderMatrix.postTranslate((int) (dx + 0.5f) + imageBounds.left, (int) (dy + 0.5f) + imageBounds.top);

        shader.setLocalMatrix(shaderMatrix);
    }
}
