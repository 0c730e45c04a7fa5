package com.belratix.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.belratix.base.RootAppBase;

import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that loads its image from a URL off the main thread. A plain grey placeholder
 * shows until the image arrives, and stays when it cannot be loaded.
 */
public class S8ImageView extends ImageView {
    private String imageUrl;

    public S8ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(final String url) {
        if (url == null || url.equals(imageUrl)) {
            return;
        }
        imageUrl = url;
        setImageDrawable(new ColorDrawable(Color.LTGRAY));
        new Thread() {
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        RootAppBase.runOnUiThread(new Runnable() {
                            public void run() {
                                // A later setImageUrl wins over a slower, earlier load.
                                if (url.equals(imageUrl)) {
                                    setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("Storm8", "image " + url, e);
                }
            }
        }.start();
    }
}
