/*
 * Keeps the peer ids of pinned conversations as one string set in private shared preferences. Each
 * pin or unpin reads the stored set, copies it, changes the copy and writes it back with apply().
 * togglePin builds on isPinned and these two methods.
 */
package com.syrilia.chat

import android.content.Context
import android.content.SharedPreferences

class ConversationPinManager(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "conversation_pins", Context.MODE_PRIVATE
    )
    
    fun getPinnedConversations(): Set<String> {
        return prefs.getStringSet("pinned_conversations", emptySet()) ?: emptySet()
    }
    
    fun isPinned(peerId: String): Boolean {
        return getPinnedConversations().contains(peerId)
    }
    
    fun pinConversation(peerId: String) {
        // Copied into a new set because the set that getStringSet returns must not be changed in
        // place.
        val pinned = getPinnedConversations().toMutableSet()
        pinned.add(peerId)
        prefs.edit().putStringSet("pinned_conversations", pinned).apply()
    }
    
    fun unpinConversation(peerId: String) {
        val pinned = getPinnedConversations().toMutableSet()
        pinned.remove(peerId)
        prefs.edit().putStringSet("pinned_conversations", pinned).apply()
    }
    
    fun togglePin(peerId: String): Boolean {
        val wasPinned = isPinned(peerId)
        if (wasPinned) {
            unpinConversation(peerId)
        } else {
            pinConversation(peerId)
        }
        // Returns the new state: true once pinned.
        return !wasPinned
    }
}
