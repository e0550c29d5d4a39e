@file:JvmName("UpdateChecker\$\$ExternalSyntheticApiModelOutline0")

package com.torvofen.ebook

import android.app.Notification
import com.torvofen.ebook.tts.TtsService

// 以指定的前台服务类型启动 TtsService 的前台通知。
fun m(service: TtsService, id: Int, notification: Notification, type: Int) {
    service.startForeground(id, notification, type)
}
