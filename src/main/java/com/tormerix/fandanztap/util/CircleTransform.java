/*
 * Crops a bitmap loaded by Glide to its centred square, then paints that square through a clamped
 * bitmap shader as one filled anti-aliased circle, so the corners stay transparent. The result
 * reuses a pooled ARGB_8888 bitmap of the right size when the pool has one. getId returns the
 * class name as this transformation's cache key.
 */
package com.tormerix.fandanztap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Transformación de Glide que recorta la imagen en un cuadrado centrado y luego en un círculo
 * (fotos de perfil y carátulas redondas).
 */
public class CircleTransform extends BitmapTransformation {

    public CircleTransform(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Example: a 300x200 source gives lado 200, x 50 and y 0, so the middle 200x200 is kept.
        // outWidth and outHeight are ignored, so the result size follows the source.
        int lado = Math.min(toTransform.getWidth(), toTransform.getHeight());
        int x = (toTransform.getWidth() - lado) / 2;
        int y = (toTransform.getHeight() - lado) / 2;
        Bitmap cuadrado = Bitmap.createBitmap(toTransform, x, y, lado, lado);

        Bitmap resultado = pool.get(lado, lado, Bitmap.Config.ARGB_8888);
        if (resultado == null) {
            resultado = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(cuadrado, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        float radio = lado / 2f;
        new Canvas(resultado).drawCircle(radio, radio, radio, paint);
        return resultado;
    }

    @Override
    public String getId() {
        return getClass().getName();
    }
}
