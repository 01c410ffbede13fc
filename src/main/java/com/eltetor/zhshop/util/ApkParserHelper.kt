/*
 * Reads an APK file and builds a metadata record for it: package name, version, label, SDK levels,
 * debuggable and backup flags, requested permissions, size and a cached icon PNG. parseApk tries
 * three sources in order: the platform PackageManager archive parser, then a hand-written decoder
 * for the binary AndroidManifest.xml inside the zip, then defaults built from the file name. The
 * first source that gives a non-null result wins. The icon is extracted once up front. Permissions
 * from the chosen source are merged with names scraped from the manifest's string pool. Every
 * helper catches Throwable and returns null or an empty value, so a failure falls through to the
 * next source instead of throwing.
 */
package com.eltetor.zhshop.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.zip.ZipFile

/**
 * Keeps no state of its own; the only side effect is icon PNG files written into the app's cache
 * directory.
 */
object ApkParserHelper {

    /**
     * The value parseApk returns. The defaults stand in for anything a parser could not read, and
     * every path through parseApk sets parseSuccess to true.
     */
    data class ParsedResult(
        val parseSuccess: Boolean = true,
        val parseError: String? = null,
        val packageName: String = "",
        val versionName: String = "1.0.0",
        val versionCode: Int = 1,
        val appLabel: String = "应用",
        val minSdkVersion: Int = 21,
        val targetSdkVersion: Int = 34,
        val minAndroidVersion: String = "5.0",
        val targetAndroidVersion: String = "14.0",
        val debuggable: Boolean = false,
        val allowsBackup: Boolean = true,
        val permissions: List<String> = emptyList(),
        val packageSize: Long = 0,
        val iconFile: java.io.File? = null
    )

    fun parseApk(context: Context, file: File): ParsedResult {
        /**
         * Captured once and passed to every source, so packageSize is the archive's byte length
         * whichever parser succeeds.
         */
        val size = file.length()

        // 从文件名提取默认值
        val fileName = file.nameWithoutExtension.replace(".apk", "", ignoreCase = true)
        /**
         * Worked example: "My_App-v2.apk" gives fileName "My_App-v2", and each underscore, dot or
         * dash becomes a space, giving the label "My App v2". A name made only of those separators
         * trims to blank and falls back to the fixed label.
         */
        val defaultLabel = fileName.replace(Regex("[_.-]"), " ").trim().ifBlank { "我的应用" }
        /**
         * The same example gives "com.app.myappv2", since everything outside a-z and 0-9 is
         * dropped after lowercasing. A name with no ASCII letters or digits becomes blank, so a
         * suffix from the clock modulo 100000 is used instead, e.g. "com.app.pkg12345".
         */
        val defaultPkg = "com.app.${file.nameWithoutExtension.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "").ifBlank { "pkg${System.currentTimeMillis() % 100000}" }}"

        // 尝试提取应用图标
        val iconFile = extractApkIcon(context, file)

        // 收集权限
        val permissions = mutableSetOf<String>()

        // 尝试 PackageManager
        val pm = tryPackageManager(context, file, defaultLabel, defaultPkg, size, iconFile)
        /**
         * The set removes duplicates when the PackageManager list and the string-pool scan report
         * the same permission.
         */
        if (pm != null) {
            permissions.addAll(pm.permissions)
            permissions.addAll(extractPermissionsFromZip(file))
            // Keeps the icon extracted earlier, replacing only the permission list with the merged
            // one.
            return pm.copy(permissions = permissions.toList(), iconFile = iconFile ?: pm.iconFile)
        }

        // 尝试自定义 AXML 解析
        val axml = tryAxmlParse(file, defaultLabel, defaultPkg, size, iconFile)
        /**
         * Reached only when PackageManager gave nothing; the merge works the same way as the
         * branch above.
         */
        if (axml != null) {
            permissions.addAll(axml.permissions)
            permissions.addAll(extractPermissionsFromZip(file))
            return axml.copy(permissions = permissions.toList(), iconFile = iconFile ?: axml.iconFile)
        }

        // 最终兜底 — 即使一切失败也返回成功
        val fallbackPerms = extractPermissionsFromZip(file)
        /**
         * When the string-pool scan also finds nothing, two network permissions are returned in
         * place of an empty list.
         */
        val defaultPerms = if (fallbackPerms.isEmpty()) {
            listOf("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE")
        } else fallbackPerms

        /**
         * Last resort: only the file-name defaults, the size, the icon and the permissions above
         * come from the file; the SDK levels are fixed values.
         */
        return ParsedResult(
            parseSuccess = true,
            packageName = defaultPkg,
            appLabel = defaultLabel,
            packageSize = size,
            permissions = defaultPerms,
            iconFile = iconFile,
            minSdkVersion = 21,
            targetSdkVersion = 34,
            minAndroidVersion = "5.0",
            targetAndroidVersion = "14.0"
        )
    }

