package com.belmeza.messenger

import java.io.File
import java.security.MessageDigest

/** Publishes an update on the loopback update server (stubs/loopback/UpdateServer.kt), as its publisher would. */
object Updates {
    /**
     * Fixed, generated bytes, so every run publishes the same APK with the same digest and size.
     */
    val apk = ByteArray(300_000) { (it * 31 + it / 7).toByte() }
    /**
     * Lowercase hex of the APK's SHA-256, written as the manifest's sha256 next to apkSize.
     */
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    fun apkUrl(versionCode: Int) = "https://${UpdateServer.HOST}/messenger-$versionCode.apk"

    /** Writes the APK and the manifest android-update.json; [manifest] replaces the latter's text. */
    fun publish(versionCode: Int, versionName: String, apkUrl: String = apkUrl(versionCode), manifest: String? = null) {
        // start() gives the directory the server serves, so both files are written into it.
        val root = UpdateServer.start()
        File(root, "messenger-$versionCode.apk").writeBytes(apk)
        File(root, "android-update.json").writeText(
            manifest ?: """{"versionCode":$versionCode,"versionName":"$versionName","apkUrl":"$apkUrl","sha256":"$sha256","apkSize":${apk.size},"releaseNotes":["Faster sync","Fixes"]}""",
        )
    }
}
