/*
 * Renders one entry of the expense list as a lazy-list item. The element at the given index is
 * shown in a full-width card with 10 dp corners, the card surface colour and a 1 dp light border.
 * The card's body is built by ExpenseCardContent from the expense, the view model and the
 * notification state. The same scope and index flag checks as the printer row decide whether the
 * body runs or is skipped.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zennero.app.data.StoreExpense
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.viewmodel.PosViewModel
import kotlin.jvm.internal.Lambda

/**
 * Item content of the expense list: one bordered card per store expense.
 */
class ExpenseRowContent(
    private val items: List<*>,
    private val viewModel: PosViewModel,
    private val notificationMsg: MutableState<*>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty: Int = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Example: with changed 0 and neither scope nor index changed, dirty is 2 or 16, which is
        // 18. Since 18 and 0x93 is 18, not 146, the card is still composed.
        if (dirty and 0x93 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // get throws for an index outside items, and the cast throws if the element is not a
            // StoreExpense.
            val expense = items.get(index) as StoreExpense
            composer.startReplaceGroup(-958271006)
            sourceInformation(
                composer,
                "C*5541@346125L62,5543@346300L1889,5538@345918L2271:AuxiliaryScreens.kt#nndqmf"
            )
            // Unlike the printer cards, no elevation is passed here; the only border is the light
            // stroke.
            Card(
                Modifier.fillMaxWidth(),
                RoundedCornerShape(10.dp),
                CardDefaults.cardColors(
                    cardSurface,
                    Color.Unspecified,
                    Color.Unspecified,
                    Color.Unspecified,
                    composer,
                    CardDefaults.`$stable` shl 12,
                    14
                ),
                null,
                BorderStroke(1.dp, borderLight),
                rememberComposableLambda(
                    243627974,
                    true,
                    ExpenseCardContent(expense, viewModel, notificationMsg), composer, 54
                ) as Function3<Any?, Composer?, Int, Unit>,
                composer,
                196614,
                8
            )
            // Closes the replace group opened for this expense card, keeping starts and ends
            // balanced.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the card composed earlier for this index stays in place unchanged.
            composer.skipToGroupEnd()
        }
    }
}