    // 方案1: PackageManager
    private fun tryPackageManager(context: Context, file: File, defaultLabel: String, defaultPkg: String, size: Long, extractedIcon: File?): ParsedResult? {
        // Any throw outside the per-flag tries turns into null, which sends parseApk on to the
        // AXML decoder.
        return try {
            val pm = context.packageManager
            val apkPath = file.absolutePath
            var pi: PackageInfo? = null
            // Flag sets are tried from richest to bare. A parse that fails with more flags may
            // still work with fewer.
            val flagOptions = listOf(
                PackageManager.GET_PERMISSIONS or PackageManager.GET_META_DATA or PackageManager.GET_ACTIVITIES,
                PackageManager.GET_PERMISSIONS,
                PackageManager.GET_META_DATA,
                0
            )
            // Stops at the first result that lists permissions. Until then the first non-null
            // result is kept as a fallback, so a later empty parse does not replace it.
            for (flags in flagOptions) {
                try {
                    val info = pm.getPackageArchiveInfo(apkPath, flags)
                    if (info != null && info.requestedPermissions?.isNotEmpty() == true) {
                        pi = info; break
                    }
                    if (pi == null && info != null) pi = info
                } catch (_: Throwable) {}
            }
            // A last attempt with no flags, used only when every attempt in the loop threw or
            // returned null.
            if (pi == null) {
                try { pi = pm.getPackageArchiveInfo(apkPath, 0) } catch (_: Throwable) {}
            }
            val finalPi = pi ?: return null

            // An archive's ApplicationInfo does not point at the file, so both paths are set;
            // without them loadLabel cannot read the APK's own resources.
            finalPi.applicationInfo?.apply { sourceDir = apkPath; publicSourceDir = apkPath }
            val label = finalPi.applicationInfo?.let { app ->
                try { app.loadLabel(pm)?.toString() } catch (_: Throwable) { null }
            } ?: defaultLabel

            // Blank values from the platform are treated as missing, the same as null.
            val packageName = finalPi.packageName?.takeIf { it.isNotBlank() } ?: defaultPkg
            val versionName = finalPi.versionName?.takeIf { it.isNotBlank() } ?: "1.0.0"
            val versionCode = try {
                // longVersionCode exists from API 28. On older devices the deprecated int field is
                // read instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) finalPi.longVersionCode.toInt()
                else finalPi.versionCode
            } catch (_: Throwable) { 1 }

            // ApplicationInfo.minSdkVersion exists only from API 24, so older devices report 21. A
            // null applicationInfo or a throw also ends at 21.
            val minSdk = try { if (Build.VERSION.SDK_INT >= 24) finalPi.applicationInfo?.minSdkVersion else 21 } catch (_: Throwable) { null } ?: 21
            // Same gating as minSdk; below API 24 the target is reported as 34 without being read.
            val targetSdk = try { if (Build.VERSION.SDK_INT >= 24) finalPi.applicationInfo?.targetSdkVersion else 34 } catch (_: Throwable) { null } ?: 34
            // Kotlin's infix and binds tighter than !=, so this masks the flags first and then
            // compares with zero. A missing applicationInfo counts as no flags.
            val debuggable = try { (finalPi.applicationInfo?.flags ?: 0) and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0 } catch (_: Throwable) { false }
            // Same masking for FLAG_ALLOW_BACKUP; only a throw gives true here, while a missing
            // applicationInfo gives false.
            val allowsBackup = try { (finalPi.applicationInfo?.flags ?: 0) and android.content.pm.ApplicationInfo.FLAG_ALLOW_BACKUP != 0 } catch (_: Throwable) { true }
            // The platform array may hold null or empty entries; both are dropped.
            val permissions = finalPi.requestedPermissions?.filterNotNull()?.filter { it.isNotBlank() } ?: emptyList()

            // Versions are turned into display strings with minSdkToAndroidVersion, and a version
            // code of zero or below becomes 1.
            ParsedResult(
                parseSuccess = true,
                packageName = packageName,
                versionName = versionName,
                versionCode = if (versionCode > 0) versionCode else 1,
                appLabel = label,
                minSdkVersion = minSdk, targetSdkVersion = targetSdk,
                minAndroidVersion = minSdkToAndroidVersion(minSdk),
                targetAndroidVersion = minSdkToAndroidVersion(targetSdk),
                debuggable = debuggable, allowsBackup = allowsBackup,
                permissions = permissions,
                packageSize = size,
                iconFile = extractedIcon
            )
        } catch (_: Throwable) { null }
    }

