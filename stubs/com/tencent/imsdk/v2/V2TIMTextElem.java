// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): text element
package com.tencent.imsdk.v2;

public class V2TIMTextElem {
    private final String text;
    V2TIMTextElem(String text) { this.text = text; }
    public String getText() { return text; }
}
