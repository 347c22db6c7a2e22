package com.bd.rstun.util

import android.app.Application

/**
 * App-open ads. The ad SDK is only a stand-in here (stubs/), so no ad is ever loaded or shown.
 */
class AppOpenAdUtil(val application: Application)
