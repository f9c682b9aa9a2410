// Stand-in for info.evelio.drawable.RoundedAvatarDrawable, which no package registry serves.
// It draws the (square) bitmap it is given as a circle inscribed in its bounds, using a
// BitmapShader and drawCircle. It extends BitmapDrawable so getBitmap() is there and code that
// casts an ImageView's drawable to BitmapDrawable keeps working.
package info.evelio.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class RoundedAvatarDrawable extends BitmapDrawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final BitmapShader shader;
    private final Matrix matrix = new Matrix();

    public RoundedAvatarDrawable(Bitmap bitmap) {
        super((Resources) null, bitmap);
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        Rect b = getBounds();
        float size = Math.min(b.width(), b.height());
        // scale the bitmap's shorter side to the circle's diameter and centre it in the bounds
        float scale = size / Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()));
        matrix.setScale(scale, scale);
        matrix.postTranslate(b.exactCenterX() - bitmap.getWidth() * scale / 2f,
                b.exactCenterY() - bitmap.getHeight() * scale / 2f);
        shader.setLocalMatrix(matrix);
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), size / 2f, paint);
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
