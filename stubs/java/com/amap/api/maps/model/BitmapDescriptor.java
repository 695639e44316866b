// Stand-in for the map SDK's marker image: a drawable resource id or a ready Bitmap.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable resource, or 0 for a descriptor made from a view. */
    public int getResourceId() {
        return resourceId;
    }

    /** The rendered view, or null for a descriptor made from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
