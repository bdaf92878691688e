// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): listener of the logged-in user's new and revoked messages
package com.tencent.imsdk.v2;

public abstract class V2TIMAdvancedMsgListener {
    public void onRecvNewMessage(V2TIMMessage msg) {}
    public void onRecvMessageRevoked(String msgID) {}
    public void onRecvMessageRevoked(String msgID, V2TIMUserFullInfo operateUser, String reason) { onRecvMessageRevoked(msgID); }
}
