/*
 * Application subclass building one AppContainer in onCreate, readable but not replaceable
 * elsewhere.
 */
package com.zallaro

import android.app.Application

class ZallaRoApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
