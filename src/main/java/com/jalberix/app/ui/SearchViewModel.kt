/*
 * Holds the search screen's state and turns user actions into calls on AnySearchApi, publishing
 * the outcomes as StateFlows for the UI to observe. Searching produces grouped results and fills
 * the history. Opening a result extracts its page into a reading state, which can then be
 * translated, and going back restores the saved results. One-off messages travel through a
 * buffered channel. Update checks and announcements each run behind their own loading flag, so a
 * repeat call is ignored while one is still running.
 */
package com.jalberix.app.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalberix.app.data.AnySearchApi
import com.jalberix.app.data.ExtractedContent
import com.jalberix.app.data.SearchResult
import com.jalberix.app.data.UpdateInfo
import com.jalberix.app.data.VerticalDomain
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchViewModel : ViewModel() {

    private val apiKey = ""

    /**
     * Only one screen state is current at a time; Results is the one that backToResults and
     * extractContent save in lastResults.
     */
    sealed class UiState {
        object Idle : UiState()
        object Loading : UiState()
        data class Results(val grouped: Map<String, List<SearchResult>>) : UiState()
        data class Extracting(val url: String) : UiState()
        data class Reading(val content: ExtractedContent, val fromUrl: String, val isTranslating: Boolean = false) : UiState()
        object About : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * One-off messages for the UI; unlike state, they are not replayed to a new collector.
     */
    sealed class UiEvent {
        data class ShowError(val message: String) : UiEvent()
        data class ShowToast(val message: String) : UiEvent()
    }

    private val api = AnySearchApi(apiKey)
    /**
     * Last results shown, kept so that leaving the reading or error screen can return to them
     * without searching again.
     */
    private var lastResults: UiState.Results? = null
    /** The extraction or translation that fills the reading screen; leaving that screen cancels it. */
    private var readingJob: Job? = null

    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * BUFFERED lets send queue events while no collector is active; receiveAsFlow hands each event
     * to a single collector.
     */
    private val _events = Channel<UiEvent>(Channel.BUFFERED)
    val events: Flow<UiEvent> = _events.receiveAsFlow()

    private val _searchText = MutableStateFlow(TextFieldValue(""))
    val searchText: StateFlow<TextFieldValue> = _searchText.asStateFlow()

    private val _history = MutableStateFlow<List<String>>(emptyList())
    val history: StateFlow<List<String>> = _history.asStateFlow()

    private val _verticals = MutableStateFlow<List<VerticalDomain>>(emptyList())
    val verticals: StateFlow<List<VerticalDomain>> = _verticals.asStateFlow()

    private val _selectedVertical = MutableStateFlow<String?>(null)
    val selectedVertical: StateFlow<String?> = _selectedVertical.asStateFlow()

    private val _focusedResultUrl = MutableStateFlow<String?>(null)
    val focusedResultUrl: StateFlow<String?> = _focusedResultUrl.asStateFlow()

    // OTA 更新
    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo.asStateFlow()
    private val _checkingUpdate = MutableStateFlow(false)
    val checkingUpdate: StateFlow<Boolean> = _checkingUpdate.asStateFlow()

    // 公告
    private val _announcement = MutableStateFlow<String?>(null)
    val announcement: StateFlow<String?> = _announcement.asStateFlow()
    private val _announcementLoading = MutableStateFlow(false)
    val announcementLoading: StateFlow<Boolean> = _announcementLoading.asStateFlow()

    fun updateSearchText(text: TextFieldValue) { _searchText.value = text }
    fun clearSearchText() { _searchText.value = TextFieldValue("") }

    /** 将光标移到文本末尾 */
    fun bringCursorToEnd() {
        val text = _searchText.value.text
        // Collapses the selection to an empty range at the end, e.g. text "abc" gets TextRange(3).
        _searchText.value = _searchText.value.copy(selection = TextRange(text.length))
    }

    /** 选中垂直领域 */
    fun selectVertical(key: String?) {
        _selectedVertical.value = key
    }

    /** 执行搜索 */
    fun search() {
        val text = _searchText.value.text.trim()
        if (text.isEmpty()) return
        // Each non-blank line is its own query, e.g. "a\n\n b" gives ["a", " b"]; only the whole
        // text is trimmed, not each query.
        val queries = text.lines().filter { it.trim().isNotEmpty() }
        // The vertical is read now, so a change made while the search runs does not affect it.
        val vertical = _selectedVertical.value

        viewModelScope.launch {
            _state.value = UiState.Loading
            try {
                val grouped = if (queries.size == 1) {
                    // 单条搜索
                    val results = if (vertical != null) api.search(queries[0], domain = vertical)
                                  else api.search(queries[0])
                    mapOf(queries[0] to results)
                } else {
                    // Several queries go through batchSearch, which is not given the selected
                    // vertical.
                    api.batchSearch(queries)
                }
                // 记录历史
                _history.value = (listOf(text) + _history.value).distinct().take(20)
                val state = UiState.Results(grouped)
                lastResults = state
                _state.value = state
            } catch (e: Exception) {
                _state.value = UiState.Error(e.message ?: "搜索失败")
                _events.send(UiEvent.ShowError(e.message ?: "搜索失败"))
            }
        }
    }

    /** 加载垂直领域 */
    fun loadVerticals() {
        viewModelScope.launch {
            try {
                // Sixteen domain keys are sent to the server; the fallback below uses the same
                // keys with local names, so the list is never left empty after a failure.
                val allDomains = listOf("security","academic","code","finance",
                    "legal","health","business","social_media","travel","film","gaming",
                    "energy","environment","agriculture","ip","resource")
                val list = api.getSubDomains(allDomains)
                _verticals.value = list
            } catch (e: Exception) {
                // 降级：使用硬编码名称
                _verticals.value = listOf(
                    "security","academic","code","finance",
                    "legal","health","business","social_media","travel","film","gaming",
                    "energy","environment","agriculture","ip","resource"
                ).map { VerticalDomain(it, VerticalDomain.chineseName(it), "") }
            }
        }
    }

    /** 提取网页内容 */
    fun extractContent(url: String) {
        // 保存当前结果（用于返回）
        val currentState = _state.value
        // Only a Results state is saved; opening a URL from another state keeps the earlier
        // lastResults.
        if (currentState is UiState.Results) {
            lastResults = currentState
        }
        _focusedResultUrl.value = url

        // Cancelling any earlier extraction or translation keeps a slow older request from
        // overwriting the page just opened.
        readingJob?.cancel()
        readingJob = viewModelScope.launch {
            _state.value = UiState.Extracting(url)
            try {
                val content = api.extract(url)
                _state.value = UiState.Reading(content, url)

                // 自动翻译英文内容
                if (isMostlyEnglish(content.markdown)) {
                    // Reading is already set at this point, so translateContent's cast succeeds;
                    // it launches its own job and replaces readingJob with it.
                    translateContent()
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled job, such as after backToResults, is not shown as
                // an extraction error.
                throw e
            } catch (e: Exception) {
                _state.value = UiState.Error(e.message ?: "提取失败")
                _events.send(UiEvent.ShowError(e.message ?: "提取失败"))
            }
        }
    }

    /** 简单判断是否主要为英文（英文字母多于 50 个且超过中文字数的三倍） */
    private fun isMostlyEnglish(text: String): Boolean {
        val latinCount = text.count { it.isLetter() && it.code < 128 }
        val cjkCount = text.count { it.code in 0x4E00..0x9FFF }
        // Only ASCII letters and the CJK Unified Ideographs block are counted; e.g. 200 Latin and
        // 40 CJK gives true (200 > 120), while 60 Latin and 30 CJK gives false (60 is not more
        // than 90).
        return latinCount > cjkCount * 3 && latinCount > 50
    }

    /** 翻译当前阅读内容 */
    fun translateContent() {
        val reading = _state.value as? UiState.Reading ?: return
        // Prevents a second translation of the same page while one is running.
        if (reading.isTranslating) return
        readingJob = viewModelScope.launch {
            _state.value = reading.copy(isTranslating = true)
            try {
                val translated = api.translate(reading.content.markdown)
                val newContent = reading.content.copy(markdown = translated)
                // A new Reading has isTranslating at its false default, so the translate action
                // becomes usable again.
                _state.value = UiState.Reading(newContent, reading.fromUrl)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the original text is kept and only the flag is cleared.
                _state.value = reading.copy(isTranslating = false)
                _events.send(UiEvent.ShowError("翻译失败: ${e.message}"))
            }
        }
    }

    /** 返回上次搜索结果 */
    fun backToResults() {
        readingJob?.cancel()
        // Falls back to Idle when no search has produced results yet.
        _state.value = lastResults ?: UiState.Idle
    }

    /** 清除聚焦URL */
    fun clearFocusedResultUrl() {
        _focusedResultUrl.value = null
    }

    /** 重置到首页 */
    fun reset() {
        // lastResults is left in place, so backToResults can still restore the earlier results.
        _state.value = UiState.Idle
    }

    /** 显示 About */
    fun showAbout() {
        readingJob?.cancel()
        _state.value = UiState.About
    }

    /** 返回首页 */
    fun backToHome() {
        _state.value = UiState.Idle
    }

    /** 检查 OTA 更新 */
    fun checkUpdate(currentVersionCode: Int) {
        // A call made while a check is running is dropped rather than queued.
        if (_checkingUpdate.value) return
        viewModelScope.launch {
            _checkingUpdate.value = true
            try {
                val info = api.checkUpdate(currentVersionCode)
                _updateInfo.value = info
                // A null result means no newer version, and it also clears any earlier updateInfo.
                if (info == null) {
                    _events.send(UiEvent.ShowToast("当前已是最新版本"))
                }
            } catch (e: Exception) {
                _events.send(UiEvent.ShowError("检查更新失败: ${e.message}"))
            } finally {
                // Runs on success, failure and cancellation, so the flag cannot stay set.
                _checkingUpdate.value = false
            }
        }
    }

    /** 加载公告 */
    fun loadAnnouncement() {
        if (_announcementLoading.value) return
        viewModelScope.launch {
            _announcementLoading.value = true
            try {
                val content = api.getAnnouncement()
                _announcement.value = content
                // A null announcement clears the stored one and shows a toast instead.
                if (content == null) {
                    _events.send(UiEvent.ShowToast("暂无公告"))
                }
            } catch (e: Exception) {
                _events.send(UiEvent.ShowError("获取公告失败: ${e.message}"))
            } finally {
                _announcementLoading.value = false
            }
        }
    }

    /** 清除更新信息 */
    fun clearUpdateInfo() {
        _updateInfo.value = null
    }

    /** 清除公告 */
    fun clearAnnouncement() {
        _announcement.value = null
    }

    override fun onCleared() {
        super.onCleared()
        // Closing the channel ends the events flow for its collector once the ViewModel is
        // destroyed.
        _events.close()
    }
}
