// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): a user's profile
package com.tencent.imsdk.v2;

/**
 * This stub holds only ID, nickname and avatar, without the SDK's gender, signature, birthday and
 * other profile fields.
 */
public class V2TIMUserFullInfo {
    String userID, nickName, faceUrl;
    public String getUserID() { return userID; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getFaceUrl() { return faceUrl; }
    public void setFaceUrl(String faceUrl) { this.faceUrl = faceUrl; }
}
