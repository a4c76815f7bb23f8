package com.zennero.app.ui

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.StandIns
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.PrinterConfig
import java.io.File
import java.util.Collections
import kotlinx.coroutines.launch

/** What the selling tests share: a stocked menu, the printer stand-in, tapping the menu. */
object SellingKit {
    val tea = MenuItem("i_tea", "Tea", "c_hot", 1.5)
    val cake = MenuItem("i_cake", "Cake", "c_hot", 4.0)

    /** Signed in as the app does it, with a category of two items on the menu (the inventory's calls). */
    fun openShop(rule: AppRule): String {
        val email = AppHarness.signedIn(rule)
        rule.runOnUiThread {
            val vm = AppHarness.viewModel(rule)
            vm.addNewCategory(Category("c_hot", "Hot", "coffee", 0xFF8B1E3FL))
            vm.addNewMenuItem(tea)
            vm.addNewMenuItem(cake)
        }
        AppHarness.idle(rule)
        return email
    }

    /** A network printer at the stand-in's address, added as the printer settings add one. */
    fun addPrinter(rule: AppRule, mainCash: Boolean) {
        rule.runOnUiThread {
            AppHarness.viewModel(rule).addPrinter(
                PrinterConfig("p_${System.nanoTime()}", if (mainCash) "Cash" else "Kitchen", "Network", "127.0.0.1",
                    if (mainCash) "Cashier" else "Kitchen", isMainCashPrinter = mainCash)
            )
        }
        AppHarness.idle(rule)
    }

    /** Taps a menu tile (the menu comes before the bill, so the first tappable node with the name). */
    fun tapItem(rule: AppRule, item: MenuItem) = tap(rule, item.name)

    /** Taps the first tappable node showing [text]. */
    fun tap(rule: AppRule, text: String, substring: Boolean = false) {
        val node = rule.onAllNodes(hasText(text, substring) and hasClickAction()).onFirst()
        // Into view first when it sits in a scrolling list.
        runCatching { node.performScrollTo() }
        node.performClick()
        AppHarness.idle(rule)
    }

    /** Presses a keyboard key (keyCode of android.view.KeyEvent) on the dashboard. */
    fun press(rule: AppRule, keyCode: Int) {
        // The key may open a dialog (a second root): the keys go to the activity's own root.
        rule.onAllNodes(isRoot())[0].performKeyPress(KeyEvent(NativeKeyEvent(NativeKeyEvent.ACTION_DOWN, keyCode)))
        rule.onAllNodes(isRoot())[0].performKeyPress(KeyEvent(NativeKeyEvent(NativeKeyEvent.ACTION_UP, keyCode)))
        AppHarness.idle(rule)
    }

    /** Every snackbar message the view model raises from now on, in order. */
    fun recordSnacks(rule: AppRule): List<String> {
        val seen = Collections.synchronizedList(mutableListOf<String>())
        rule.runOnUiThread {
            val vm = AppHarness.viewModel(rule)
            vm.viewModelScope.launch { vm.uiState.collect { s -> s.snackBarMessage?.let { if (seen.lastOrNull() != it) seen += it } } }
        }
        return seen
    }

    /** Waits until a recorded snackbar message contains [part]. */
    fun awaitSnack(rule: AppRule, seen: List<String>, part: String): String = until(rule) {
        synchronized(seen) { seen.firstOrNull { part in it } }
    }

    /** Idles the app until [read] gives a value (work the app does on its own threads), at most about 60 s. */
    fun <T : Any> until(rule: AppRule, read: () -> T?): T {
        repeat(1200) {
            AppHarness.idle(rule)
            read()?.let { return it }
            Thread.sleep(50)
        }
        return read() ?: error("not within 60 s")
    }

    private val jobs = File(StandIns.dir, "printer/127.0.0.1/jobs")

    fun printerJobs(): Set<String> = jobs.list()?.filterNot { it.startsWith(".") }?.toSet() ?: emptySet()

    /** Waits for [count] print jobs the printer stand-in kept after [before], in arrival order. */
    fun newJobs(before: Set<String>, count: Int): List<ByteArray> {
        repeat(1200) {
            val fresh = printerJobs().filter { it !in before }.sorted()
            if (fresh.size >= count) return fresh.map { File(jobs, it).readBytes() }
            Thread.sleep(50)
        }
        error("the printer stand-in kept fewer than $count new jobs within 60 s")
    }
}
