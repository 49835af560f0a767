/*
 * Starts the app's only activity. It initialises WorkManager and loads the sleep schedule,
 * recordings and upload summary into RecordingController. On a fresh launch it runs a recovery
 * scan, then asks for any permissions still missing, and finally sets a Compose shell. The shell
 * keeps a back stack of Page values in a snapshot list, and pages get open and back lambdas that
 * push and pop it. The top entry decides which page is drawn. The tab bar and record panel appear
 * only on tab pages, while the floating player and the toast hosts sit over every page.
 */
package com.ixrator.card

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.Configuration
import androidx.work.WorkManager
import com.ixrator.card.db.IxraTorDatabase
import com.ixrator.card.db.RecordingRepository
import com.ixrator.card.db.RecoveryScanner
import com.ixrator.card.ui2.DetailPage
import com.ixrator.card.ui2.SpeakerDetailPage
import com.ixrator.card.ui2.SpeakersListPage
import com.ixrator.card.transcript.SearchTranscriptCard
import com.ixrator.card.transcript.TranscriptCard
import com.ixrator.card.ui2.ToastHost
import com.ixrator.card.ui4.FloatingPlayer4
import com.ixrator.card.ui4.HomePage4
import com.ixrator.card.ui4.JournalPage4
import com.ixrator.card.ui4.MorePage4
import com.ixrator.card.ui4.SettingsPage4
import com.ixrator.card.ui4.Ui4
import com.ixrator.card.ui4.Ui4Theme
import com.ixrator.card.ui4.Ui4ToastHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The pages of the app; the shell keeps them as a back stack. */
private sealed interface Page {
    /**
     * The root of the stack; neither the back lambda nor the BackHandler ever pops below it, and
     * onHome resets the stack to this one entry.
     */
    data object Home : Page
    data object More : Page
    /**
     * focusSequenceNo is handed to DetailPage as given; TranscriptCard opens a session with null,
     * while the home page, search results and speaker transcripts pass their own value.
     */
    data class Detail(val sessionId: String, val focusSequenceNo: Int?) : Page
    data object Speakers : Page
    data class SpeakerDetail(val profileId: String) : Page
    data object Journal : Page
    data object Settings : Page
    data object Transcripts : Page
}

/**
 * The start of the app: loads what the pages read, runs the recovery scan, asks for the microphone
 * and notification permissions, and shows the pages under Ui4Theme with back navigation between them.
 */
class MainActivity : ComponentActivity() {

