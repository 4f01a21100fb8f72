/*
 * Carries the newest available version's code, name and APK download URL.
 */
package net.sylerio.zetr.zetr

data class AppVersionInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
)
