// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): per-member outcome of invite/kick (result 1 done, 0 not done)
package com.tencent.imsdk.v2;

/**
 * Lacks the SDK's public getMemberID and getResult getters.
 */
public class V2TIMGroupMemberOperationResult {
    final String memberID;
    final int result;
    V2TIMGroupMemberOperationResult(String memberID, int result) { this.memberID = memberID; this.result = result; }
}
