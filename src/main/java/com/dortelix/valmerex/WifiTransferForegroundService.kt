package com.dortelix.valmerex

import android.content.pm.ServiceInfo

/** Keeps the process in the foreground while recordings are transferred from the device over Wi-Fi. */
class WifiTransferForegroundService : GuardForegroundService(
  tag = "WifiTransferFgService",
  notificationId = 3001,
  channelId = "valmerex_wifi_transfer",
  titleRes = R.string.notif_wifi_transfer_title,
  textRes = R.string.notif_wifi_transfer_text,
  smallIcon = android.R.drawable.stat_sys_download,
  foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
)
