/*
 * Draws a filled orange speech-bubble shape: a rounded rectangle with a small triangular tip near
 * one of four corners. The corner comes from the tooltipPosition XML attribute, which defaults to
 * TOP_LEFT, or from setPosition, which triggers a redraw. onDraw works out the tip and the
 * rectangle from the view's current size on every draw.
 */
package com.dornevan.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dornevan.app.R;

public class TooltipView extends RelativeLayout {
    public enum Position {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    private Position position;
    private Paint paint;
    private Path tipPath;
    private RectF tooltipRect;

    protected void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.bryq_orange));
        paint.setStyle(Paint.Style.FILL);

        tipPath = new Path();
    }

    public TooltipView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // A layout skips onDraw by default; this turns drawing on so the shape appears.
        setWillNotDraw(false);
        init();

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.TooltipView, 0, 0);
        try {
            // The attribute's integer is used as the enum ordinal, so its values follow the
            // declaration order, 0 for TOP_LEFT through 3 for BOTTOM_RIGHT.
            position = Position.values()[typedArray.getInteger(R.styleable.TooltipView_tooltipPosition, Position.TOP_LEFT.ordinal())];
        } finally {
            typedArray.recycle();
        }
    }

    public void setPosition(Position position) {
        this.position = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        float tipHeight = getResources().getDimension(R.dimen.tooltip_tip_height);
        float radius = getResources().getDimension(R.dimen.tooltip_corner_radius);
        float tipInset = getResources().getDimension(R.dimen.tooltip_tip_edge_inset);

        // draw tip
        float tipStartX = tipInset;
        float tipCenterX = tipStartX + tipHeight / 2;
        float tipEndX = tipStartX + tipHeight;

        float tipBaseY = 0;
        float tipTopY = tipHeight;

        // Right positions mirror the tip from the right edge: width 200, tipInset 10 and tipHeight
        // 8 give x 190, 186 and 182 instead of 10, 14 and 18.
        if ((position == Position.TOP_RIGHT) || (position == Position.BOTTOM_RIGHT)) {
            tipStartX = width - tipInset;
            tipCenterX = tipStartX - tipHeight / 2;
            tipEndX = tipStartX - tipHeight;
        }

        // Bottom positions move the point to the bottom edge and the tip's flat side tipHeight
        // above it; top positions keep the point at y 0 and the flat side at tipHeight.
        if ((position == Position.BOTTOM_LEFT) || (position == Position.BOTTOM_RIGHT)) {
            tipBaseY = height;
            tipTopY = height - tipHeight;
        }

        tipPath.reset();
        tipPath.moveTo(tipStartX, tipTopY);
        tipPath.lineTo(tipCenterX, tipBaseY);
        tipPath.lineTo(tipEndX, tipTopY);
        tipPath.close();
        canvas.drawPath(tipPath, paint);

        // draw tooltip rect
        float tooltipTop = tipHeight;
        // Only the tip's side reserves tipHeight. With height 100 and tipHeight 8: top positions
        // give 8 to 100, bottom positions 0 to 92.
        float tooltipBottom = height;

        if ((position == Position.BOTTOM_LEFT) || (position == Position.BOTTOM_RIGHT)) {
            tooltipTop = 0;
            tooltipBottom = height - tipHeight;
        }

        tooltipRect = new RectF(0, tooltipTop, width, tooltipBottom);
        canvas.drawRoundRect(tooltipRect, radius, radius, paint);
    }
}
