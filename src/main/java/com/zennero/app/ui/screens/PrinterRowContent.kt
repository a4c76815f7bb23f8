/*
 * Renders one row of the printer grid as a lazy-list item. The element of items at the given index
 * holds that row's printers. Each printer is drawn as an equally weighted, full-height card whose
 * body comes from PrinterCardContent. Weighted spacers then fill the columns the row leaves empty.
 * Scope and index changes are checked first, and the whole body is skipped when neither changed
 * and the composer allows skipping.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import com.zennero.app.model.PrinterConfig
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.viewmodel.PosViewModel
import kotlin.jvm.internal.Lambda

/**
 * Item content of the printer grid: one row of printer cards, padded with
 * spacers up to the configured number of columns.
 */
class PrinterRowContent(
    private val items: List<*>,
    private val printerCols: Int,
    private val isMobile: Boolean,
    private val viewModel: PosViewModel,
    private val notificationMsg: MutableState<*>,
    private val editingPrinter: MutableState<*>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty: Int = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 1–2 of changed describe scope and bits 4–5 describe index. Each is checked with
        // composer.changed only when the caller left its bits at zero, giving 4 (changed) or 2
        // (same) for scope and 32 or 16 for index.
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked flags equal 146, which means scope same (2),
        // index same (16), bit 0x80 set and bit 1 clear, and only if the composer permits
        // skipping. For example, changed 0 with nothing changed gives dirty 18, which is not 146,
        // so the row is still composed.
        if (dirty and 0x93 != 146 || !composer.skipping) {
            // Tracing is bracketed: traceEventEnd below runs only under the same check.
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Each element of items must be the list of printers for one row, and get throws for
            // an index outside items. The cast is unchecked, so a wrong element type fails only
            // when a printer is read in the loop.
            val printersInRow = items.get(index) as List<PrinterConfig>
            // This group is closed by the last endReplaceGroup before the trace end, so everything
            // in between must keep its starts and ends balanced.
            composer.startReplaceGroup(-992427953)
            sourceInformation(
                composer,
                "C*5088@311076L15378:AuxiliaryScreens.kt#nndqmf"
            )
            // Row layout, written out as a reusable layout node
            val rowModifier: Modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
            val horizontal: Arrangement.Horizontal = Arrangement.spacedBy(10.dp)
            sourceInformationMarkerStart(
                composer,
                693286680,
                "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo"
            )
            val policy = rowMeasurePolicy(horizontal, Alignment.Top, composer, 6)
            sourceInformationMarkerStart(
                composer,
                -1323940314,
                "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
            )
            // Key hash, composition locals and the materialized modifier are read before the node
            // is started, because the updater pushes them into it below.
            val compositeKeyHash: Int = composer.compositeKeyHash
            val localMap = composer.currentCompositionLocalMap
            val materialized: Modifier = composer.materializeModifier(rowModifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(
                composer,
                -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
            )
            // The node can only be built against an Applier; otherwise invalidApplier stops
            // composition with an error.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // On first composition a new ComposeUiNode is created; on recomposition the existing
            // node is reused and only updated properties change.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is applied only when inserting or when it differs from the remembered
            // value, so an unchanged hash leaves the node untouched.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            updater.set(materialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
            val rowScope: RowScope = RowScopeInstance
            sourceInformationMarkerStart(composer, 2117303115, "C:AuxiliaryScreens.kt#nndqmf")
            composer.startReplaceGroup(-347341637)
            sourceInformation(
                composer,
                "*5093@311547L62,5095@311750L38,5096@311823L14453,5090@311328L14948"
            )
            // Each card gets weight 1 and fills the row height. Because the row's height is
            // IntrinsicSize.Min, every card in the row stretches to the tallest card's minimum
            // height.
            for (config in printersInRow) {
                val modifier: Modifier
                with(rowScope) {
                    modifier = Modifier.weight(1.0f)
                }
                Card(
                    modifier.fillMaxHeight(),
                    RoundedCornerShape(12.dp),
                    CardDefaults.cardColors(
                        cardSurface,
                        Color.Unspecified,
                        Color.Unspecified,
                        Color.Unspecified,
                        composer,
                        CardDefaults.`$stable` shl 12,
                        14
                    ),
                    CardDefaults.cardElevation(
                        2.dp,
                        0.dp,
                        0.dp,
                        0.dp,
                        0.dp,
                        0.dp,
                        composer,
                        CardDefaults.`$stable` shl 18 or 6,
                        62
                    ),
                    BorderStroke(1.dp, borderLight),
                    rememberComposableLambda(
                        -1008235605,
                        true,
                        PrinterCardContent(
                            config,
                            isMobile,
                            viewModel,
                            notificationMsg,
                            editingPrinter
                        ), composer, 54
                    ) as Function3<Any?, Composer?, Int, Unit>,
                    composer,
                    196608,
                    0
                )
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-346874478)
            sourceInformation(composer, "*5255@326382L38")
            // Empty cells so a short last row keeps the column widths
            val fill: Int = printerCols - printersInRow.size
            // With printerCols 3 and two printers, fill is 1, and one weighted spacer keeps each
            // card at a third of the width. A fill of zero or below adds nothing, since the range
            // is then empty.
            for (i in 0 until fill) {
                val modifier: Modifier
                with(rowScope) {
                    modifier = Modifier.weight(1.0f)
                }
                Spacer(
                    modifier,
                    composer,
                    0,
                )
            }
            composer.endReplaceGroup()
            // These markers, the node and the three outer markers close in the reverse order of
            // how they were opened above.
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing relevant changed, so the previously composed row is kept as it is.
            composer.skipToGroupEnd()
        }
    }
}
