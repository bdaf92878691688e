/*
 * Wraps the IM SDK's callback-based group calls as suspend functions that return a success flag
 * with an error text, a group ID, a profile or a list. Each function bridges one SDK callback into
 * a coroutine with suspendCancellableCoroutine, and most format errors as "[code] description"
 * with a fixed fallback text. Group creation first calls createGroup directly and then searches
 * the group manager's methods by reflection for a three-argument or a five-argument form, while
 * inviting and listing joined groups go through reflection only. getGroupInfo stores fetched
 * profiles in an in-memory map that getCachedGroupInfo reads, so that cache fills only after
 * successful fetches.
 */
package com.syrilia.chat.im

import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMCreateGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMGroupInfoResult
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfoResult
import com.tencent.imsdk.v2.V2TIMGroupMemberOperationResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Its only state is the profile cache; each call fetches the group manager from V2TIMManager
 * again.
 */
class ImGroupManager {

    // simple group cache
    private val groupInfoCache = mutableMapOf<String, V2TIMGroupInfo>()

    /**
     * Returns only what an earlier successful getGroupInfo stored, or null before that; nothing
     * here removes or refreshes entries.
     */
    fun getCachedGroupInfo(groupId: String): V2TIMGroupInfo? = groupInfoCache[groupId]

    // -------- Create private group --------
    suspend fun createGroup(name: String, memberIds: List<String>): Pair<Boolean, String> =
        suspendCancellableCoroutine { cont ->
            val gm = V2TIMManager.getGroupManager()

            // Ensures the continuation is resumed once, because resuming it a second time throws;
            // both the SDK callback and the fallback's failure path below can try to resume.
            val resumed = AtomicBoolean(false)
            fun safeResume(v: Pair<Boolean, String>) {
                if (resumed.compareAndSet(false, true)) cont.resume(v)
            }

            // Duplicates are removed before blanks are filtered, so ["a", "a", " "] becomes a
            // single member entry for "a".
            val members = memberIds.distinct()
                .filter { it.isNotBlank() }
                .map { uid ->
                    val mi = V2TIMCreateGroupMemberInfo()
                    // setMemberUserId swallows its errors, so an entry can be sent without a user
                    // ID set.
                    setMemberUserId(mi, uid)
                    mi
                }

            val cb = object : V2TIMValueCallback<String> {
                // A null group ID from the SDK still counts as success and is reported as an empty
                // string.
                override fun onSuccess(data: String?) = safeResume(true to (data ?: ""))
                override fun onError(code: Int, desc: String?) = safeResume(false to "[$code] ${desc ?: "create group failed"}")
            }

            // The typed call is tried first; any Throwable it raises, such as a linkage error when
            // the SDK's method shape differs, switches to the reflective lookup below.
            try {
                val info = V2TIMGroupInfo().apply {
                    groupType = "Private"
                    groupName = name
                }
                // (groupInfo, memberList, callback)
                gm.createGroup(info, members, cb)
            } catch (_: Throwable) {
                val ok = try {
                    // Collects every public overload named createGroup so the form can be chosen
                    // by parameter count.
                    val ms = gm.javaClass.methods.filter { it.name == "createGroup" }
                    // The first three-parameter overload found is called with the same group info,
                    // member list and callback as the direct call.
                    val m = ms.firstOrNull { it.parameterTypes.size == 3 }
                    if (m != null) {
                        val info = V2TIMGroupInfo().apply {
                            groupType = "Private"
                            groupName = name
                        }
                        m.invoke(gm, info, members, cb)
                        true
                    } else {
                        // five-argument form starting with three strings
                        val m5 = ms.firstOrNull {
                            val ps = it.parameterTypes
                            // Only a five-parameter overload whose first three parameters are
                            // strings qualifies; other five-parameter forms are ignored.
                            ps.size == 5 && ps[0] == String::class.java &&
                                ps[1] == String::class.java && ps[2] == String::class.java
                        }
                        if (m5 != null) {
                            // Arguments are the group type, an empty second string, the name, the
                            // member list and the callback, in that order.
                            m5.invoke(gm, "Private", "", name, members, cb)
                            true
                        } else false
                    }
                } catch (_: Throwable) { false }
                // Failure is reported here only when no overload matched or the reflective call
                // threw; after a successful invoke the callback alone delivers the result.
                if (!ok) safeResume(false to "createGroup method not found")
            }
        }