    /**
     * Only an explicit false counts as a denial, so a permission missing from the result map shows
     * no toast. A permission is missing when it was already granted, or when it was never asked
     * for, as with notifications below API 33.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result[Manifest.permission.RECORD_AUDIO] == false) toast(R.string.permission_denied_message)
        if (result[Manifest.permission.POST_NOTIFICATIONS] == false) toast(R.string.notification_denied_message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // There is no InitializationProvider in the manifest, so WorkManager is started here, once.
        if (!WorkManager.isInitialized()) WorkManager.initialize(applicationContext, Configuration.Builder().build())
        // The controller is filled before any page is set, because the pages and the microphone
        // service both read its state.
        RecordingController.loadSleepSchedule(this)
        RecordingController.refreshRecordings(this)
        RecordingController.refreshUploadSummary(this)
        // Runs only on a fresh launch. After rotation or a restore savedInstanceState is non-null,
        // so the recordings folder is not scanned again.
        if (savedInstanceState == null) runRecoveryScan()
        // Called on every onCreate, including rotation; askPermissions filters out granted
        // permissions, so no dialog shows once all are granted.
        askPermissions()
        // Built once per onCreate and captured by the shell, so Settings shows the battery and
        // storage figures of this moment, not live ones.
        val diagnosticText = buildDiagnosticText()
        setContent {
            Ui4Theme { AppShell(diagnosticText) }
        }
    }

    @Composable
    private fun AppShell(diagnosticText: String) {
        // remember keeps the stack only across recompositions, not in saved state, so recreating
        // the activity starts again at Home.
        val stack = remember { mutableStateListOf<Page>(Page.Home) }
        val open: (Page) -> Unit = { stack.add(it) }
        // The guard means a stack of one is never emptied; with one page the BackHandler below is
        // disabled, so the system handles back instead.
        val back: () -> Unit = { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
        // Pages handle back only for their own dialogs; everything else pops a page here.
        BackHandler(enabled = stack.size > 1, onBack = back)
        // Tab pages are the root, More and Transcripts. For example, [Home, More] is tabbed but
        // [Home, More, Settings] is not.
        val tabbed = stack.size == 1 || stack.last() == Page.More || stack.last() == Page.Transcripts
        Box(Modifier.fillMaxSize().background(Ui4.Bg)) {
            // Only the top page is composed; a page that is covered leaves composition, so
            // anything it held in remember is rebuilt when back returns to it.
            when (val page = stack.last()) {
                Page.Home -> HomePage4(onOpenSession = { id, seq -> open(Page.Detail(id, seq)) })
                Page.More -> MorePage4(
                    onOpenJournal = { open(Page.Journal) },
                    onOpenSpeakers = { open(Page.Speakers) },
                    onOpenSettings = { open(Page.Settings) },
                )
                is Page.Detail -> DetailPage(page.sessionId, page.focusSequenceNo, onBack = back, onOpenSpeaker = { open(Page.SpeakerDetail(it)) })
                Page.Speakers -> SpeakersListPage(onBack = back, onOpenProfile = { open(Page.SpeakerDetail(it)) })
                is Page.SpeakerDetail -> SpeakerDetailPage(page.profileId, onBack = back, onOpenTranscript = { id, seq -> open(Page.Detail(id, seq)) })
                Page.Journal -> JournalPage4(onBack = back)
                Page.Settings -> SettingsPage4(onBack = back, diagnosticText = diagnosticText, onCopyDiagnostic = { copyDiagnostic(diagnosticText) })
                // The server's session list with its retry, and the search across all sessions.
                Page.Transcripts -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 140.dp)) {
                    TranscriptCard(onOpenSession = { open(Page.Detail(it, null)) })
                    Spacer(Modifier.height(12.dp))
                    SearchTranscriptCard(onOpenResult = { id, seq -> open(Page.Detail(id, seq)) })
                }
            }
            Column(Modifier.align(Alignment.BottomStart)) {
                FloatingPlayer4()
                if (tabbed) {
                    // Other tabs are pushed on top unless already current, so switching tabs grows
                    // the stack. Home, More, Transcripts, More gives four entries, and back walks
                    // through each of them.
                    TabBar(
                        current = stack.last(),
                        onHome = { stack.clear(); stack.add(Page.Home) },
                        onTab = { if (stack.last() != it) open(it) },
                    )
                }
            }
            // Drawn after the bottom column, so it sits over the bar's empty right part on tab
            // pages only.
            if (tabbed) RecordingPanel(Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 10.dp))
            // The ui2 pages (speakers, detail) report through Ui2Toast and host no toast of their own.
            ToastHost()
            // Settings and Journal host the Ui4 kit's toast themselves; the other pages get it here.
            if (stack.last() != Page.Settings && stack.last() != Page.Journal) Ui4ToastHost(Modifier.align(Alignment.BottomCenter))
        }
    }

    @Composable
    private fun TabBar(current: Page, onHome: () -> Unit, onTab: (Page) -> Unit) {
        Row(Modifier.fillMaxWidth().height(56.dp).background(Ui4.TabBarBg), verticalAlignment = Alignment.CenterVertically) {
            // The first tab calls onHome rather than onTab, so it clears the stack instead of
            // pushing Home again.
            Tab("首页", current == Page.Home, onHome)
            Tab("转写", current == Page.Transcripts) { onTab(Page.Transcripts) }
            Tab("更多", current == Page.More) { onTab(Page.More) }
            // The rest of the bar is left to the record button at the bottom right.
            Box(Modifier.weight(1f))
        }
    }

    @Composable
    private fun Tab(label: String, selected: Boolean, onClick: () -> Unit) {
        Column(Modifier.clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 8.dp)) {
            // Selection changes only the colour and the weight; the size stays 13 sp either way.
            Text(label, color = if (selected) Ui4.accent else Ui4.muted, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
        }
    }

    private fun runRecoveryScan() {
        val context = applicationContext
        // lifecycleScope cancels the scan if the activity is destroyed first; the work inside uses
        // only the application context.
        lifecycleScope.launch(Dispatchers.IO) {
            val dir = LocalRecordingStore.recordingsDirectory(context)
            // Any exception from the scan is caught and logged as recovery_scan_failed, so a
            // failed scan does not end start-up.
            runCatching {
                RecoveryScanner(context, RecordingRepository(context, IxraTorDatabase.get(context), dir), dir).scan()
            }.onSuccess { report ->
                DebugEventLog.record("recovery_scan", mapOf("imported" to report.importedWav, "quarantined" to report.quarantinedPartial, "missing" to report.markedMissing))
            }.onFailure { error ->
                DebugEventLog.record("recovery_scan_failed", mapOf("detail" to (error.message ?: "unknown")))
            }
            // Runs after success and failure alike, back on the main thread, so the recordings
            // list picks up imported, quarantined or missing rows.
            withContext(Dispatchers.Main) { RecordingController.refreshRecordings(context) }
        }
    }

    private fun askPermissions() {
        val wanted = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that it is
            // neither checked nor requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // When every permission is already granted, nothing is launched and the result callback
        // does not run.
        if (wanted.isNotEmpty()) permissionRequest.launch(wanted.toTypedArray())
    }

    private fun buildDiagnosticText(): String {
        val info = DiagnosticInfo(
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty(),
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            releaseVersion = Build.VERSION.RELEASE,
            sdkInt = Build.VERSION.SDK_INT,
            supportedAbis = Build.SUPPORTED_ABIS.toList(),
            availableStorageBytes = filesDir.usableSpace,
        )
        val battery = BatterySampler.sample(this)
        // A negative percentage from BatterySampler means the level is unknown. For example, 57
        // gives "Battery: 57%", and -1 while charging gives "Battery: Unknown (charging)".
        val level = if (battery.levelPercent >= 0) "${battery.levelPercent}%" else "Unknown"
        // The if is the last operand of the concatenation, so the charging suffix is added only
        // while charging and nothing is added otherwise.
        return DeviceInfoFormatter.formatDeviceInfo(info) +
            "\nBattery: $level" + if (battery.isCharging) " (charging)" else ""
    }

    private fun copyDiagnostic(text: String) {
        // The clip's label is the copy_button string; the text copied is the one built at
        // onCreate.
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(getString(R.string.copy_button), text))
        toast(R.string.copy_success)
    }

    /**
     * A short toast of a string resource, shown against this activity.
     */
    private fun toast(resId: Int) = Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show()
}
