/*
 * Adds authentication and client-signature headers to outgoing OkHttp requests and retries once
 * after a 401. It first runs integrity checks and lets object-storage URLs through untouched.
 * While ForceUpdateGuard reports a lock, any request that is not an update request fails with an
 * IOException. The signature covers the method, the encoded path, a millisecond timestamp and a
 * 16-character nonce, and all of these are sent as headers. On a 401 it refreshes the token under
 * a class-wide lock and resends the same builder with a new token, timestamp, nonce and signature.
 */
package com.eltetor.zhshop.api

import android.content.Context

import com.eltetor.zhshop.security.AntiNetworkSniffer
import com.eltetor.zhshop.security.EntropyRollingChain
import com.eltetor.zhshop.security.ForceUpdateGuard
import com.eltetor.zhshop.security.IntegrityGuard
import com.eltetor.zhshop.security.SecurityReporter
import com.eltetor.zhshop.security.SecurityWatchdog

import java.io.IOException
import java.util.UUID

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val context: Context,
    private val authManager: AuthManager
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // A positive tracer result triggers the defense call, but the request still goes on.
        if (IntegrityGuard.detectTracerPidQuick() > 0) {
            IntegrityGuard.performActiveDefense(context)
        }
        SecurityWatchdog.ping(context)

        val originalRequest = chain.request()
        val url = originalRequest.url.toString()

        // The match is by substring on the full URL, so "oss-" anywhere in it skips the lock check
        // and every header below.
        if (url.contains("aliyuncs.com") || url.contains("oss-")) {
            return chain.proceed(originalRequest)
        }

        // Update and download URLs stay reachable while locked, so the app can still fetch the
        // update.
        val isUpdateRequest = url.contains("/zhshop-updates") || url.contains("/apps/") || url.contains("/download")
        
        if (ForceUpdateGuard.isUpdateRequiredLocked() && !isUpdateRequest) {
            throw IOException("Force update required. App locked.")
        }

        val accessToken = authManager.getAccessToken()
        // Auth endpoints never get a bearer token or a refresh retry.
        val isAuthPath = url.contains("/auth/login") || url.contains("/auth/register") || url.contains("/auth/refresh")

        val builder = originalRequest.newBuilder()
        if (accessToken != null && !isAuthPath) {
            builder.header("Authorization", "Bearer $accessToken")
        }

        val factor = IntegrityGuard.getLiveIntegrityFactor(context)
        // The factor is sent in hexadecimal, so 255 becomes "ff".
        builder.header("X-Sec-Factor", factor.toString(16))

        val timestamp = System.currentTimeMillis()
        // A UUID without dashes has 32 hex characters, and the first 16 are kept.
        val nonce = UUID.randomUUID().toString().replace("-", "").take(16)
        val signature = EntropyRollingChain.computeRequestSignature(
            originalRequest.method, originalRequest.url.encodedPath, timestamp, nonce, null, context
        )
        builder.header("X-Client-Signature", signature)
        builder.header("X-Timestamp", timestamp.toString())
        builder.header("X-Client-Nonce", nonce)

        if (AntiNetworkSniffer.isProxyActiveQuick(context)) builder.header("X-Sec-Proxy", "1")
        if (AntiNetworkSniffer.isVpnActiveQuick(context)) builder.header("X-Sec-Vpn", "1")
        SecurityReporter.getPendingRiskHeader()?.let { builder.header("X-Client-Risk", it) }

        val response = chain.proceed(builder.build())

        if (response.code == 401 && !isAuthPath && authManager.getRefreshToken() != null) {
            // The lock is on the class, so refreshes run one at a time across all instances. A
            // null refresh result falls back to the stored token.
            val newToken = synchronized(AuthInterceptor::class.java) {
                authManager.refreshAccessTokenSync() ?: authManager.getAccessToken()
            }
            if (newToken != null) {
                // The first response is closed before the second proceed so its connection is
                // released.
                response.close()
                val retryTimestamp = System.currentTimeMillis()
                val retryNonce = UUID.randomUUID().toString().replace("-", "").take(16)
                val retrySignature = EntropyRollingChain.computeRequestSignature(
                    originalRequest.method, originalRequest.url.encodedPath, retryTimestamp, retryNonce, null, context
                )
                // header() replaces existing values, so the retry carries only the new values. Its
                // result is returned whatever its code.
                return chain.proceed(
                    builder
                        .header("Authorization", "Bearer $newToken")
                        .header("X-Client-Signature", retrySignature)
                        .header("X-Timestamp", retryTimestamp.toString())
                        .header("X-Client-Nonce", retryNonce)
                        .build()
                )
            }
        }
        // The response is returned unchanged if it is not a 401, is for an auth path, has no
        // refresh token, or no token was obtained.
        return response
    }
}
