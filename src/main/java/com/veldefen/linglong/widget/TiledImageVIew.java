/*
 * Displays either a normal bitmap or a vertical stack of bitmap tiles scaled to the view's width.
 * setTiledBitmaps stores the tiles and a scale matrix, and onDraw draws each tile below the
 * previous one. setImageBitmap switches back to ordinary ImageView drawing.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.List;

public class TiledImageVIew extends ImageView {
    public static final int MAX_TILE_HEIGHT = 2048;
    private boolean tiled = false;
    private List<Bitmap> tiles;
    private Matrix matrix;
    private Paint paint;
    private float scale;

    public TiledImageVIew(Context context) {
        super(context);
    }

    public TiledImageVIew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TiledImageVIew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        tiled = false;
        super.setImageBitmap(bm);
    }

    /**
     * The scale comes from the first tile's width and the view's current width, so this must run
     * after layout and with a non-empty list. For example, a view 1080 px wide with 540 px tiles
     * gives scale 2.
     */
    public void setTiledBitmaps(List<Bitmap> tiles){
        tiled = true;
        this.tiles = tiles;
        matrix = new Matrix();
        int width = tiles.get(0).getWidth();
        scale = this.getWidth() / (float)width;
        matrix.setScale(scale,scale);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(paint == null)
            paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        if(tiled){
            if(tiles != null){
                // h sums the unscaled tile heights and is scaled when translating. With scale 2
                // and tiles 2048 px tall, the tiles land at y = 0, 4096 and 8192.
                int h = 0;
                for(Bitmap tile : tiles){
                    Matrix m = new Matrix(matrix);
                    m.postTranslate(0,h * getScaleFactor());
                    canvas.drawBitmap(tile, m, paint);
                    h = h + tile.getHeight();
                }
            }
        }else{
            super.onDraw(canvas);
        }
    }


    /**
     * Reads matrix entries 0 and 1 (scale X and skew X) and returns the first non-zero one as an
     * absolute value. matrix exists only after setTiledBitmaps has run.
     */
    public float getScaleFactor(){
        float values[] = new float[9];
        matrix.getValues(values);
        float scX = values[0];
        float scY = values[1];
        float scale;
        if(Double.compare(scX,0.00) != 0){
            scale = Math.abs(scX);
        }else if(Double.compare(scY,0.00) != 0){
            scale = Math.abs(scY);
        }else {
            scale = Math.abs(scX);
        }
        return scale;
    }
}