    /**
     * Tries to write the declared userID field directly and returns at once if that works; only
     * when the field access throws does it call setUserID. Errors from both attempts are
     * swallowed.
     */
    private fun setMemberUserId(mi: V2TIMCreateGroupMemberInfo, uid: String) {
        try {
            val f = mi.javaClass.getDeclaredField("userID")
            f.isAccessible = true
            f.set(mi, uid)
            return
        } catch (_: Throwable) {}
        try {
            val m = mi.javaClass.getMethod("setUserID", String::class.java)
            m.invoke(mi, uid)
        } catch (_: Throwable) { /* ignore */ }
    }

    // -------- Create public work group --------
    suspend fun createWorkGroup(
        name: String,
        memberIds: List<String>
    ): Pair<Boolean, String> = suspendCancellableCoroutine { cont ->
        val gm = V2TIMManager.getGroupManager()

        // Same flow as createGroup, with the SDK's public group type constant used in the direct
        // call and in both reflective forms; this guard has the same resume-once role.
        val resumed = AtomicBoolean(false)
        fun safeResume(v: Pair<Boolean, String>) { if (resumed.compareAndSet(false, true)) cont.resume(v) }

        // Members are built as in createGroup: deduplicated, blanks dropped, and a user ID set on
        // each entry.
        val members = memberIds.distinct()
            .filter { it.isNotBlank() }
            .map { uid -> V2TIMCreateGroupMemberInfo().also { setMemberUserId(it, uid) } }

        val cb = object : V2TIMValueCallback<String> {
            override fun onSuccess(data: String?) = safeResume(true to (data ?: ""))
            override fun onError(code: Int, desc: String?) = safeResume(false to "[$code] ${desc ?: "create group failed"}")
        }

        try {
            val info = V2TIMGroupInfo().apply {
                groupType = V2TIMManager.GROUP_TYPE_PUBLIC
                groupName = name
            }
            gm.createGroup(info, members, cb)
        } catch (_: Throwable) {
            val ok = try {
                val ms = gm.javaClass.methods.filter { it.name == "createGroup" }
                val m = ms.firstOrNull { it.parameterTypes.size == 3 }
                if (m != null) {
                    val info = V2TIMGroupInfo().apply {
                        groupType = V2TIMManager.GROUP_TYPE_PUBLIC
                        groupName = name
                    }
                    m.invoke(gm, info, members, cb); true
                } else {
                    val m5 = ms.firstOrNull {
                        val ps = it.parameterTypes
                        ps.size == 5 && ps[0] == String::class.java &&
                            ps[1] == String::class.java && ps[2] == String::class.java
                    }
                    if (m5 != null) {
                        m5.invoke(gm, V2TIMManager.GROUP_TYPE_PUBLIC, "", name, members, cb); true
                    } else false
                }
            } catch (_: Throwable) { false }
            if (!ok) safeResume(false to "createGroup method not found")
        }
    }

