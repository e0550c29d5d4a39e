/*
 * Initializes Prefs, then Api, then Library with the application context once at process start,
 * before any activity is created.
 */
package com.torvofen.ebook

import android.app.Application
import android.content.Context
import com.torvofen.ebook.api.Api
import com.torvofen.ebook.lib.Library
import com.torvofen.ebook.lib.Prefs

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        Api.init(this)
        Library.init(this)
    }
}
