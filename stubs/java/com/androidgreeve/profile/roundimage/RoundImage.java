// Stand-in for the "RoundImage" drawable (com.androidgreeve.profile.roundimage), which no package
// registry serves. It draws the bitmap it is given scaled into its bounds and clipped to an oval
// (a circle for square bounds) with a BitmapShader. It extends BitmapDrawable so getBitmap() is
// there and code that casts an ImageView's drawable to BitmapDrawable keeps working.
package com.androidgreeve.profile.roundimage;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class RoundImage extends BitmapDrawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final BitmapShader shader;
    private final Matrix matrix = new Matrix();
    private final RectF oval = new RectF();

    public RoundImage(Bitmap bitmap) {
        super((Resources) null, bitmap);
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        oval.set(getBounds());
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), oval,
                Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(matrix);
        canvas.drawOval(oval, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
