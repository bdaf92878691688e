// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): image element; on send its origin, thumb and large entries all point at the sent file (file:// URI), nothing is resized
package com.tencent.imsdk.v2;

import android.graphics.BitmapFactory;
import android.net.Uri;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class V2TIMImageElem {
    public static final int V2TIM_IMAGE_TYPE_ORIGIN = 0;
    public static final int V2TIM_IMAGE_TYPE_LARGE = 2;
    private static final int THUMB = 1;
    private final String path;
    private final List<V2TIMImage> imageList = new ArrayList<>();

    V2TIMImageElem(String path) { this.path = path; }

    public List<V2TIMImage> getImageList() { return imageList; }

    void upload() throws ImStore.Fail {
        File f = new File(path == null ? "" : path);
        if (!f.isFile()) throw ImStore.fail(6017, "file not found");
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        // All three entries share the local file URI and the decoded size, unlike the SDK, where
        // the thumb and large entries are scaled server copies with download URLs.
        for (int t : new int[] {V2TIM_IMAGE_TYPE_ORIGIN, THUMB, V2TIM_IMAGE_TYPE_LARGE})
            imageList.add(new V2TIMImage(t, Uri.fromFile(f).toString(), o.outWidth, o.outHeight));
    }

    public static class V2TIMImage {
        private final int type, width, height;
        private final String url;
        V2TIMImage(int type, String url, int width, int height) { this.type = type; this.url = url; this.width = width; this.height = height; }
        public int getType() { return type; }
        public String getUrl() { return url; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
    }
}
