package com.eltetor.zhshop

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.security.ForceUpdateGuard
import com.eltetor.zhshop.stub.StandIn
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests that talk to the stand-in backend: it is started once per JVM, back at its seed
 * state before each test, and the app's per-process state that outlives a Robolectric test
 * (the OkHttp client bound to an earlier Application, the update lock and launch flags, WorkManager,
 * FileProvider's roots) is cleared.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {

    val app: App get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStandIn() {
        // start happens once per JVM; reset brings the store back to its seed data.
        StandIn.start()
        StandIn.reset()
        // The client is cached across tests and bound to an earlier Application; clearing it to
        // null makes getClient build a new one.
        clearField(NetworkClient, "okHttpClient", null)
        // These flags are static, so a lock left by one test would refuse every call in the next.
        clearField(ForceUpdateGuard, "updateRequiredLocked", false)
        clearField(ForceUpdateGuard, "activityLaunched", false)
        clearField(ForceUpdateGuard, "bypassRelaunchUsed", false)
        // 设备上系统在启动应用时创建清单里的 androidx.startup 提供者（它初始化 WorkManager），
        // Robolectric 不会：停掉并忘掉上一个测试的实例，再照清单创建它。
        WorkManagerImpl.getInstance()?.cancelAllWork()
        // AppInitializer remembers what it has already initialized; without clearing, the provider
        // below would skip WorkManager.
        clearField(AppInitializer::class.java, "sInstance", null)
        clearField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        clearField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        // FileProvider keeps each authority's roots, and every test has new app directories
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * For a Class the field is static (Field.set then ignores the object); for a Kotlin object the
     * field is set on the instance.
     */
    private fun clearField(owner: Any, name: String, value: Any?) =
        (owner as? Class<*> ?: owner.javaClass).getDeclaredField(name).apply { isAccessible = true }.set(owner, value)

    /** Runs the main looper until [done] holds; network replies arrive on OkHttp threads. */
    fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Gives OkHttp threads time to deliver before the looper runs again.
            Thread.sleep(10)
        }
    }

    /** Signs in through the app's own AuthManager and returns it. */
    fun signIn(email: String = "alice@zhshop.test", password: String = "alice123"): AuthManager {
        val auth = AuthManager(app)
        var result: Result<*>? = null
        auth.login(email, password) { result = it }
        waitUntil { result != null }
        // The result's text in the message shows why sign-in failed.
        assertTrue(result.toString(), result!!.isSuccess)
        return auth
    }
}
