/*
 * Keeps the process running as a foreground service with an ongoing low-priority notification
 * while audio is imported (see GuardForegroundService).
 */
package com.dortelix.valmerex

import android.content.pm.ServiceInfo
import android.os.Build

class AudioImportForegroundService : GuardForegroundService(
  tag = TAG,
  notificationId = NOTIFICATION_ID,
  channelId = CHANNEL_ID,
  titleRes = R.string.notif_audio_import_title,
  textRes = R.string.notif_audio_import_text,
  smallIcon = android.R.drawable.stat_sys_download_done,
  // API 35 and later use the media-processing type, 29 to 34 use data sync.
  foregroundServiceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
  } else {
    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
  },
) {
  companion object {
    private const val TAG = "AudioImportFgService"
    const val NOTIFICATION_ID = 3002
    const val CHANNEL_ID = "valmerex_audio_import"
  }
}
