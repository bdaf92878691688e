// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): a message; isSelf and userID (the C2C peer) are seen from the logged-in user
package com.tencent.imsdk.v2;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * This stub holds at most one element per message, picked by elemType, and has no isRead,
 * isPeerRead or cloud custom data getters, unlike the SDK's message.
 */
public class V2TIMMessage {
    public static final int V2TIM_ELEM_TYPE_TEXT = 1;
    public static final int V2TIM_ELEM_TYPE_IMAGE = 3;
    public static final int V2TIM_ELEM_TYPE_SOUND = 4;
    public static final int V2TIM_MSG_STATUS_LOCAL_REVOKED = 6;
    static final int V2TIM_MSG_STATUS_SEND_SUCC = 2;
    final String msgID = UUID.randomUUID().toString();
    final int elemType;
    String sender, receiver, groupID, nickName, nameCard, faceUrl;
    long seq, timestamp, ord;
    int status = 1;
    V2TIMTextElem textElem;
    V2TIMCustomElem customElem;
    V2TIMImageElem imageElem;
    V2TIMSoundElem soundElem;
    V2TIMGroupTipsElem groupTipsElem;
    List<String> groupAtUserList = Collections.emptyList();
    V2TIMUserFullInfo revokerInfo;

    V2TIMMessage(int elemType) { this.elemType = elemType; }

    public String getMsgID() { return msgID; }
    public long getSeq() { return seq; }
    public long getTimestamp() { return timestamp; }
    public String getSender() { return sender; }
    public String getNickName() { return nickName; }
    public String getNameCard() { return nameCard; }
    public String getFaceUrl() { return faceUrl; }
    public boolean isSelf() { return sender != null && sender.equals(ImStore.self); }
    public String getUserID() { return groupID != null ? null : isSelf() ? receiver : sender; }
    public String getGroupID() { return groupID; }
    public int getStatus() { return status; }
    public int getElemType() { return elemType; }
    public V2TIMTextElem getTextElem() { return textElem; }
    public V2TIMCustomElem getCustomElem() { return customElem; }
    public V2TIMImageElem getImageElem() { return imageElem; }
    public V2TIMSoundElem getSoundElem() { return soundElem; }
    public V2TIMGroupTipsElem getGroupTipsElem() { return groupTipsElem; }
    public List<String> getGroupAtUserList() { return groupAtUserList; }
    public V2TIMUserFullInfo getRevokerInfo() { return revokerInfo; }
}
