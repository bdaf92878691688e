package com.syrilia.chat.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one preferences store; TokenStore keeps the auth token in it. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")
