// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): one group profile change in a tip (1 name, 3 notification, 4 face URL)
package com.tencent.imsdk.v2;

public class V2TIMGroupChangeInfo {
    private final int type;
    private final String value;
    V2TIMGroupChangeInfo(int type, String value) { this.type = type; this.value = value; }
    public int getType() { return type; }
    public String getValue() { return value; }
}