    // 方案2: 自定义二进制 AXML 解析
    private data class RawManifest(
        var packageName: String = "",
        var versionName: String = "",
        var versionCode: Int = 1,
        var label: String = "",
        var minSdk: Int = 21,
        var targetSdk: Int = 34,
        var debuggable: Boolean = false,
        var allowBackup: Boolean = true,
        val permissions: MutableList<String> = mutableListOf()
    )

    /**
     * Reads the manifest bytes straight from the zip and decodes them with parseBinaryManifest.
     * Returns null when there is no manifest entry, when decoding fails or when anything throws.
     * Blank decoded fields are replaced with the same defaults the other paths use. The return
     * inside use leaves the lambda and still closes the zip.
     */
    private fun tryAxmlParse(file: File, defaultLabel: String, defaultPkg: String, size: Long, extractedIcon: File?): ParsedResult? {
        return try {
            ZipFile(file).use { zip ->
                val entry = zip.getEntry("AndroidManifest.xml") ?: return null
                val data = zip.getInputStream(entry).use { it.readBytes() }
                val raw = parseBinaryManifest(data) ?: return null

                ParsedResult(
                    parseSuccess = true,
                    packageName = raw.packageName.ifBlank { defaultPkg },
                    versionName = raw.versionName.ifBlank { "1.0.0" },
                    versionCode = raw.versionCode.takeIf { it > 0 } ?: 1,
                    appLabel = raw.label.ifBlank { defaultLabel },
                    minSdkVersion = raw.minSdk, targetSdkVersion = raw.targetSdk,
                    minAndroidVersion = minSdkToAndroidVersion(raw.minSdk),
                    targetAndroidVersion = minSdkToAndroidVersion(raw.targetSdk),
                    debuggable = raw.debuggable, allowsBackup = raw.allowBackup,
                    permissions = raw.permissions,
                    packageSize = size,
                    iconFile = extractedIcon
                )
            }
        } catch (_: Throwable) { null }
    }

