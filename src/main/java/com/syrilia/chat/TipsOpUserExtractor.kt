package com.syrilia.chat

import com.tencent.imsdk.v2.V2TIMGroupTipsElem

/**
 * 从 TipsElem 中提取操作者 userID — 见 [extractTipsOpUserId]。
 */
internal val TipsOpUserExtractor: (V2TIMGroupTipsElem, String?) -> String = { tips, sender ->
    extractTipsOpUserId(tips, sender)
}