    /**
     * Creates a group with the SDK's public type through the same direct-then-reflective
     * createGroup path as createWorkGroup.
     */
    suspend fun createPublicGroup(
        name: String,
        memberIds: List<String>
    ): Pair<Boolean, String> = suspendCancellableCoroutine { cont ->
        val gm = V2TIMManager.getGroupManager()

        val resumed = AtomicBoolean(false)
        fun safeResume(v: Pair<Boolean, String>) {
            if (resumed.compareAndSet(false, true)) cont.resume(v)
        }

        // This list is empty in every call path, so no initial members are passed to any
        // createGroup form.
        val members: List<V2TIMCreateGroupMemberInfo> = emptyList()

        val cb = object : V2TIMValueCallback<String> {
            // As in the other create methods, a null group ID on success becomes an empty string.
            override fun onSuccess(groupId: String?) = safeResume(true to (groupId ?: ""))
            override fun onError(code: Int, desc: String?) =
                safeResume(false to "[$code] ${desc ?: "create group failed"}")
        }

        try {
            val info = V2TIMGroupInfo().apply {
                groupType = V2TIMManager.GROUP_TYPE_PUBLIC   // ✅ public group
                groupName = name
            }
            gm.createGroup(info, members, cb)
        } catch (_: Throwable) {
            val ok = try {
                val ms = gm.javaClass.methods.filter { it.name == "createGroup" }
                val m = ms.firstOrNull { it.parameterTypes.size == 3 }
                if (m != null) {
                    val info = V2TIMGroupInfo().apply {
                        groupType = V2TIMManager.GROUP_TYPE_PUBLIC
                        groupName = name
                    }
                    m.invoke(gm, info, members, cb)
                    true
                } else {
                    val m5 = ms.firstOrNull {
                        val ps = it.parameterTypes
                        ps.size == 5 && ps[0] == String::class.java &&
                            ps[1] == String::class.java && ps[2] == String::class.java
                    }
                    if (m5 != null) {
                        m5.invoke(gm, V2TIMManager.GROUP_TYPE_PUBLIC, "", name, members, cb)
                        true
                    } else false
                }
            } catch (_: Throwable) { false }
            if (!ok) safeResume(false to "createGroup method not found")
        }
    }

    // -------- Invite (version-safe) --------
    suspend fun inviteToGroup(groupId: String, userIds: List<String>): Pair<Boolean, String?> =
        suspendCancellableCoroutine { cont ->
            val gm = V2TIMManager.getGroupManager()

            // signature: (groupID, list<String> userIDs, callback)
            val cb = object : V2TIMValueCallback<Any> {
                // Any onSuccess is reported as true with no message; the SDK's result data is not
                // read.
                override fun onSuccess(data: Any?) = cont.resume(true to null)
                override fun onError(code: Int, desc: String?) = cont.resume(false to "[$code] ${desc ?: "invite failed"}")
            }

            val ok = try {
                // Invitation runs only through reflection: the first public method named
                // inviteUserToGroup with three parameters gets the group ID, the deduplicated user
                // IDs and this callback. Blank IDs are not filtered out here, unlike in the create
                // and kick paths.
                val m = gm.javaClass.methods.firstOrNull { it.name == "inviteUserToGroup" && it.parameterTypes.size == 3 }
                if (m != null) {
                    m.invoke(gm, groupId, userIds.distinct(), cb)
                    true
                } else false
            } catch (_: Throwable) { false }

            // When no matching method was found or the call threw, failure is reported with this
            // fixed message.
            if (!ok) cont.resume(false to "inviteUserToGroup not found")
        }

    // -------- Group profile --------
    suspend fun getGroupInfo(groupId: String): V2TIMGroupInfo? = suspendCancellableCoroutine { cont ->
        val gm = V2TIMManager.getGroupManager()
        // Requests a single ID and reads the first result's profile; a null or empty result list
        // yields null.
        gm.getGroupsInfo(listOf(groupId), object : V2TIMValueCallback<List<V2TIMGroupInfoResult>> {
            override fun onSuccess(data: List<V2TIMGroupInfoResult>?) {
                val info = data?.firstOrNull()?.groupInfo
                // Only non-null profiles are cached; a failed fetch leaves any older cached entry
                // as it was.
                if (info != null) groupInfoCache[groupId] = info
                cont.resume(info)
            }
            // Errors fold into null, so callers get the same value for a missing group and a
            // failed request.
            override fun onError(code: Int, desc: String?) = cont.resume(null)
        })
    }

