/*
 * Adds touch-first scrolling to Compose scroll containers by reading raw pointer events and
 * driving a ScrollableState directly. Each gesture accumulates movement along one axis and only
 * starts scrolling once the total passes a slop threshold. From then on, every move is sent to the
 * state and consumed. On release, a spline decay fling continues from the tracked velocity. A
 * single job holder is shared across gestures, so a new touch cancels the running fling. The
 * wrapper functions attach this modifier to standard scroll containers and lazy layouts, and both
 * act on the same state object.
 */
package com.zennero.app.ui.components

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.splineBasedDecay
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 触摸屏专用的拖动滚动修饰符。
 *
 *  - 直接监听指针事件(PointerEvent),当手指沿滚动方向的累计位移超过阈值
 *    (系统 touchSlop 与 10dp 中的较大值)后进入拖动模式,
 *    并在松手时根据速度继续执行减速滑动(fling)。
 *
 * 用法:
 *  - 竖向: Modifier.touchDragScroll(scrollState)   // scrollState = rememberScrollState()
 *  - 水平: Modifier.touchDragScroll(scrollState, Orientation.Horizontal)
 */
fun Modifier.touchDragScroll(
    state: ScrollableState,
    orientation: Orientation = Orientation.Vertical,
): Modifier = composed {
    // Fling coroutines run in this composition-bound scope, so they are cancelled when the
    // modifier leaves the composition.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // 拖动阈值:取系统阈值与 10dp 的较大值
    val touchSlopPx = maxOf(LocalViewConfiguration.current.touchSlop, with(density) { 10.dp.toPx() })
    // Rebuilt only when density changes, because spline decay distances depend on pixel density.
    val decay = remember(density) { splineBasedDecay<Float>(density) }
    // A one-slot array works as a mutable box that survives recomposition and is shared by every
    // gesture, so a new down can reach the previous gesture's fling job.
    val animJob = remember { arrayOfNulls<Job>(1) }

    // Keyed on state and orientation, so changing either restarts the gesture loop with the new
    // values.
    pointerInput(state, orientation) {
        awaitEachGesture {
            // 在 Initial 阶段监听手指第一次按下(不要求事件未被消费),先于子组件看到事件
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)

            // 用户再次触摸时立即停掉上一次惯性滑动
            animJob[0]?.cancel()

            // A new tracker is created per gesture, so velocity never mixes samples from an
            // earlier touch.
            val velocityTracker = VelocityTracker()
            velocityTracker.addPosition(down.uptimeMillis, down.position)

            var pastTouchSlop = false
            var totalDelta = 0f

            // The loop ends when the first pointer is lifted or is no longer in the event; extra
            // fingers are ignored.
            do {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break

                val delta = change.positionChange()
                // Only the component along the scroll axis counts; cross-axis movement never adds
                // to the slop total.
                val axisDelta = if (orientation == Orientation.Vertical) delta.y else delta.x
                velocityTracker.addPosition(change.uptimeMillis, change.position)
                totalDelta += axisDelta

                // The total is signed, so back-and-forth jitter cancels out. For example, with a
                // system slop of 8px at density 2, the threshold is max(8, 20) = 20px. Moves of
                // +12 then +9 reach 21 and start dragging on the second move, while +12 then -5
                // give 7 and do not.
                if (!pastTouchSlop && kotlin.math.abs(totalDelta) > touchSlopPx) {
                    pastTouchSlop = true
                }
                if (pastTouchSlop) {
                    // dispatchRawDelta 向内容滚动方向反向传递,保持与常规滚动一致的手势方向
                    state.dispatchRawDelta(-axisDelta)
                    // Consuming the change in the Initial pass lets children that check
                    // consumption ignore the drag. Movement before the slop was crossed is never
                    // scrolled, so content trails the finger by that amount.
                    change.consume()
                }
            } while (true)

            if (pastTouchSlop) {
                val velocity = velocityTracker.calculateVelocity()
                // Only reached if dragging started; a tap or sub-slop wiggle never flings.
                val axisVelocity = if (orientation == Orientation.Vertical) velocity.y else velocity.x
                // 松手后按速度执行惯性减速滑动
                animJob[0] = scope.launch {
                    // The decay reports an absolute offset from zero. Keeping the previous value
                    // turns it into per-frame deltas, e.g. values 0, 14, 25 give deltas 14 and 11.
                    var last = 0f
                    // The velocity is negated for the same reason the drag delta is, so the fling
                    // continues in the direction the content was moving.
                    AnimationState(initialValue = 0f, initialVelocity = -axisVelocity)
                        .animateDecay(decay) {
                            val d = value - last
                            last = value
                            val consumed = state.dispatchRawDelta(d)
                            // The fling stops once the state refuses a delta larger than half a
                            // pixel, which happens at a scroll edge. Tiny tail deltas that are not
                            // consumed do not stop it.
                            if (consumed == 0f && kotlin.math.abs(d) > 0.5f) cancelAnimation()
                        }
                }
            }
        }
    }
}

/** verticalScroll 的替代品:触摸优先的竖向滚动 */
fun Modifier.touchVerticalScroll(state: ScrollState): Modifier =
    this.verticalScroll(state).touchDragScroll(state, Orientation.Vertical)

/** horizontalScroll 的替代品:触摸优先的水平滚动 */
fun Modifier.touchHorizontalScroll(state: ScrollState): Modifier =
    this.horizontalScroll(state).touchDragScroll(state, Orientation.Horizontal)

/** LazyColumn 的触摸优先替代品 */
@Composable
fun TouchLazyColumn(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: LazyListScope.() -> Unit,
) {
    // The same state is passed to both the list and the drag modifier, so the built-in scrolling
    // and the touch dragging move one shared position.
    LazyColumn(
        modifier = modifier.touchDragScroll(state, Orientation.Vertical),
        state = state,
        contentPadding = contentPadding,
        verticalArrangement = verticalArrangement,
        content = content,
    )
}

/** LazyRow 的触摸优先替代品 */
@Composable
fun TouchLazyRow(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: LazyListScope.() -> Unit,
) {
    // Same pairing as the column, but along the horizontal axis.
    LazyRow(
        modifier = modifier.touchDragScroll(state, Orientation.Horizontal),
        state = state,
        contentPadding = contentPadding,
        horizontalArrangement = horizontalArrangement,
        content = content,
    )
}

/** LazyVerticalGrid 的触摸优先替代品 */
@Composable
fun TouchLazyVerticalGrid(
    columns: GridCells,
    modifier: Modifier = Modifier,
    state: LazyGridState = rememberLazyGridState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: LazyGridScope.() -> Unit,
) {
    // Only vertical dragging is added, matching the grid's scroll direction; the horizontal
    // arrangement affects only the layout.
    LazyVerticalGrid(
        columns = columns,
        modifier = modifier.touchDragScroll(state, Orientation.Vertical),
        state = state,
        contentPadding = contentPadding,
        verticalArrangement = verticalArrangement,
        horizontalArrangement = horizontalArrangement,
        content = content,
    )
}
