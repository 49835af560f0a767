/*
 * Holds one observable version-info state for the UI and refreshes it from the server. refresh
 * reads the pairing token and marks the state as loading. It then calls AppInfoApi.latest on the
 * IO dispatcher, using the configured base URL. A non-null result replaces the info; a missing
 * token, a null result or an exception keeps the info from the start of the refresh, or the
 * built-in fallback, and records an error code. Cancellation is rethrown, so it never becomes an
 * error state.
 */
package com.ixrator.card.appinfo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.ixrator.card.upload.TokenStore
import com.ixrator.card.upload.UploadConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 版本说明控制器。
 *
 * 从服务器拉取最新版本信息，把 `releaseNotes` 和 `acceptanceItems` 暴露给 UI。
 * 使用 `UploadConfig.baseUrl(context)` + `TokenStore.token(context)` 访问服务器；失败时保留已有信息或回退到内置说明。
 */
object AppInfoController {
    data class AppInfoUiState(
        val loading: Boolean = false,
        val error: String? = null,
        val info: AppInfoDto,
    )

    /**
     * Stays null until the first refresh, so readers must handle having no state yet.
     */
    val state: MutableState<AppInfoUiState?> = mutableStateOf<AppInfoUiState?>(null)

    /**
     * Built-in content, used whenever no earlier state holds server info.
     */
    fun fallbackInfo(): AppInfoDto = AppInfoDto(
        versionName = "0.10.6",
        versionCode = 64,
        summary = "手机录音卡 0.9.4：服务器转写查看 + 版本说明卡片",
        releaseNotes = listOf(
            "顶部新增“版本更新”卡片：点击展开查看本版更新内容与验收清单",
            "服务器转写：录音列表显示状态（转写中/已完成/失败），失败可一键重试",
            "转写详情：逐句显示时间、说话人、情绪；静音段显示占位",
            "列表与详情每 30 秒自动刷新",
        ),
        acceptanceItems = listOf(
            "展开顶部“版本更新”卡片，能看到本版更新内容",
            "上传录音后转写卡自动更新",
            "点开已完成录音能看到逐句转写",
        ),
    )

    suspend fun refresh(context: Context) {
        val token = TokenStore.token(context)
        // 刷新开始时的状态，出错时沿用其中的版本信息
        val current = state.value
        /**
         * Without a token the server is never called, and loading stays false.
         */
        if (token == null) {
            state.value = AppInfoUiState(loading = false, error = "not_paired", info = current?.info ?: fallbackInfo())
            return
        }
        state.value = AppInfoUiState(loading = true, error = null, info = current?.info ?: fallbackInfo())
        try {
            val info = withContext(Dispatchers.IO) { AppInfoApi.latest(UploadConfig.baseUrl(context), token) }
            if (info != null) {
                state.value = AppInfoUiState(loading = false, error = null, info = info)
            } else {
                state.value = AppInfoUiState(loading = false, error = "server_empty", info = current?.info ?: fallbackInfo())
            }
        } catch (e: CancellationException) {
            // A card that left composition cancels the request; that is no server error.
            throw e
        } catch (e: Exception) {
            // The exception message becomes the error, or "network_error" when the message is
            // null.
            state.value = AppInfoUiState(loading = false, error = e.message ?: "network_error", info = current?.info ?: fallbackInfo())
        }
    }
}