    /**
     * Pages through the member list with the SDK's sequence cursor, starting at 0 and stopping
     * when the returned cursor is 0, after 20 requests, or once max or more members are collected.
     * The size check runs before each request, so the result can pass max by part of a page: with
     * 150-member pages and max 200, two pages give 300 entries.
     */
    suspend fun getGroupMembersAll(groupId: String, max: Int = 200): List<GroupMember> {
        val gm = V2TIMManager.getGroupManager()
        val out = ArrayList<GroupMember>()
        var nextSeq = 0L
        var loops = 0

        while (loops < 20 && out.size < max) {
            loops++
            val (list, ns) = suspendCancellableCoroutine<Pair<List<V2TIMGroupMemberFullInfo>, Long>> { cont ->
                gm.getGroupMemberList(
                    groupId,
                    /* filter = */ 0,
                    /* nextSeq = */ nextSeq,
                    object : V2TIMValueCallback<V2TIMGroupMemberInfoResult> {
                        override fun onSuccess(data: V2TIMGroupMemberInfoResult?) {
                            // A null result is treated as an empty last page.
                            cont.resume((data?.memberInfoList ?: emptyList()) to (data?.nextSeq ?: 0L))
                        }
                        override fun onError(code: Int, desc: String?) {
                            // An error yields an empty page and cursor 0, which ends the loop and
                            // returns whatever earlier pages gathered.
                            cont.resume(emptyList<V2TIMGroupMemberFullInfo>() to 0L)
                        }
                    }
                )
            }

            // Each SDK member info is copied field by field into GroupMember; a null user ID
            // becomes an empty string so the filter below drops that member.
            val members = list.map { mi ->
                GroupMember(
                    mi.userID ?: "",
                    mi.nickName,
                    mi.faceUrl,
                    mi.role,
                    mi.muteUntil,
                    mi.nameCard,
                    mi.joinTime
                )
            }

            // keep only members with a user id
            out.addAll(members.filter { it.userId.isNotBlank() })

            // The cursor returned with this page is used for the next request.
            nextSeq = ns
            if (nextSeq == 0L) break
        }

        // Duplicates across pages are removed by user ID, keeping the first occurrence.
        return out.distinctBy { it.userId }
    }

    // -------- Kick --------
    suspend fun kickGroupMembers(groupId: String, userIds: List<String>, reason: String = ""): Pair<Boolean, String?> {
        val gm = V2TIMManager.getGroupManager()
        // Blank and repeated IDs are removed; if none remain, success is returned without calling
        // the SDK.
        val ids = userIds.distinct().filter { it.isNotBlank() }
        if (ids.isEmpty()) return true to null
        return suspendCancellableCoroutine { cont ->
            gm.kickGroupMember(groupId, ids, reason, object : V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> {
                // The per-member results in data are not read; any onSuccess counts as success for
                // all IDs.
                override fun onSuccess(data: List<V2TIMGroupMemberOperationResult>?) = cont.resume(true to null)
                override fun onError(code: Int, desc: String?) = cont.resume(false to "[$code] ${desc ?: "kick failed"}")
            })
        }
    }

    // setGroupMemberRole(groupID, userID, role, callback)
    // role values: member = 200, admin = 300
    suspend fun setGroupAdmin(groupId: String, userId: String, makeAdmin: Boolean): Pair<Boolean, String?> =
        suspendCancellableCoroutine { cont ->
            val gm = V2TIMManager.getGroupManager()
            // Promotion uses the SDK's admin constant, while demotion passes the plain-member
            // value directly.
            val role = if (makeAdmin) V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN else 200

            gm.setGroupMemberRole(groupId, userId, role, object : V2TIMCallback {
                override fun onSuccess() = cont.resume(true to null)
                override fun onError(code: Int, desc: String?) =
                    cont.resume(false to "[$code] ${desc ?: "set role failed"}")
            })
        }

    // -------- Announcement / Name / Avatar --------

    suspend fun setGroupAnnouncement(groupId: String, announcement: String): Pair<Boolean, String?> =
        suspendCancellableCoroutine { cont ->
            val gm = V2TIMManager.getGroupManager()
            // Only groupID and notification are set on a fresh info object before setGroupInfo
            // sends it.
            val info = V2TIMGroupInfo().apply {
                groupID = groupId
                notification = announcement
            }
            gm.setGroupInfo(info, object : V2TIMCallback {
                override fun onSuccess() = cont.resume(true to null)
                override fun onError(code: Int, desc: String?) =
                    cont.resume(false to "[$code] ${desc ?: "set announcement failed"}")
            })
        }

