// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): sound element; the file stays where the sender recorded it, url is its file:// URI
package com.tencent.imsdk.v2;

public class V2TIMSoundElem {
    final String path;
    private final int duration;
    V2TIMSoundElem(String path, int duration) { this.path = path; this.duration = duration; }
    public String getPath() { return path; }
    public int getDuration() { return duration; }
    /**
     * This stub runs the callback at once and never calls onError; the SDK fetches the download
     * URL from the service.
     */
    public void getUrl(V2TIMValueCallback<String> cb) { cb.onSuccess(android.net.Uri.fromFile(new java.io.File(path)).toString()); }
}
