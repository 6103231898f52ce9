/*
 * Takes a one-time snapshot of the device from an Activity: display size, status-bar inset,
 * density, maker, model, and a 1–4 device grade based on SDK level and total RAM. All values are
 * fixed in init, so seeing a rotation needs a new instance.
 */
package com.yy.hago.gamesdk.bean

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.graphics.Rect
import android.util.DisplayMetrics
import android.util.Log

class SystemInfo(context: Activity,language: String, countryCode: String,val env:String){
    val brand:String
    val model:String
    val pixelRatio:Int
    val screenWidth:Int
    val screenHeight:Int
    val windowWidth:Int
    val windowHeight:Int
    val statusBarHeight:Int
    val language: String
    val countryCode: String
    //设备类别 1:低端机 2:中端低机 3:中端机 4:高端机
    val phoneType : Int
    init {
        val wm = context.getWindowManager()
        val display = wm.getDefaultDisplay()
        val point = Point()
        display.getSize(point)
        // Display size is read once here; window size just copies it.
        screenWidth = point.x
        screenHeight = point.y
        windowWidth = screenWidth
        windowHeight = screenHeight
        val rectangle = Rect()
        val window= context.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle)
        // Status bar height is taken as the top inset of the decor view's visible frame.
        statusBarHeight = rectangle.top
        this.language = language
        this.countryCode = countryCode
        model = android.os.Build.MODEL;
        brand = android.os.Build.MANUFACTURER
        val resources: Resources = context.getResources()
        val dm: DisplayMetrics = resources.getDisplayMetrics()
        // Holds densityDpi, a value such as 480, not a scale such as 3.0.
        pixelRatio = dm.densityDpi
        phoneType = getPhoneType(context)
        Log.d("SystemInfo", "SystemInfo $this")
    }

    /**
     * SDK 20 or lower always grades as 1. With no ActivityManager, totalMem stays 0, so SDK 21 and
     * up also grades as 1. Example: 1.2 GiB gives 2; 4 GiB gives 4, but 3 on SDK 21.
     */
    private fun getPhoneType(context: Activity) = ActivityManager.MemoryInfo().run {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(this)
        // 1610612736 bytes is 1.5 GiB; the top grade needs over 2.2 times that, about 3.3 GiB.
        val MEMORY_LOW = 1610612736
        val MEMORY_SUPER_LOW = 1024L * 1024L * 1024L
        when (val sdkVer = android.os.Build.VERSION.SDK_INT) {
            in 0..20 -> 1
            else -> if (totalMem <= MEMORY_SUPER_LOW) {
                1
            } else if (totalMem <= MEMORY_LOW) {
                2
            } else if (totalMem > 2.2f * MEMORY_LOW && sdkVer != 21) {
                4
            } else {
                3
            }
        }
    }

    override fun toString(): String {
        return "SystemInfo(brand='$brand', model='$model', pixelRatio=$pixelRatio, screenWidth=$screenWidth, screenHeight=$screenHeight, windowWidth=$windowWidth, windowHeight=$windowHeight, statusBarHeight=$statusBarHeight, language='$language')"
    }


}
