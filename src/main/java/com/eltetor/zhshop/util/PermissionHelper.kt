/*
 * Turns a raw Android permission string into a display record with a Chinese label, a description
 * and a danger flag. parse trims the input and looks it up in the fixed KNOWN_PERMISSIONS table.
 * When the name is absent, it builds a readable label from the last dotted segment instead. Either
 * way the flag comes from isDangerous, which matches keywords rather than using the table. The
 * object holds only immutable data, so calls need no particular order.
 */
package com.eltetor.zhshop.util

object PermissionHelper {
    /**
     * One parsed permission. permission holds the trimmed input exactly as it was looked up, and
     * isDangerous is computed whether or not the table knew the name.
     */
    data class PermissionItem(
        val permission: String,
        val label: String,
        val description: String,
        val isDangerous: Boolean
    )

    /**
     * Keys are full permission names, matched exactly and case-sensitively after trimming. Each
     * value pairs a short label (first) with a one-line description (second).
     */
    private val KNOWN_PERMISSIONS = mapOf(
        // 网络类
        "android.permission.INTERNET" to Pair("网络连接", "允许应用访问网络数据及加载在线内容"),
        "android.permission.ACCESS_NETWORK_STATE" to Pair("网络状态", "查看网络连接状态（WLAN/蜂窝移动网络）"),
        "android.permission.ACCESS_WIFI_STATE" to Pair("WLAN 状态", "获取 Wi-Fi 连接和周围热点状态"),
        "android.permission.CHANGE_WIFI_STATE" to Pair("更改 WLAN", "允许连接或断开 Wi-Fi 网络"),
        "android.permission.CHANGE_NETWORK_STATE" to Pair("更改网络状态", "允许应用改变网络连接配置"),

        // 存储类
        "android.permission.READ_EXTERNAL_STORAGE" to Pair("读取存储", "读取设备相册、媒体和存储文件"),
        "android.permission.WRITE_EXTERNAL_STORAGE" to Pair("写入存储", "下载或保存应用数据到设备存储"),
        "android.permission.MANAGE_EXTERNAL_STORAGE" to Pair("管理所有文件", "完全访问设备的所有文件与存储目录"),
        "android.permission.READ_MEDIA_IMAGES" to Pair("读取图片", "访问设备相册中的照片"),
        "android.permission.READ_MEDIA_VIDEO" to Pair("读取视频", "访问设备中的视频文件"),
        "android.permission.READ_MEDIA_AUDIO" to Pair("读取音频", "访问设备中的音乐和音频文件"),

        // 相机与麦克风
        "android.permission.CAMERA" to Pair("相机拍摄", "拍摄照片、录制视频或扫描二维码"),
        "android.permission.RECORD_AUDIO" to Pair("麦克风录音", "录制音频、语音输入或进行通话"),

        // 定位类
        "android.permission.ACCESS_FINE_LOCATION" to Pair("精准定位", "使用 GPS 卫星获取高精度地理位置"),
        "android.permission.ACCESS_COARSE_LOCATION" to Pair("大致定位", "使用基站或 Wi-Fi 获取大致位置"),
        "android.permission.ACCESS_BACKGROUND_LOCATION" to Pair("后台定位", "应用在后台时仍可访问位置"),

        // 蓝牙类
        "android.permission.BLUETOOTH" to Pair("蓝牙连接", "连接已配对的蓝牙或智能手表设备"),
        "android.permission.BLUETOOTH_ADMIN" to Pair("蓝牙管理", "搜索发现并配对新的蓝牙设备"),
        "android.permission.BLUETOOTH_CONNECT" to Pair("蓝牙设备通信", "与周围已配对的蓝牙穿戴设备通信"),
        "android.permission.BLUETOOTH_SCAN" to Pair("蓝牙扫描", "搜索发现附近的低功耗蓝牙广播"),
        "android.permission.BLUETOOTH_ADVERTISE" to Pair("蓝牙广播", "向附近的蓝牙设备发送广播信息"),

        // 个人隐私信息
        "android.permission.READ_PHONE_STATE" to Pair("电话状态", "读取设备身份标识及通话状态"),
        "android.permission.CALL_PHONE" to Pair("直接拨号", "允许应用无需确认直接发起呼叫"),
        "android.permission.READ_CONTACTS" to Pair("读取通讯录", "访问设备联系人姓名与电话"),
        "android.permission.WRITE_CONTACTS" to Pair("修改通讯录", "添加、编辑或删除联系人"),
        "android.permission.READ_CALENDAR" to Pair("读取日历", "读取系统日程与日历活动"),
        "android.permission.WRITE_CALENDAR" to Pair("修改日历", "新建或修改系统日历日程"),

        // 系统功能
        "android.permission.POST_NOTIFICATIONS" to Pair("发送通知", "在通知栏推送重要提醒与消息"),
        "android.permission.WAKE_LOCK" to Pair("防止休眠", "保持屏幕常亮或处理器后台运算"),
        "android.permission.VIBRATE" to Pair("振动反馈", "控制设备马达触发振动反馈"),
        "android.permission.REQUEST_INSTALL_PACKAGES" to Pair("安装未知应用", "允许直接安装 APK 软件包"),
        "android.permission.REQUEST_DELETE_PACKAGES" to Pair("卸载应用", "允许请求卸载已安装应用"),
        "android.permission.FOREGROUND_SERVICE" to Pair("前台常驻服务", "在后台长期稳定运行核心服务"),
        "android.permission.FOREGROUND_SERVICE_LOCATION" to Pair("前台定位服务", "前台通知常驻时持续记录位置"),
        "android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK" to Pair("前台媒体播放", "后台持续播放音乐或播客"),
        "android.permission.FOREGROUND_SERVICE_DATA_SYNC" to Pair("前台数据同步", "后台持续同步应用或云端数据"),
        "android.permission.RECEIVE_BOOT_COMPLETED" to Pair("开机自启", "设备开机启动后自动在后台运行"),
        "android.permission.SYSTEM_ALERT_WINDOW" to Pair("悬浮窗权限", "在其他应用之上显示浮动窗口"),
        "android.permission.BODY_SENSORS" to Pair("身体传感器", "读取心率、血氧、体温等健康传感器"),
        "android.permission.BODY_SENSORS_BACKGROUND" to Pair("后台健康传感器", "后台持续监测心率与健康数据"),
        "android.permission.ACTIVITY_RECOGNITION" to Pair("运动与步数", "识别走路、跑步及步数统计"),
        "android.permission.MODIFY_AUDIO_SETTINGS" to Pair("音频调节", "调节音量及扬声器/耳机输出模式"),
        "android.permission.GET_TASKS" to Pair("检索当前任务", "获取设备当前正在运行的任务列表"),
        "android.permission.QUERY_ALL_PACKAGES" to Pair("查询已装应用", "获取设备上已安装的全部应用列表"),

        // 其他硬件与短信
        "android.permission.NFC" to Pair("NFC 刷卡通信", "使用 NFC 读取卡片或进行触碰交互"),
        "android.permission.USE_BIOMETRIC" to Pair("生物识别", "使用指纹或面容进行身份解锁"),
        "android.permission.USE_FINGERPRINT" to Pair("指纹识别", "使用设备指纹识别模块验证"),
        "android.permission.RECEIVE_SMS" to Pair("接收短信", "接收并读取新收到的短信内容"),
        "android.permission.READ_SMS" to Pair("读取短信", "访问设备存储的历史短信"),
        "android.permission.SEND_SMS" to Pair("发送短信", "允许直接发送短信验证码或消息")
    )

