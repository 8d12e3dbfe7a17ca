/*
 * Serves the same solid-colour 256-pixel PNG for every tile coordinate and zoom, rendering it once
 * on the first request and reusing those bytes afterwards.
 */
package common;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

/** The dark map mode: every tile is one solid colour. */
public class DarkTileProvider implements TileProvider {
    private static final int SIZE = 256;
    private final int color;
    private byte[] png;

    public DarkTileProvider(int color) {
        this.color = color;
    }

    @Override
    public synchronized Tile getTile(int x, int y, int zoom) {
        if (png == null) {
            Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            png = out.toByteArray();
        }
        return new Tile(SIZE, SIZE, png);
    }
}
