// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): one page of a group's member list (nextSeq 0 when no more)
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMGroupMemberInfoResult {
    private final List<V2TIMGroupMemberFullInfo> memberInfoList;
    private final long nextSeq;
    V2TIMGroupMemberInfoResult(List<V2TIMGroupMemberFullInfo> list, long nextSeq) { memberInfoList = list; this.nextSeq = nextSeq; }
    public List<V2TIMGroupMemberFullInfo> getMemberInfoList() { return memberInfoList; }
    public long getNextSeq() { return nextSeq; }
}
