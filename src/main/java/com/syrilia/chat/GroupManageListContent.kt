package com.syrilia.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.syrilia.chat.im.GroupMember
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Carries the group-management form's state holders and handlers so they can be passed as a
 * LazyColumn content block; each call hands them, unchanged, to one GroupManageDialogItemContent.
 */
internal class GroupManageListContent(
    private val editingGroupName: MutableState<String>,
    private val savingGroupName: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val im: IMClient,
    private val groupId: String,
    private val err: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val info: MutableState<V2TIMGroupInfo?>,
    private val members: MutableState<List<GroupMember>>,
    private val editingAnnouncement: MutableState<String>,
    private val uploadingAvatar: MutableState<Boolean>,
    private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val savingAnnouncement: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    // Adds the whole management form as a single item of the LazyColumn.
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.item {
            with(GroupManageDialogItemContent(editingGroupName, savingGroupName, scope, im, groupId, err, loading, info, members, editingAnnouncement, uploadingAvatar, avatarPicker, savingAnnouncement)) {
                invoke()
            }
        }
    }
}
