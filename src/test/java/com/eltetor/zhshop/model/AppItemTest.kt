package com.eltetor.zhshop.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppItemTest {

    @Test
    fun effectiveDownloadUrlsDropUnusableLinksAndPutBackendEndpointsBeforeAliyunApks() {
        val app = AppItem(
            id = "a1",
            ossUrl = "https://bucket.oss-cn-hangzhou.aliyuncs.com/apps/demo.apk",
            packageUrl = "http://127.0.0.1:8080/demo.apk",
            downloadUrl = "https://cdn.example.com/demo.bin",
            versions = listOf(
                AppVersion(id = "v1", createdAt = "2024-01-01", downloadUrl = "ftp://old.example.com/v1.apk"),
                AppVersion(id = "v2", createdAt = "2024-06-01", downloadUrl = "https://cdn.example.com/v2.bin")
            )
        )

        val urls = app.effectiveDownloadUrls

        assertEquals("https://cdn.example.com/demo.bin", urls[0])
        // v1's ftp link is dropped, while v2's https link is kept after the item's own link.
        assertEquals("https://cdn.example.com/v2.bin", urls[1])
        assertTrue(urls[2].endsWith("/android/apps/a1/download"))
        // 版本接口按新到旧排列
        assertTrue(urls[3].endsWith("/android/apps/a1/versions/v2/download"))
        assertTrue(urls[4].endsWith("/android/apps/a1/versions/v1/download"))
        // The Aliyun OSS APK always comes last, after the backend endpoints.
        assertEquals("https://bucket.oss-cn-hangzhou.aliyuncs.com/apps/demo.apk", urls.last())
        // 6 = 2 direct links + 3 backend endpoints + the OSS APK; the loopback packageUrl and the
        // ftp link are left out.
        assertEquals(6, urls.size)
    }
}
