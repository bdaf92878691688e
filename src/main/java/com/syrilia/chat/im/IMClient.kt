package com.syrilia.chat.im

import android.content.Context
import com.syrilia.chat.data.ApiService
import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationListener
import com.tencent.imsdk.v2.V2TIMConversationResult
import com.tencent.imsdk.v2.V2TIMCreateGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMGroupInfoResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSDKConfig
import com.tencent.imsdk.v2.V2TIMSDKListener
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class IMClient(
  private val ctx: Context,
  private val sdkAppId: Int,
  private val apiService: ApiService? = null
) {
  private var inited = false
  
  // 使用ImStateManager管理所有状态流
  private val stateManager = ImStateManager()
  private val notificationManager = ImNotificationManager(ctx)
  private val profileManager = ImProfileManager(stateManager)
  private val conversationManager = ImConversationManager(stateManager)
  private val messageManager = ImMessageManager()
  private val groupManager = ImGroupManager()
  private val listeners = ImListeners(stateManager, profileManager, notificationManager, groupManager)
  
  // Expose state flows to UI
  val unreadCount: StateFlow<Long> = stateManager.unreadCount
  val c2cUnreadCount: StateFlow<Long> = stateManager.c2cUnreadCount
  val groupUnreadCount: StateFlow<Long> = stateManager.groupUnreadCount
  val convTick: StateFlow<Int> = stateManager.convTick // 增加会话列表tick更新
  val profileTick: StateFlow<Int> = stateManager.profileTick // 增加profile更新tick
  val incoming: SharedFlow<V2TIMMessage> = stateManager.incoming
  val revokedMsgId: SharedFlow<String> = stateManager.revokedMsgId
  val revokedInfo: SharedFlow<ImStateManager.RevokedInfo> = stateManager.revokedInfo

  private lateinit var conversationListener: V2TIMConversationListener
  private lateinit var msgListener: V2TIMAdvancedMsgListener

  fun initIfNeeded() {
    if (inited) return
    val cfg = V2TIMSDKConfig().apply { logLevel = V2TIMSDKConfig.V2TIM_LOG_INFO }
    V2TIMManager.getInstance().initSDK(ctx, sdkAppId, cfg, object : V2TIMSDKListener() {
      override fun onConnecting() {}
      override fun onConnectSuccess() {}
      override fun onConnectFailed(code: Int, error: String?) {}
      override fun onKickedOffline() {}
      override fun onUserSigExpired() {}
    })

    // 监听会话变化
    conversationListener = listeners.createConversationListener()

    // 监听新消息
    msgListener = listeners.createMessageListener()
    V2TIMManager.getConversationManager().addConversationListener(conversationListener)
    V2TIMManager.getMessageManager().addAdvancedMsgListener(msgListener)
    notificationManager.ensureNotificationChannel()
    inited = true
  }
  
  // 测试通知（用于调试）
  fun testNotification() {
    notificationManager.showNotification("测试通知", "如果您看到这条通知，说明通知系统正常工作！", 1, null, null)
  }



  suspend fun login(userId: String, userSig: String): Pair<Boolean, String?> {
    initIfNeeded()
    return suspendCancellableCoroutine { cont ->
      V2TIMManager.getInstance().login(userId, userSig, object : V2TIMCallback {
        override fun onSuccess() {
          refreshTotalUnread()
          stateManager.incrementConvTick() // 登录成功后，增加convTick，让会话列表页面刷新
          cont.resume(true to null)
        }
        override fun onError(code: Int, desc: String?) { cont.resume(false to "[$code] ${desc ?: "login failed"}") }
      })
    }
  }

  /** 退出登录并清理缓存 */
  fun logout() {
    if (!inited) return
    try {
      // 移除监听器
      V2TIMManager.getConversationManager().removeConversationListener(conversationListener)
      V2TIMManager.getMessageManager().removeAdvancedMsgListener(msgListener)
    } catch (_: Throwable) { }
    V2TIMManager.getInstance().logout(object : V2TIMCallback {
      override fun onSuccess() {}
      override fun onError(code: Int, desc: String?) {}
    })
    // 清理内存缓存
    stateManager.reset()
    profileManager.clearCache()
    inited = false // the next login adds the listeners again
  }

  fun getCachedProfile(userId: String): ImUserProfile? = profileManager.getCachedProfile(userId)

  suspend fun batchFetchProfiles(userIds: List<String>): Map<String, ImUserProfile> {
    initIfNeeded()
    return profileManager.batchFetchProfiles(userIds)
  }

  suspend fun setSelfProfile(nick: String, avatarUrl: String?) {
    initIfNeeded()
    profileManager.setSelfProfile(nick, avatarUrl)
  }

  /** 好友管理：添加好友 */
  suspend fun addFriend(imUserId: String): Pair<Boolean, String?> {
    initIfNeeded()
    return profileManager.addFriend(imUserId)
  }

  /** 好友管理：删除好友 */
  suspend fun deleteFriend(imUserId: String): Pair<Boolean, String?> {
    initIfNeeded()
    return profileManager.deleteFriend(imUserId)
  }

  suspend fun getFriendListImIds(): List<String> {
    initIfNeeded()
    return profileManager.getFriendListImIds()
  }

  suspend fun getFriendProfiles(): List<ImUserProfile> {
    initIfNeeded()
    return profileManager.getFriendProfiles()
  }

  /** 获取会话列表：返回下一页seq、是否结束、会话list */
  suspend fun getConversationList(nextSeq: Long, count: Int): Triple<Long, Boolean, List<V2TIMConversation>> {
    initIfNeeded()
    return conversationManager.getConversationList(nextSeq, count)
  }

  suspend fun markC2CRead(peerId: String) {
    initIfNeeded()
    conversationManager.markC2CRead(peerId)
  }

  /** 删除单聊会话：传入对方的 imUserId（非 conversationID） */
  suspend fun deleteConversationC2C(peerId: String): Pair<Boolean, String?> {
    initIfNeeded()
    return conversationManager.deleteConversationC2C(peerId)
  }

  /** 删除群聊会话：传入群ID（非 conversationID） */
  suspend fun deleteConversationGroup(groupId: String): Pair<Boolean, String?> {
    initIfNeeded()
    return conversationManager.deleteConversationGroup(groupId)
  }

  suspend fun sendC2CText(peerId: String, text: String): Pair<V2TIMMessage?, String?> {
    initIfNeeded()
    return messageManager.sendC2CText(peerId, text)
  }

  suspend fun sendC2CImage(peerId: String, imagePath: String, onProgress: (Int) -> Unit = {}): Pair<V2TIMMessage?, String?> {
    initIfNeeded()
    return messageManager.sendC2CImage(peerId, imagePath, onProgress)
  }

  suspend fun sendC2CSound(peerId: String, voicePath: String, duration: Int, onProgress: (Int) -> Unit = {}): Pair<V2TIMMessage?, String?> {
    initIfNeeded()
    return messageManager.sendC2CSound(peerId, voicePath, duration, onProgress)
  }

  /** 简单分页拉取 C2C 历史，lastMsg 为空表示从最新开始 */
  suspend fun getC2CHistory(userId: String, count: Int, lastMsg: V2TIMMessage?): List<V2TIMMessage> {
    initIfNeeded()
    return messageManager.getC2CHistory(userId, count, lastMsg) ?: emptyList()
  }

  /** C2C：仅本地缓存 */
  suspend fun getC2CHistoryLocalOnly(userId: String, count: Int, lastMsg: V2TIMMessage?): List<V2TIMMessage> {
    initIfNeeded()
    return messageManager.getC2CHistoryLocalOnly(userId, count, lastMsg) ?: emptyList()
  }

  // 群聊发送
  suspend fun sendGroupText(groupId: String, text: String): Pair<V2TIMMessage?, String?> {
    initIfNeeded()
    return messageManager.sendGroupText(groupId, text)
  }

  suspend fun sendGroupTextAt(groupId: String, text: String, atUserList: List<String>): Pair<V2TIMMessage?, String?> {
    initIfNeeded()
    return messageManager.sendGroupTextAt(groupId, text, atUserList)
  }

  suspend fun sendGroupImage(groupId: String, imagePath: String, onProgress: (Int) -> Unit = {}): Pair<V2TIMMessage?, String?> {
    initIfNeeded()
    return messageManager.sendGroupImage(groupId, imagePath, onProgress)
  }

  suspend fun sendGroupSound(groupId: String, voicePath: String, duration: Int, onProgress: (Int) -> Unit = {}): Pair<V2TIMMessage?, String?> {
    initIfNeeded()
    return messageManager.sendGroupSound(groupId, voicePath, duration, onProgress)
  }
  
  suspend fun sendGroupCustomTip(groupId: String, data: ByteArray): Pair<Boolean, String?> {
    initIfNeeded()
    return messageManager.sendGroupCustom(groupId, data)
  }

  /** 群聊历史拉取 */
  suspend fun getGroupHistory(groupId: String, count: Int, lastMsg: V2TIMMessage?): List<V2TIMMessage> {
    initIfNeeded()
    return messageManager.getGroupHistory(groupId, count, lastMsg) ?: emptyList()
  }

  /** 群聊：仅本地缓存 */
  suspend fun getGroupHistoryLocalOnly(groupId: String, count: Int, lastMsg: V2TIMMessage?): List<V2TIMMessage> {
    initIfNeeded()
    return messageManager.getGroupHistoryLocalOnly(groupId, count, lastMsg) ?: emptyList()
  }

  /**
   * 搜索C2C聊天记录中包含关键词的消息
   * @param userId 对方用户ID
   * @param keyword 搜索关键词
   * @param maxCount 最大返回数量，默认100
   */
  suspend fun searchC2CMessages(userId: String, keyword: String, maxCount: Int = 100): List<V2TIMMessage> {
    if (keyword.isBlank()) {
      android.util.Log.w("IMClient", "搜索关键词为空")
      return emptyList()
    }
    
    initIfNeeded()
    android.util.Log.d("IMClient", "开始搜索C2C消息: userId=$userId, keyword=$keyword")
    
    return suspendCancellableCoroutine { cont ->
      try {
        // 使用官方SDK的高级搜索功能
        val searchParam = com.tencent.imsdk.v2.V2TIMMessageSearchParam().apply {
          conversationID = "c2c_$userId"  // 单聊会话ID格式
          keywordList = arrayListOf(keyword)
          pageSize = maxCount
          pageIndex = 0
        }
        
        android.util.Log.d("IMClient", "搜索参数已设置，conversationID=c2c_$userId, 开始调用SDK搜索")
        
        V2TIMManager.getMessageManager().searchLocalMessages(searchParam, object : com.tencent.imsdk.v2.V2TIMValueCallback<com.tencent.imsdk.v2.V2TIMMessageSearchResult> {
          override fun onSuccess(result: com.tencent.imsdk.v2.V2TIMMessageSearchResult?) {
            val messages = result?.messageSearchResultItems?.flatMap { 
              it.messageList ?: emptyList() 
            }?.filterNotNull() ?: emptyList()
            
            android.util.Log.d("IMClient", "searchLocalMessages成功: 找到 ${messages.size} 条消息")
            cont.resume(messages)
          }
          
          override fun onError(code: Int, desc: String?) {
            android.util.Log.e("IMClient", "searchLocalMessages失败: code=$code, desc=$desc")
            // 如果搜索失败，返回空列表
            cont.resume(emptyList())
          }
        })
      } catch (e: Exception) {
        android.util.Log.e("IMClient", "搜索C2C消息异常: ${e.message}", e)
        cont.resume(emptyList())
      }
    }
  }

  /**
   * 搜索群聊消息中包含关键词的消息
   * @param groupId 群ID
   * @param keyword 搜索关键词
   * @param maxCount 最大返回数量，默认100
   */
  suspend fun searchGroupMessages(groupId: String, keyword: String, maxCount: Int = 100): List<V2TIMMessage> {
    if (keyword.isBlank()) {
      android.util.Log.w("IMClient", "搜索关键词为空")
      return emptyList()
    }
    
    initIfNeeded()
    android.util.Log.d("IMClient", "开始搜索群聊消息: groupId=$groupId, keyword=$keyword")
    
    return suspendCancellableCoroutine { cont ->
      try {
        // 使用官方SDK的高级搜索功能
        val searchParam = com.tencent.imsdk.v2.V2TIMMessageSearchParam().apply {
          conversationID = "group_$groupId"  // 群聊会话ID格式
          keywordList = arrayListOf(keyword)
          pageSize = maxCount
          pageIndex = 0
        }
        
        android.util.Log.d("IMClient", "搜索参数已设置，conversationID=group_$groupId, 开始调用SDK搜索")
        
        V2TIMManager.getMessageManager().searchLocalMessages(searchParam, object : com.tencent.imsdk.v2.V2TIMValueCallback<com.tencent.imsdk.v2.V2TIMMessageSearchResult> {
          override fun onSuccess(result: com.tencent.imsdk.v2.V2TIMMessageSearchResult?) {
            val messages = result?.messageSearchResultItems?.flatMap { 
              it.messageList ?: emptyList() 
            }?.filterNotNull() ?: emptyList()
            
            android.util.Log.d("IMClient", "searchLocalMessages成功: 找到 ${messages.size} 条消息")
            cont.resume(messages)
          }
          
          override fun onError(code: Int, desc: String?) {
            android.util.Log.e("IMClient", "searchLocalMessages失败: code=$code, desc=$desc")
            // 如果搜索失败，返回空列表
            cont.resume(emptyList())
          }
        })
      } catch (e: Exception) {
        android.util.Log.e("IMClient", "搜索群聊消息异常: ${e.message}", e)
        cont.resume(emptyList())
      }
    }
  }

  /**
   * 首次登录后，一次性预热本地缓存：
   * - 拉取会话列表
   * - 针对 C2C 与群聊会话：分页取少量历史写入本地（设置上限，避免过度消耗）
   * - 标记已预热，避免重复执行
   */
  suspend fun warmupHistoryOnce(loginUserId: String, convCount: Int = 100, pageSize: Int = 50, maxPages: Int = 6) {
    initIfNeeded()
    // 检查是否已预热
    val sp = ctx.getSharedPreferences("im_local_cache", Context.MODE_PRIVATE)
    val key = "warmed_" + loginUserId
    if (sp.getBoolean(key, false)) return
    // 拉取会话
    val convs = getConversationList(0, convCount).third
    var complete = true
    // C2C：逐个会话分页拉取少量历史，触发写入本地
    for (c in convs) {
      try {
        when (c.type) {
          V2TIMConversation.V2TIM_C2C -> {
            val peer = c.userID ?: continue
            var page = 0
            var last: V2TIMMessage? = null
            while (page < maxPages) {
              val list = getC2CHistory(peer, pageSize, last)
              if (list.isEmpty()) break
              last = list.lastOrNull()
              if (list.size < pageSize) break
              page++
            }
          }
          V2TIMConversation.V2TIM_GROUP -> {
            // 群聊：分页拉少量历史用于预热
            val gid = c.groupID ?: continue
            var page = 0
            var last: V2TIMMessage? = null
            while (page < maxPages) {
              val list = getGroupHistory(gid, pageSize, last)
              if (list.isEmpty()) break
              last = list.lastOrNull()
              if (list.size < pageSize) break
              page++
            }
          }
        }
      } catch (e: Throwable) {
        if (e is CancellationException) throw e
        complete = false
      }
    }
    // 标记完成: only when no conversation failed, so a failed warmup runs again next time
    if (complete) sp.edit().putBoolean(key, true).apply()
  }

  // 群聊已读
  suspend fun markGroupRead(groupId: String) {
    initIfNeeded()
    messageManager.markGroupRead(groupId)
  }

  /** 删除消息 */
  suspend fun deleteMessages(messages: List<V2TIMMessage>): Pair<Boolean, String?> {
    initIfNeeded()
    return messageManager.deleteMessages(messages)
  }

  /** 撤回消息 */
  suspend fun revokeMessage(message: V2TIMMessage): Pair<Boolean, String?> {
    initIfNeeded()
    return messageManager.revokeMessage(message)
  }

  /** 清空单聊所有消息（彻底清空） */
  suspend fun deleteC2CMessages(userId: String): Pair<Boolean, String?> {
    initIfNeeded()
    return suspendCancellableCoroutine { cont ->
      // 使用C2C专用接口清空所有历史消息
      V2TIMManager.getMessageManager().clearC2CHistoryMessage(userId, object : V2TIMCallback {
        override fun onSuccess() {
          android.util.Log.d("IMClient", "C2C history cleared for userId=$userId")
          cont.resume(true to null)
        }
        override fun onError(code: Int, desc: String?) {
          android.util.Log.e("IMClient", "Failed to clear C2C history: code=$code, desc=$desc")
          cont.resume(false to desc)
        }
      })
    }
  }

  suspend fun createGroup(name: String, memberIds: List<String>): Pair<Boolean, String?> {
    return createGroupInternal(name, memberIds, V2TIMManager.GROUP_TYPE_WORK)
  }

  suspend fun inviteToGroup(groupId: String, userIds: List<String>): Pair<Boolean, String?> {
    initIfNeeded()
    return groupManager.inviteToGroup(groupId, userIds)
  }

  private suspend fun createGroupInternal(name: String, memberIds: List<String>, type: String): Pair<Boolean, String?> {
    return suspendCancellableCoroutine { cont ->
      val info = V2TIMGroupInfo().apply {
        groupName = name
        groupType = type
      }
      val members = memberIds.map { uid ->
        V2TIMCreateGroupMemberInfo().apply { userID = uid }
      }
      V2TIMManager.getGroupManager().createGroup(info, members, object : V2TIMValueCallback<String> {
        override fun onSuccess(groupId: String?) { cont.resume(true to groupId) }
        override fun onError(code: Int, desc: String?) { cont.resume(false to desc) }
      })
    }
  }

  // 群资料
  suspend fun getGroupInfo(groupId: String): V2TIMGroupInfo? {
    return suspendCancellableCoroutine { cont ->
      V2TIMManager.getGroupManager().getGroupsInfo(listOf(groupId), object : V2TIMValueCallback<List<V2TIMGroupInfoResult>> {
        override fun onSuccess(list: List<V2TIMGroupInfoResult>?) {
          val info = list?.firstOrNull()?.groupInfo
          cont.resume(info)
        }
        override fun onError(code: Int, desc: String?) { cont.resume(null) }
      })
    }
  }

  // 群管理
  suspend fun getGroupMembersAll(groupId: String, max: Int = 200): List<GroupMember> {
    initIfNeeded()
    return groupManager.getGroupMembersAll(groupId, max)
  }

  suspend fun kickGroupMembers(groupId: String, userIds: List<String>, reason: String = ""): Pair<Boolean, String?> {
    initIfNeeded()
    return groupManager.kickGroupMembers(groupId, userIds, reason)
  }

  suspend fun setGroupAdmin(groupId: String, userId: String, makeAdmin: Boolean): Pair<Boolean, String?> {
    initIfNeeded()
    return groupManager.setGroupAdmin(groupId, userId, makeAdmin)
  }

  suspend fun muteGroupMember(groupId: String, userId: String, seconds: Long): Pair<Boolean, String?> {
    initIfNeeded()
    return groupManager.muteGroupMember(groupId, userId, seconds)
  }

  suspend fun setGroupAnnouncement(groupId: String, announcement: String): Pair<Boolean, String?> {
    initIfNeeded()
    return groupManager.setGroupAnnouncement(groupId, announcement)
  }

  suspend fun setGroupName(groupId: String, newName: String): Pair<Boolean, String?> {
    initIfNeeded()
    return groupManager.setGroupName(groupId, newName)
  }

  suspend fun setGroupAvatar(groupId: String, avatarUrl: String): Pair<Boolean, String?> {
    initIfNeeded()
    return groupManager.setGroupAvatar(groupId, avatarUrl)
  }

  suspend fun quitGroup(groupId: String): Pair<Boolean, String?> {
    initIfNeeded()
    return groupManager.quitGroup(groupId)
  }

  suspend fun getJoinedGroups(): List<Pair<String, String>> {
    initIfNeeded()
    return groupManager.getJoinedGroups()
  }

  /** 创建工作群 */
  suspend fun createWorkGroup(name: String, memberIds: List<String>): Pair<Boolean, String?> {
    initIfNeeded()
    return groupManager.createWorkGroup(name, memberIds)
  }

  /** 创建公开群（所有人可加入） */
  suspend fun createPublicGroup(name: String, memberIds: List<String>): Pair<Boolean, String?> {
    return createGroupInternal(name, memberIds, V2TIMManager.GROUP_TYPE_PUBLIC)
  }

  /**
   * 获取用户VIP等级
   */
  suspend fun getUserVipLevel(): Int {
    return try {
      val service = apiService
      if (service == null) {
        android.util.Log.w("IMClient", "ApiService not provided, returning vip_level=0")
        0
      } else {
        val response = service.getVipStatus()
        if (response.code == 0) {
          val data = response.data as? Map<*, *>
          (data?.get("vip_level") as? Number)?.toInt() ?: 0
        } else {
          0
        }
      }
    } catch (e: Exception) {
      android.util.Log.e("IMClient", "Failed to get VIP level", e)
      0 // 默认为0级，如果获取失败
    }
  }

  // --- helpers ---
  private fun refreshTotalUnread() {
    V2TIMManager.getConversationManager().getTotalUnreadMessageCount(object : V2TIMValueCallback<Long> {
      override fun onSuccess(data: Long?) { 
        stateManager.updateUnreadCount(data ?: stateManager.unreadCount.value) 
      }
      override fun onError(code: Int, desc: String?) { }
    })
    refreshC2CAndGroupUnread()
  }

  private fun refreshC2CAndGroupUnread() {
    V2TIMManager.getConversationManager().getConversationList(
      0,
      100,
      object : V2TIMValueCallback<V2TIMConversationResult> {
        override fun onSuccess(result: V2TIMConversationResult?) {
          var c2c = 0L
          var group = 0L
          val conversations = result?.conversationList ?: emptyList()
          conversations.forEach { conv ->
            when (conv.type) {
              com.tencent.imsdk.v2.V2TIMConversation.V2TIM_C2C -> c2c += conv.unreadCount.toLong()
              com.tencent.imsdk.v2.V2TIMConversation.V2TIM_GROUP -> group += conv.unreadCount.toLong()
            }
          }
          stateManager.updateC2CUnreadCount(c2c)
          stateManager.updateGroupUnreadCount(group)
        }

        override fun onError(code: Int, desc: String?) { /* ignore */ }
      }
    )
  }
}