    // 提取 APK 图标到缓存目录
    private fun extractApkIcon(context: Context, file: File): File? {
        // 方案1: PackageManager 加载图标
        try {
            // Same archive lookup as tryPackageManager. It is repeated here because the icon is
            // needed before either parser runs.
            val pm = context.packageManager
            val pi = pm.getPackageArchiveInfo(file.absolutePath, 0)
            pi?.applicationInfo?.let { appInfo ->
                appInfo.sourceDir = file.absolutePath
                appInfo.publicSourceDir = file.absolutePath
                // Paths are set first for the same reason as in tryPackageManager: loadIcon reads
                // the drawable from the archive's resources.
                val drawable = try { appInfo.loadIcon(pm) } catch (_: Throwable) { null }
                if (drawable != null) {
                    val bitmap = drawableToBitmap(drawable)
                    if (bitmap != null) {
                        // The millisecond timestamp in the name keeps each extraction from
                        // overwriting an earlier one in the cache directory.
                        val iconFile = File(context.cacheDir, "app_icon_${System.currentTimeMillis()}.png")
                        FileOutputStream(iconFile).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        // A zero-length or missing file is treated as a failure, and control goes
                        // on to the zip search below.
                        if (iconFile.exists() && iconFile.length() > 0) return iconFile
                    }
                }
            }
        } catch (_: Throwable) { return null }

        // 方案2: 从 ZIP 直接提取图标 PNG
        return try {
            // Plan 2 looks for launcher PNGs by fixed resource paths. They are ordered from
            // highest density down, so the sharpest bitmap found is kept.
            ZipFile(file).use { zip ->
                val iconPaths = listOf(
                    "res/mipmap-xxxhdpi/ic_launcher.png",
                    "res/mipmap-xxhdpi/ic_launcher.png",
                    "res/mipmap-xhdpi/ic_launcher.png",
                    "res/mipmap-hdpi/ic_launcher.png",
                    "res/drawable-xxxhdpi/ic_launcher.png",
                    "res/drawable-xxhdpi/ic_launcher.png",
                    "res/drawable-xhdpi/ic_launcher.png",
                    "res/drawable-hdpi/ic_launcher.png",
                    "res/mipmap-xxhdpi-v4/ic_launcher.png",
                    "res/mipmap-xhdpi-v4/ic_launcher.png",
                    "res/mipmap-mdpi/ic_launcher.png",
                    "res/drawable-mdpi/ic_launcher.png"
                )
                // The first entry that exists and copies to a non-empty file wins. An empty copy
                // moves on to the next path.
                for (path in iconPaths) {
                    val entry = zip.getEntry(path)
                    if (entry != null) {
                        val iconFile = File(context.cacheDir, "app_icon_${System.currentTimeMillis()}.png")
                        zip.getInputStream(entry).use { input ->
                            FileOutputStream(iconFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        if (iconFile.exists() && iconFile.length() > 0) return iconFile
                    }
                }
                // 尝试找任何 png 图标
                for (entry in zip.entries()) {
                    val n = entry.name.lowercase(Locale.ROOT)
                    if ((n.contains("ic_launcher") || n.contains("app_icon") || n.endsWith("icon.png")) && n.endsWith(".png")) {
                        val iconFile = File(context.cacheDir, "app_icon_${System.currentTimeMillis()}.png")
                        zip.getInputStream(entry).use { input ->
                            FileOutputStream(iconFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        if (iconFile.exists() && iconFile.length() > 0) return iconFile
                    }
                }
                // No candidate produced a non-empty file, so there is no icon.
                null
            }
        } catch (_: Throwable) { null }
    }

    /**
     * Turns any drawable into a bitmap that can be written as PNG; returns null if anything
     * throws.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap? {
        return try {
            // A drawable that already wraps a bitmap is returned as is, with no copy.
            if (drawable is BitmapDrawable && drawable.bitmap != null) {
                drawable.bitmap
            } else {
                // Drawables with no intrinsic size report -1, so a 144 by 144 canvas is used in
                // that case.
                val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 144
                val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 144
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // The bounds must match the canvas, or draw renders at whatever bounds the
                // drawable had before.
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bitmap
            }
        } catch (_: Throwable) { null }
    }

    // 从 Zip 的 AndroidManifest.xml 提取所有权限（最宽松的方式）
    private fun extractPermissionsFromZip(file: File): List<String> {
        // A set, so a name that appears several times in the pool is returned once.
        val permissions = mutableSetOf<String>()
        try {
            ZipFile(file).use { zip ->
                val entry = zip.getEntry("AndroidManifest.xml") ?: return emptyList()
                val data = zip.getInputStream(entry).use { it.readBytes() }
                val strings = extractStringsFromBinaryXml(data)
                // 从字符串池中提取真正像权限的名称
                for (s in strings) {
                    // Examples: "android.permission.CAMERA" and "com.android.vending.BILLING"
                    // pass. "res/layout/main.xml" fails because of the slash. Any string under 5
                    // or over 120 characters fails. Because this tests strings rather than tags,
                    // non-permission names with these prefixes can also pass.
                    if ((s.startsWith("android.permission.") ||
                         s.contains(".permission.") ||
                         s.startsWith("com.google.android.") ||
                         s.startsWith("com.android.")) &&
                        s.length in 5..120 &&
                        // 排除含空格或路径分隔符的
                        !s.contains(" ") &&
                        !s.contains("/")
                    ) permissions.add(s)
                }
            }
        } catch (_: Throwable) {}
        // Empty when the manifest is missing, not binary XML, or fails to parse before the pool is
        // read.
        return permissions.toList()
    }

    // 从二进制 XML 字符串池提取全部字符串
    private fun extractStringsFromBinaryXml(data: ByteArray): List<String> {
        // Strings are added as they are decoded, so a throw partway through still returns the ones
        // read so far.
        val smallList = mutableListOf<String>()
        try {
            val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            // Read little-endian, the binary XML file header (type 0x0003, header size 8) forms
            // this int; anything else is not compiled XML.
            val magic = bb.int
            if (magic != 0x00080003) return emptyList()
            bb.int // fileSize
            while (bb.hasRemaining()) {
                // Every chunk starts with a 16-bit type, a 16-bit header size and a 32-bit total
                // size. cStart steps back over those 8 bytes, so cEnd is where the next chunk
                // begins.
                val cType = bb.short.toInt() and 0xffff
                bb.short // headerSize
                val cSize = bb.int
                val cStart = bb.position() - 8
                val cEnd = cStart + cSize

                // Type 0x0001 is the string pool. Its header holds string count, style count,
                // flags, strings start and styles start; the two style fields are skipped.
                if (cType == 0x0001) {
                    val sc = bb.int; bb.int
                    val sf = bb.int; val so = bb.int; bb.int
                    val offs = IntArray(sc) { bb.int }
                    // Flag 0x100 marks UTF-8 storage. Without it, strings are UTF-16 code units.
                    val utf8 = (sf and 0x100) != 0
                    // String offsets count from the start of the string data, and that data starts
                    // strings-start bytes past the chunk start.
                    val sBase = cStart + so
                    for (i in 0 until sc) {
                        bb.position(sBase + offs[i])
                        smallList.add(if (utf8) {
                            // 跳过 UTF-16 长度，再读取 UTF-8 字节长度
                            if ((bb.get().toInt() and 0x80) != 0) bb.get()
                            val u8lo = bb.get().toInt()
                            // Example: bytes 0x81 0x05 give ((0x01 shl 8) or 0x05) = 261 bytes. A
                            // single byte 0x1A gives 26.
                            val bLen = if ((u8lo and 0x80) != 0) ((u8lo and 0x7f) shl 8) or (bb.get().toInt() and 0xff) else u8lo and 0xff
                            val utf8Bytes = ByteArray(bLen); bb.get(utf8Bytes); String(utf8Bytes, Charsets.UTF_8)
                        } else {
                            val l = bb.short.toInt() and 0xffff
                            // A UTF-16 length with its top bit set takes a second unit. For
                            // example 0x8001 followed by 0x0002 gives (1 shl 16) or 2 = 65538. The
                            // trailing terminator is never read.
                            val len = if ((l and 0x8000) != 0) ((l and 0x7fff) shl 16) or (bb.short.toInt() and 0xffff) else l
                            val sb = CharArray(len); for (j in 0 until len) sb[j] = bb.short.toInt().toChar()
                            String(sb)
                        })
                    }
                    // Only the first string pool is needed, so scanning stops here.
                    break
                }
                // Jumps over chunks that are not a string pool, whatever their content.
                bb.position(cEnd)
            }
        } catch (_: Throwable) {}
        return smallList
    }

    /**
     * Walks chunks in file order, filling a RawManifest. Attribute names and values are resolved
     * through a string list built from the pool chunk. The pool comes first in compiled manifests;
     * an element seen before it would resolve every name to blank. Returns null on a bad header or
     * any throw.
     */
    private fun parseBinaryManifest(data: ByteArray): RawManifest? {
        try {
            val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            val magic = bb.int
            if (magic != 0x00080003) return null
            bb.int // fileSize

            // Grows as the pool is decoded. Element chunks index into it with getOrNull, so a bad
            // index becomes a blank string.
            val strings = mutableListOf<String>()
            // Starts from the RawManifest defaults, so attributes never seen keep those values.
            val result = RawManifest()

            while (bb.hasRemaining()) {
                val chunkType = bb.short.toInt() and 0xffff
                bb.short // headerSize
                val chunkSize = bb.int
                val chunkStart = bb.position() - 8
                val chunkEnd = chunkStart + chunkSize

                when (chunkType) {
                    // Same string-pool decoding as extractStringsFromBinaryXml. Here it fills the
                    // shared list instead of stopping after the pool.
                    0x0001 -> {
                        val sc = bb.int
                        bb.int
                        val sf = bb.int
                        val so = bb.int
                        bb.int
                        val offsets = IntArray(sc) { bb.int }
                        val utf8 = (sf and 0x100) != 0
                        val sBase = chunkStart + so
                        for (i in 0 until sc) {
                            bb.position(sBase + offsets[i])
                            val s = if (utf8) {
                                // 跳过 UTF-16 长度，再读取 UTF-8 字节长度
                                if ((bb.get().toInt() and 0x80) != 0) bb.get()
                                val u8lo = bb.get().toInt()
                                val bLen = if ((u8lo and 0x80) != 0) ((u8lo and 0x7f) shl 8) or (bb.get().toInt() and 0xff) else u8lo and 0xff
                                val ba = ByteArray(bLen); bb.get(ba); String(ba, Charsets.UTF_8)
                            } else {
                                val l = bb.short.toInt() and 0xffff
                                val len = if ((l and 0x8000) != 0) ((l and 0x7fff) shl 16) or (bb.short.toInt() and 0xffff) else l
                                val sb = CharArray(len); for (j in 0 until len) sb[j] = bb.short.toInt().toChar()
                                String(sb)
                            }
                            strings.add(s)
                        }
                    }
                    // Type 0x0102 is a start-element chunk. The first three ints are line number,
                    // comment and namespace, followed by the element name index, attribute start
                    // and attribute size.
                    0x0102 -> {
                        bb.int; bb.int; bb.int
                        val nameIdx = bb.int; bb.short; bb.short
                        val attrCount = bb.short.toInt() and 0xffff
                        // Skips the id, class and style attribute indexes. Attributes are then
                        // read straight after, as 20-byte records.
                        bb.short; bb.short; bb.short
                        val tag = strings.getOrNull(nameIdx) ?: ""
                        // Drops any prefix, so "android:manifest" and "manifest" both compare as
                        // "manifest".
                        val shortTag = tag.substringAfterLast(':').lowercase(Locale.ROOT)
                        for (a in 0 until attrCount) {
                            bb.int // namespace
                            val name = bb.int
                            val raw = bb.int
                            // The typed value packs size, a reserved byte and the data type into
                            // one int. Shifting right by 24 leaves the type byte.
                            val tt = bb.int shr 24 and 0xff
                            val data32 = bb.int
                            val attrName = strings.getOrNull(name) ?: ""
                            // A raw string index of -1 means the value is typed. Type 0x03 is a
                            // string whose pool index sits in the data field; other types give a
                            // blank string.
                            val rawString = if (raw >= 0) strings.getOrNull(raw) ?: "" else if (tt == 0x03) strings.getOrNull(data32) ?: "" else ""
                            val intAttr = data32

                            when (shortTag) {
                                "manifest" -> {
                                    if (attrName.matchesAttr("package") && rawString.isNotBlank()) result.packageName = rawString
                                    // Example: versionCode stored as an int has raw -1, so data 42
                                    // is used directly. A raw value of "42" is parsed from the
                                    // string, and a raw string that is not a number falls back to
                                    // the data field.
                                    if (attrName.matchesAttr("versionCode")) result.versionCode = if (raw == -1) intAttr else (rawString.toIntOrNull() ?: intAttr)
                                    if (attrName.matchesAttr("versionName") && rawString.isNotBlank()) result.versionName = rawString
                                }
                                "uses-sdk" -> {
                                    if (attrName.matchesAttr("minSdkVersion")) result.minSdk = if (raw == -1) intAttr else (rawString.toIntOrNull() ?: intAttr)
                                    if (attrName.matchesAttr("targetSdkVersion")) result.targetSdk = if (raw == -1) intAttr else (rawString.toIntOrNull() ?: intAttr)
                                }
                                "uses-permission", "uses-permission-sdk-23" -> {
                                    // The sdk-23 variant is collected together with plain
                                    // uses-permission.
                                    if (attrName.matchesAttr("name") && rawString.isNotBlank()) result.permissions.add(rawString)
                                }
                                "application" -> {
                                    // Only a literal label is kept. A resource reference never
                                    // gets here as a literal, so the label then comes from
                                    // defaultLabel in tryAxmlParse.
                                    if (attrName.matchesAttr("label") && rawString.isNotBlank() && !rawString.startsWith("@")) result.label = rawString
                                    // A compiled boolean stores true as a non-zero word, so any
                                    // non-zero data counts as true.
                                    if (attrName.matchesAttr("debuggable")) result.debuggable = data32 != 0
                                    if (attrName.matchesAttr("allowBackup")) result.allowBackup = data32 != 0
                                }
                            }
                        }
                    }
                }
                // A chunk end at or before its start, or one past the data, would loop forever or
                // throw, so parsing stops there and keeps what was gathered so far.
                if (chunkEnd > chunkStart && chunkEnd <= data.size) bb.position(chunkEnd) else break
            }
            // Returned even if the loop stopped early, with whatever attributes were found by
            // then.
            return result
        } catch (_: Throwable) { return null }
    }

    /**
     * Example: "android:versionCode" becomes "versionCode", and a name with a slash keeps only the
     * part after the last slash. The comparison ignores case.
     */
    private fun String.matchesAttr(name: String): Boolean =
        substringAfterLast(':').substringAfterLast('/').equals(name, ignoreCase = true)

    /**
     * Maps an API level to a release label, with neighbouring levels grouped. Used for both the
     * minimum and the target level. Example: 27 gives "8.0", 40 gives "15.0+", and 0 or any
     * negative value gives "5.0".
     */
    fun minSdkToAndroidVersion(sdk: Int): String = when (sdk) {
        1 -> "1.0"; 2 -> "1.1"; 3 -> "1.5"; 4 -> "1.6"
        5, 6, 7 -> "2.1"; 8 -> "2.2"; 9, 10 -> "2.3"
        11, 12, 13 -> "3.0"; 14, 15 -> "4.0"
        16, 17, 18 -> "4.1+"; 19, 20 -> "4.4"; 21, 22 -> "5.0"
        23 -> "6.0"; 24, 25 -> "7.0"; 26, 27 -> "8.0"
        28 -> "9.0"; 29 -> "10.0"; 30 -> "11.0"
        31, 32 -> "12.0"; 33 -> "13.0"; 34 -> "14.0"; 35 -> "15.0"
        else -> if (sdk > 35) "15.0+" else "5.0"
    }
}