    /**
     * Leading and trailing whitespace is removed before lookup, so " android.permission.CAMERA "
     * resolves to the CAMERA entry, and the trimmed string is what the result stores.
     */
    fun parse(permissionStr: String): PermissionItem {
        val trimmed = permissionStr.trim()
        val known = KNOWN_PERMISSIONS[trimmed]
        return if (known != null) {
            PermissionItem(trimmed, known.first, known.second, isDangerous(trimmed))
        } else {
            // Takes the text after the last dot (the whole string if there is none), turns
            // underscores into spaces, lowercases it, then capitalises the first character. For
            // example, "android.permission.ACCESS_NOTIFICATION_POLICY" becomes "Access
            // notification policy", and an empty input yields an empty label.
            val fallbackLabel = trimmed.substringAfterLast(".").replace("_", " ").lowercase().replaceFirstChar { it.uppercase() }
            // Unknown permissions get a generic description that embeds the trimmed name.
            PermissionItem(trimmed, fallbackLabel, "系统底层权限: $trimmed", isDangerous(trimmed))
        }
    }

    /**
     * Flags a permission when its name contains any listed keyword anywhere. So
     * FOREGROUND_SERVICE_LOCATION and BODY_SENSORS_BACKGROUND both count, while
     * REQUEST_DELETE_PACKAGES and INTERNET do not.
     */
    private fun isDangerous(perm: String): Boolean {
        // Uppercasing makes this keyword test case-insensitive, unlike the table lookup in parse.
        // So "android.permission.camera" misses the table but is still flagged.
        val p = perm.uppercase()
        // PHONE matches both READ_PHONE_STATE and CALL_PHONE, and STORAGE covers reading, writing
        // and managing external storage. The READ_MEDIA_* entries contain none of these keywords,
        // so they are not flagged.
        return p.contains("LOCATION") ||
                p.contains("CAMERA") ||
                p.contains("RECORD_AUDIO") ||
                p.contains("CONTACTS") ||
                p.contains("STORAGE") ||
                p.contains("PHONE") ||
                p.contains("SMS") ||
                p.contains("BODY_SENSORS") ||
                p.contains("ALERT_WINDOW") ||
                p.contains("INSTALL_PACKAGES")
    }
}
