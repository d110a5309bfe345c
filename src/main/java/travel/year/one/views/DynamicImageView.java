/*
 * Image view that, once it has been given a bitmap, sizes itself to the height it is offered and
 * to a width that keeps the bitmap's aspect ratio.
 */
package travel.year.one.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DynamicImageView extends ImageView {

    /**
     * Last computed size. It is kept across measure passes and clear() leaves it as is, so later
     * passes reuse it.
     */
    private int width = 0;
    private int height = 0;
    private boolean bitmap = false;


    public DynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        bitmap = false;
        setImageResource(android.R.color.transparent);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = true;
        super.setImageBitmap(bm);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if(d != null && bitmap) {
            height = MeasureSpec.getSize(heightMeasureSpec);
            // The width is rounded up: a height of 300 with a 400 by 200 image gives 600.
            width = (int) Math.ceil((float) height * d.getIntrinsicWidth() / d.getIntrinsicHeight());
        }

        if(width > 0 && height > 0)
            setMeasuredDimension(width, height);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