    /**
     * Renames the group through the same setGroupInfo path as setGroupAnnouncement, with groupName
     * as the only field set besides the ID.
     */
    suspend fun setGroupName(groupId: String, newName: String): Pair<Boolean, String?> =
        suspendCancellableCoroutine { cont ->
            val gm = V2TIMManager.getGroupManager()
            val info = V2TIMGroupInfo().apply {
                groupID = groupId
                groupName = newName
            }
            gm.setGroupInfo(info, object : V2TIMCallback {
                override fun onSuccess() = cont.resume(true to null)
                override fun onError(code: Int, desc: String?) =
                    cont.resume(false to "[$code] ${desc ?: "set group name failed"}")
            })
        }

    /**
     * Changes the avatar through the same setGroupInfo path, with faceUrl as the only field set
     * besides the ID.
     */
    suspend fun setGroupAvatar(groupId: String, avatarUrl: String): Pair<Boolean, String?> =
        suspendCancellableCoroutine { cont ->
            val gm = V2TIMManager.getGroupManager()
            val info = V2TIMGroupInfo().apply {
                groupID = groupId
                faceUrl = avatarUrl
            }
            gm.setGroupInfo(info, object : V2TIMCallback {
                override fun onSuccess() = cont.resume(true to null)
                override fun onError(code: Int, desc: String?) =
                    cont.resume(false to "[$code] ${desc ?: "set group avatar failed"}")
            })
        }

    // -------- Leave group --------
    suspend fun quitGroup(groupId: String): Pair<Boolean, String?> = suspendCancellableCoroutine { cont ->
        V2TIMManager.getInstance().quitGroup(groupId, object : V2TIMCallback {
            // Leaving goes through V2TIMManager.getInstance() rather than the group manager used
            // elsewhere; success carries no message.
            override fun onSuccess() = cont.resume(true to null)
            override fun onError(code: Int, desc: String?) = cont.resume(false to "[$code] ${desc ?: "quit failed"}")
        })
    }

    // Joined groups mapped to Pair(groupId, groupName)
    suspend fun getJoinedGroups(): List<Pair<String, String>> = suspendCancellableCoroutine { cont ->
        val gm = V2TIMManager.getGroupManager()
        val cb = object : V2TIMValueCallback<List<V2TIMGroupInfo>> {
            override fun onSuccess(list: List<V2TIMGroupInfo>?) {
                // A null list becomes empty, and each group maps to its ID and name in the order
                // the SDK returned them.
                val out = (list ?: emptyList()).map { it.groupID to it.groupName }
                cont.resume(out)
            }
            override fun onError(code: Int, desc: String?) {
                cont.resume(emptyList())
            }
        }

        // getJoinedGroupList is looked up by reflection
        val ok = try {
            // The first public one-parameter method named getJoinedGroupList is called with the
            // callback.
            val m = gm.javaClass.methods.firstOrNull { it.name == "getJoinedGroupList" && it.parameterTypes.size == 1 }
            if (m != null) {
                m.invoke(gm, cb)
                true
            } else false
        } catch (_: Throwable) { false }

        // A failed lookup or invoke returns an empty list, the same as an SDK error, so callers
        // see no groups in either case.
        if (!ok) cont.resume(emptyList())
    }

    /**
     * Mutes the member for the given number of seconds, narrowing the Long to Int before the SDK
     * call. Errors use the text "Mute failed: description (code)" rather than the bracketed code
     * format of the other methods.
     */
    suspend fun muteGroupMember(groupId: String, userId: String, seconds: Long): Pair<Boolean, String?> {
        return suspendCancellableCoroutine { cont ->
            val gm = V2TIMManager.getGroupManager()
            val resumed = AtomicBoolean(false)

            fun safeResume(v: Pair<Boolean, String?>) {
                if (resumed.compareAndSet(false, true)) cont.resume(v)
            }

            val cb = object : V2TIMCallback {
                override fun onSuccess() = safeResume(true to null)
                override fun onError(code: Int, desc: String?) = safeResume(false to "Mute failed: $desc ($code)")
            }

            gm.muteGroupMember(groupId, userId, seconds.toInt(), cb)
        }
    }

}
