/*
 * Drives an app-upload screen by first sending an APK to the repository for parsing and then
 * submitting the completed app form as a multipart request. Each operation raises its own busy
 * flag, runs the repository call in viewModelScope, and turns the HTTP response into a Success or
 * Error result before lowering the flag. Parsing and submitting keep separate flags and results,
 * so the screen can observe them independently. All values are delivered with postValue, which
 * lets the methods be called from any thread.
 */
package com.eltetor.zhshop.ui.upload

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.eltetor.zhshop.data.model.ApkParseData
import com.eltetor.zhshop.data.model.UploadAppResponse
import com.eltetor.zhshop.data.repository.AppRepository
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UploadAppViewModel(private val repository: AppRepository) : ViewModel() {

    companion object {
        /**
         * The factory's create ignores modelClass and always builds an UploadAppViewModel, so the
         * unchecked cast holds only when this class is the one requested.
         */
        val Factory: (AppRepository) -> ViewModelProvider.Factory = { repository: AppRepository ->
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return UploadAppViewModel(repository) as T
                }
            }
        }
    }

    private val TAG = "UploadAppVM"

    private val _isParsing = MutableLiveData<Boolean>()
    val isParsing: LiveData<Boolean> = _isParsing

    private val _parseResult = MutableLiveData<ParseResult>()
    val parseResult: LiveData<ParseResult> = _parseResult

    private val _isSubmitting = MutableLiveData<Boolean>()
    val isSubmitting: LiveData<Boolean> = _isSubmitting

    private val _submitResult = MutableLiveData<UploadResult>()
    val submitResult: LiveData<UploadResult> = _submitResult

    /**
     * Error carries a text ready for display, built from server fields or from a fixed fallback
     * text.
     */
    sealed class ParseResult {
        data class Success(val data: ApkParseData) : ParseResult()
        data class Error(val message: String) : ParseResult()
    }

    sealed class UploadResult {
        data class Success(val response: UploadAppResponse) : UploadResult()
        data class Error(val message: String) : UploadResult()
    }

    fun parseApk(
        apkPart: MultipartBody.Part,
        screenshotParts: List<MultipartBody.Part>? = null
    ) {
        // The flag is raised before the coroutine starts, so the screen can show progress even
        // while the request is still being queued.
        _isParsing.postValue(true)
        
        viewModelScope.launch {
            try {
                val response = repository.parseApk(apkPart, screenshotParts)
                
                if (response.isSuccessful) {
                    val body = response.body()
                    // A code of 0 is treated as success, and any other code or a missing body goes
                    // to the else branch.
                    if (body != null && body.code == 0) {
                        val data = body.data
                        // Either data flag counts as a successful parse. A body with data but both
                        // flags false still becomes an Error.
                        if (data != null && (data.success || data.parseSuccess)) {
                            _parseResult.postValue(ParseResult.Success(data))
                        } else {
                            // The fallbacks are tried in order: parseError, then uploadError, then
                            // the envelope message, then a fixed text. For example, if parseError
                            // is null and uploadError is set, uploadError is shown.
                            val errorMsg = data?.parseError ?: data?.uploadError ?: body.message ?: "解析失败：服务器未返回有效信息"
                            _parseResult.postValue(ParseResult.Error(errorMsg))
                        }
                    } else {
                        // With a null body the text reads "错误码: Unknown". With code 3 and no
                        // message it reads "错误码: 3".
                        val errorMsg = body?.message ?: "解析失败 (错误码: ${body?.code ?: "Unknown"})"
                        _parseResult.postValue(ParseResult.Error(errorMsg))
                    }
                } else {
                    _parseResult.postValue(ParseResult.Error("网络请求失败 (HTTP ${response.code()})"))
                }
            } catch (e: Exception) {
                // Thrown failures such as I/O errors become an Error result rather than escaping
                // the coroutine.
                _parseResult.postValue(ParseResult.Error("网络错误: ${e.message}"))
            }
            // This line sits after the try/catch, so it runs on both the normal and the
            // caught-exception paths and the busy flag is cleared either way.
            _isParsing.postValue(false)
        }
    }

    fun submitAppMultipart(
        token: String?,
        packageFile: MultipartBody.Part?,
        icon: MultipartBody.Part?,
        screenshots: List<MultipartBody.Part>?,
        name: RequestBody? = null,
        version: RequestBody? = null,
        categoryId: RequestBody? = null,
        shortDesc: RequestBody? = null,
        description: RequestBody? = null,
        dpi: RequestBody? = null,
        screenSizes: RequestBody? = null,
        minOsVersion: RequestBody? = null,
        supportedLanguages: RequestBody? = null,
        changelog: RequestBody? = null,
        developerName: RequestBody? = null,
        developerWebsite: RequestBody? = null,
        developerEmail: RequestBody? = null,
        appSource: RequestBody? = null,
        hasAds: RequestBody? = null,
        requiresRoot: RequestBody? = null,
        permissions: RequestBody? = null,
        licenseType: RequestBody? = null
    ) {
        _isSubmitting.postValue(true)
        
        viewModelScope.launch {
            try {
                val response = repository.submitAppMultipart(
                    token = token,
                    packageFile = packageFile,
                    icon = icon,
                    screenshots = screenshots,
                    name = name,
                    version = version,
                    categoryId = categoryId,
                    shortDesc = shortDesc,
                    description = description,
                    // the two repository parameters after description are always sent as null
                    null,
                    null,
                    dpi = dpi,
                    screenSizes = screenSizes,
                    minOsVersion = minOsVersion,
                    supportedLanguages = supportedLanguages,
                    changelog = changelog,
                    developerName = developerName,
                    developerWebsite = developerWebsite,
                    developerEmail = developerEmail,
                    appSource = appSource,
                    hasAds = hasAds,
                    requiresRoot = requiresRoot,
                    permissions = permissions,
                    licenseType = licenseType
                )
                
                if (response.isSuccessful) {
                    val body = response.body()
                    // The result is logged before it is checked, so failed responses with a body
                    // are logged too.
                    Log.d(TAG, "submitAppMultipart 成功: code=${body?.code}, message=${body?.message}")
                    
                    if (body != null && body.code == 0) {
                        val data = body.data
                        // Unlike parsing, submission has no success flag. With code 0, a null data
                        // field is still reported as an Error.
                        if (data != null) {
                            _submitResult.postValue(UploadResult.Success(data))
                        } else {
                            _submitResult.postValue(UploadResult.Error("提交失败：返回数据为空"))
                        }
                    } else {
                        val errorMsg = body?.message ?: "提交失败 (错误码: ${body?.code ?: "Unknown"})"
                        _submitResult.postValue(UploadResult.Error(errorMsg))
                    }
                } else {
                    // The error body is read only for the log. The user-facing message shows just
                    // the HTTP status.
                    val errorBody = response.errorBody()?.string()
                    Log.e(TAG, "submitAppMultipart HTTP错误: ${response.code()}, error=$errorBody")
                    _submitResult.postValue(UploadResult.Error("网络请求失败 (HTTP ${response.code()})"))
                }
            } catch (e: Exception) {
                // The exception class name and stack trace go to the log, while the user sees only
                // the exception message.
                Log.e(TAG, "submitAppMultipart 异常: ${e.javaClass.simpleName}", e)
                _submitResult.postValue(UploadResult.Error("网络错误: ${e.message}"))
            }
            // Like the parse flag, this one is cleared after every outcome the try/catch handles.
            _isSubmitting.postValue(false)
        }
    }
}
