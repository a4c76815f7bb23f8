/*
 * Builds the content blocks of the auxiliary screens once and keeps them as shared values, so
 * every read of a field returns the same lambda object. Each field passes one block class's
 * INSTANCE to composableLambdaInstance with a fixed integer key and the tracked flag set to false.
 * It then casts the result to a plain function type: Function2 for content with no receiver, and
 * Function3 for content run inside a RowScope. A Kotlin object sets all its fields in declaration
 * order on first access, so touching any one field builds every instance. The file-wide
 * suppression covers these casts to generic function types, whose type arguments are not checked
 * at run time.
 */
@file:Suppress("UNCHECKED_CAST")

package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas of the auxiliary screens, created once and shared; each is registered under its group key.
object `ComposableSingletons$AuxiliaryScreensKt` {
    /**
     * Wraps block $1. composableLambdaInstance returns a ComposableLambda, and the cast narrows it
     * to a two-argument function that takes the Composer and the Int change flags from the caller.
     * With tracked set to false, calls do not record the calling scope for invalidation. That fits
     * a val that is never reassigned. Key 1465658685 is the group key the instance opens on each
     * invocation.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1465658685, false,
        `ComposableSingletons$AuxiliaryScreensKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Wraps block $67, not $2. Block suffixes follow the alphabetical order of the field names:
     * lambda_1, lambda_10, lambda_100 to lambda_109, lambda_11, and so on. lambda_2 comes 67th in
     * that order, after 66 names that start with lambda_1. Use this rule to find a field's block
     * before editing either one.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        882776870, false,
        `ComposableSingletons$AuxiliaryScreensKt$67`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * First entry typed as Function3. The RowScope argument comes first, so the wrapped block $78
     * can call RowScope members. A caller invokes it with its row's scope, then the Composer and
     * the change flags. The suffix $78 follows because lambda_3 sorts right after lambda_39's
     * predecessor lambda_29, which holds $77.
     */
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1432769777, false,
        `ComposableSingletons$AuxiliaryScreensKt$78`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content from block $89. The name lambda_4 sorts right after lambda_39, which holds $88.
     */
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -415305598, false,
        `ComposableSingletons$AuxiliaryScreensKt$89`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver content from block $100, the next suffix after lambda_49's $99 in name order.
     */
    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1386220716, false,
        `ComposableSingletons$AuxiliaryScreensKt$100`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $111, one past lambda_59's $110. It is called with only the Composer and the change
     * flags.
     */
    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
        630489045, false,
        `ComposableSingletons$AuxiliaryScreensKt$111`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver content from block $122, which follows lambda_69 and its $121.
     */
    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1410186060, false,
        `ComposableSingletons$AuxiliaryScreensKt$122`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $133, right after lambda_79's $132. It takes no receiver.
     */
    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
        844106131, false,
        `ComposableSingletons$AuxiliaryScreensKt$133`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content from block $144, after lambda_89's $143. Pass the row scope as the first
     * argument.
     */
    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -707192466, false,
        `ComposableSingletons$AuxiliaryScreensKt$144`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content from block $2, because lambda_10 is second in name order, directly after
     * lambda_1.
     */
    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1407717123, false,
        `ComposableSingletons$AuxiliaryScreensKt$2`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Block $13. lambda_11 follows lambda_1, lambda_10 and the ten names lambda_100 to lambda_109,
     * so 1 + 1 + 10 = 12 names come before it.
     */
    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1706892269, false,
        `ComposableSingletons$AuxiliaryScreensKt$13`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $24. lambda_110 to lambda_119 take $14 to $23, so lambda_12 comes next.
     */
    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -144511222, false,
        `ComposableSingletons$AuxiliaryScreensKt$24`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $35, one past lambda_129 at $34.
     */
    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1346057483, false,
        `ComposableSingletons$AuxiliaryScreensKt$35`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $46, next after lambda_139's $45. A negative or positive key works equally well,
     * because any Int is accepted.
     */
    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1458341108, false,
        `ComposableSingletons$AuxiliaryScreensKt$46`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $57, next after lambda_149's $56.
     */
    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1376912359, false,
        `ComposableSingletons$AuxiliaryScreensKt$57`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $63. Only lambda_150 to lambda_154, holding $58 to $62, sit between lambda_15 and this
     * name.
     */
    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(
        295599282, false,
        `ComposableSingletons$AuxiliaryScreensKt$63`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $64. No three-digit names come after lambda_154, so lambda_16 to lambda_19 take
     * consecutive suffixes.
     */
    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(
        532009596, false,
        `ComposableSingletons$AuxiliaryScreensKt$64`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $65, with no receiver. Invoking it opens a restart group under key -1341203941.
     */
    internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1341203941, false,
        `ComposableSingletons$AuxiliaryScreensKt$65`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content from block $66, the last name before lambda_2 in sort order.
     */
    internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1712166423, false,
        `ComposableSingletons$AuxiliaryScreensKt$66`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content from block $68. From here on, each two-digit name sorts directly after its
     * one-digit prefix and takes one suffix.
     */
    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1037096785, false,
        `ComposableSingletons$AuxiliaryScreensKt$68`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content wrapping block $69. It must be invoked with a RowScope receiver.
     */
    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -750878688, false,
        `ComposableSingletons$AuxiliaryScreensKt$69`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver content wrapping block $70.
     */
    internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -587434132, false,
        `ComposableSingletons$AuxiliaryScreensKt$70`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $71, invoked with the Composer and the change flags.
     */
    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(
        113991779, false,
        `ComposableSingletons$AuxiliaryScreensKt$71`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $72, with no receiver.
     */
    internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -615427041, false,
        `ComposableSingletons$AuxiliaryScreensKt$72`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $73, with no receiver. Its key 1657657956 must not be reused for another group at the
     * same call position.
     */
    internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1657657956, false,
        `ComposableSingletons$AuxiliaryScreensKt$73`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $74, with no receiver.
     */
    internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1584272573, false,
        `ComposableSingletons$AuxiliaryScreensKt$74`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content from block $75. It needs the caller's RowScope.
     */
    internal val lambda_27: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1711129893, false,
        `ComposableSingletons$AuxiliaryScreensKt$75`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content from block $76. At run time the cast checks only the raw Function3 interface,
     * not its three type arguments.
     */
    internal val lambda_28: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1040656707, false,
        `ComposableSingletons$AuxiliaryScreensKt$76`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Block $77, the last name in the lambda_2x run. lambda_3 then takes $78.
     */
    internal val lambda_29: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1040536898, false,
        `ComposableSingletons$AuxiliaryScreensKt$77`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content from block $79, one past lambda_3's $78.
     */
    internal val lambda_30: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        131229332, false,
        `ComposableSingletons$AuxiliaryScreensKt$79`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $80.
     */
    internal val lambda_31: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1374214773, false,
        `ComposableSingletons$AuxiliaryScreensKt$80`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $81.
     */
    internal val lambda_32: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        186483289, false,
        `ComposableSingletons$AuxiliaryScreensKt$81`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $82, with the RowScope passed first.
     */
    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        84383430, false,
        `ComposableSingletons$AuxiliaryScreensKt$82`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $83.
     */
    internal val lambda_34: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -642067256, false,
        `ComposableSingletons$AuxiliaryScreensKt$83`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $84.
     */
    internal val lambda_35: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -2051946962, false,
        `ComposableSingletons$AuxiliaryScreensKt$84`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $85.
     */
    internal val lambda_36: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1737835999, false,
        `ComposableSingletons$AuxiliaryScreensKt$85`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $86.
     */
    internal val lambda_37: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2005058235, false,
        `ComposableSingletons$AuxiliaryScreensKt$86`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $87, the last of eight row entries declared one after another starting at
     * lambda_31.
     */
    internal val lambda_38: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1184238966, false,
        `ComposableSingletons$AuxiliaryScreensKt$87`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $88, which ends the lambda_3x run before lambda_4 takes $89.
     */
    internal val lambda_39: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -870383153, false,
        `ComposableSingletons$AuxiliaryScreensKt$88`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $90, one past lambda_4's $89.
     */
    internal val lambda_40: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1142819440, false,
        `ComposableSingletons$AuxiliaryScreensKt$90`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $91.
     */
    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1132175394, false,
        `ComposableSingletons$AuxiliaryScreensKt$91`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $92.
     */
    internal val lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -113078405, false,
        `ComposableSingletons$AuxiliaryScreensKt$92`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $93.
     */
    internal val lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(
        538156644, false,
        `ComposableSingletons$AuxiliaryScreensKt$93`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $94.
     */
    internal val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1536564517, false,
        `ComposableSingletons$AuxiliaryScreensKt$94`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $95.
     */
    internal val lambda_45: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2142405248, false,
        `ComposableSingletons$AuxiliaryScreensKt$95`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $96.
     */
    internal val lambda_46: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1635474533, false,
        `ComposableSingletons$AuxiliaryScreensKt$96`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $97.
     */
    internal val lambda_47: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -439246628, false,
        `ComposableSingletons$AuxiliaryScreensKt$97`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $98.
     */
    internal val lambda_48: Function2<Composer, Int, Unit> = composableLambdaInstance(
        821600284, false,
        `ComposableSingletons$AuxiliaryScreensKt$98`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $99. lambda_5 then takes $100.
     */
    internal val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -120610093, false,
        `ComposableSingletons$AuxiliaryScreensKt$99`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $101, one past lambda_5's $100. The Int argument carries the caller's change flags,
     * not screen data.
     */
    internal val lambda_50: Function2<Composer, Int, Unit> = composableLambdaInstance(
        52230530, false,
        `ComposableSingletons$AuxiliaryScreensKt$101`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $102.
     */
    internal val lambda_51: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1415649735, false,
        `ComposableSingletons$AuxiliaryScreensKt$102`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $103.
     */
    internal val lambda_52: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        169519535, false,
        `ComposableSingletons$AuxiliaryScreensKt$103`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $104.
     */
    internal val lambda_53: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -18780954, false,
        `ComposableSingletons$AuxiliaryScreensKt$104`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $105.
     */
    internal val lambda_54: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -940435308, false,
        `ComposableSingletons$AuxiliaryScreensKt$105`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $106.
     */
    internal val lambda_55: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -30077806, false,
        `ComposableSingletons$AuxiliaryScreensKt$106`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $107.
     */
    internal val lambda_56: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1280271782, false,
        `ComposableSingletons$AuxiliaryScreensKt$107`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $108.
     */
    internal val lambda_57: Function2<Composer, Int, Unit> = composableLambdaInstance(
        475856517, false,
        `ComposableSingletons$AuxiliaryScreensKt$108`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $109.
     */
    internal val lambda_58: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -729510371, false,
        `ComposableSingletons$AuxiliaryScreensKt$109`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $110, ending the lambda_5x run's row entries before lambda_6 takes $111.
     */
    internal val lambda_59: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        94707585, false,
        `ComposableSingletons$AuxiliaryScreensKt$110`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content from block $112, which follows lambda_6's $111.
     */
    internal val lambda_60: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1401895752, false,
        `ComposableSingletons$AuxiliaryScreensKt$112`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $113.
     */
    internal val lambda_61: Function2<Composer, Int, Unit> = composableLambdaInstance(
        554477662, false,
        `ComposableSingletons$AuxiliaryScreensKt$113`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $114.
     */
    internal val lambda_62: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -249937603, false,
        `ComposableSingletons$AuxiliaryScreensKt$114`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $115.
     */
    internal val lambda_63: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1455304491, false,
        `ComposableSingletons$AuxiliaryScreensKt$115`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $116.
     */
    internal val lambda_64: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        860909132, false,
        `ComposableSingletons$AuxiliaryScreensKt$116`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $117.
     */
    internal val lambda_65: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        629646413, false,
        `ComposableSingletons$AuxiliaryScreensKt$117`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $118.
     */
    internal val lambda_66: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        398383694, false,
        `ComposableSingletons$AuxiliaryScreensKt$118`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $119.
     */
    internal val lambda_67: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        606499937, false,
        `ComposableSingletons$AuxiliaryScreensKt$119`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $120.
     */
    internal val lambda_68: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2142949448, false,
        `ComposableSingletons$AuxiliaryScreensKt$120`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $121. lambda_7 then takes $122.
     */
    internal val lambda_69: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -188556625, false,
        `ComposableSingletons$AuxiliaryScreensKt$121`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content from block $123, following lambda_7's $122.
     */
    internal val lambda_70: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        763257684, false,
        `ComposableSingletons$AuxiliaryScreensKt$123`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $124.
     */
    internal val lambda_71: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2100615039, false,
        `ComposableSingletons$AuxiliaryScreensKt$124`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $125.
     */
    internal val lambda_72: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1848302280, false,
        `ComposableSingletons$AuxiliaryScreensKt$125`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $126.
     */
    internal val lambda_73: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1774000191, false,
        `ComposableSingletons$AuxiliaryScreensKt$126`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $127.
     */
    internal val lambda_74: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1902822290, false,
        `ComposableSingletons$AuxiliaryScreensKt$127`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $128.
     */
    internal val lambda_75: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        957641108, false,
        `ComposableSingletons$AuxiliaryScreensKt$128`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $129.
     */
    internal val lambda_76: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -538962229, false,
        `ComposableSingletons$AuxiliaryScreensKt$129`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $130.
     */
    internal val lambda_77: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1483290896, false,
        `ComposableSingletons$AuxiliaryScreensKt$130`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $131.
     */
    internal val lambda_78: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -254230170, false,
        `ComposableSingletons$AuxiliaryScreensKt$131`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $132. lambda_8 then takes $133.
     */
    internal val lambda_79: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2124125327, false,
        `ComposableSingletons$AuxiliaryScreensKt$132`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content from block $134, following lambda_8's $133.
     */
    internal val lambda_80: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1190947699, false,
        `ComposableSingletons$AuxiliaryScreensKt$134`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $135.
     */
    internal val lambda_81: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1280293639, false,
        `ComposableSingletons$AuxiliaryScreensKt$135`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $136.
     */
    internal val lambda_82: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2055386851, false,
        `ComposableSingletons$AuxiliaryScreensKt$136`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $137.
     */
    internal val lambda_83: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -19334310, false,
        `ComposableSingletons$AuxiliaryScreensKt$137`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $138.
     */
    internal val lambda_84: Function2<Composer, Int, Unit> = composableLambdaInstance(
        822079844, false,
        `ComposableSingletons$AuxiliaryScreensKt$138`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $139.
     */
    internal val lambda_85: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2134129099, false,
        `ComposableSingletons$AuxiliaryScreensKt$139`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $140.
     */
    internal val lambda_86: Function2<Composer, Int, Unit> = composableLambdaInstance(
        526182021, false,
        `ComposableSingletons$AuxiliaryScreensKt$140`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $141.
     */
    internal val lambda_87: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -753693394, false,
        `ComposableSingletons$AuxiliaryScreensKt$141`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $142.
     */
    internal val lambda_88: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1649183850, false,
        `ComposableSingletons$AuxiliaryScreensKt$142`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $143. lambda_9 then takes $144.
     */
    internal val lambda_89: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2117366606, false,
        `ComposableSingletons$AuxiliaryScreensKt$143`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content from block $145, following lambda_9's $144.
     */
    internal val lambda_90: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -862738330, false,
        `ComposableSingletons$AuxiliaryScreensKt$145`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $146.
     */
    internal val lambda_91: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1045180041, false,
        `ComposableSingletons$AuxiliaryScreensKt$146`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $147.
     */
    internal val lambda_92: Function2<Composer, Int, Unit> = composableLambdaInstance(
        269164498, false,
        `ComposableSingletons$AuxiliaryScreensKt$147`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $148.
     */
    internal val lambda_93: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2122790049, false,
        `ComposableSingletons$AuxiliaryScreensKt$148`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $149.
     */
    internal val lambda_94: Function2<Composer, Int, Unit> = composableLambdaInstance(
        172194122, false,
        `ComposableSingletons$AuxiliaryScreensKt$149`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $150.
     */
    internal val lambda_95: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -715843415, false,
        `ComposableSingletons$AuxiliaryScreensKt$150`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $151.
     */
    internal val lambda_96: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1686419801, false,
        `ComposableSingletons$AuxiliaryScreensKt$151`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $152.
     */
    internal val lambda_97: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1868861512, false,
        `ComposableSingletons$AuxiliaryScreensKt$152`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $153.
     */
    internal val lambda_98: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -554516973, false,
        `ComposableSingletons$AuxiliaryScreensKt$153`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $154, the highest suffix. lambda_99 is last in name order even though
     * lambda_154 is declared last.
     */
    internal val lambda_99: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1299108578, false,
        `ComposableSingletons$AuxiliaryScreensKt$154`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $3. lambda_100 sorts third, after lambda_1 and lambda_10, and opens the run lambda_100
     * to lambda_109, which holds $3 to $12.
     */
    internal val lambda_100: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -651487349, false,
        `ComposableSingletons$AuxiliaryScreensKt$3`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $4.
     */
    internal val lambda_101: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        137503082, false,
        `ComposableSingletons$AuxiliaryScreensKt$4`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $5.
     */
    internal val lambda_102: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1269405910, false,
        `ComposableSingletons$AuxiliaryScreensKt$5`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $6.
     */
    internal val lambda_103: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -686178389, false,
        `ComposableSingletons$AuxiliaryScreensKt$6`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $7.
     */
    internal val lambda_104: Function2<Composer, Int, Unit> = composableLambdaInstance(
        445724439, false,
        `ComposableSingletons$AuxiliaryScreensKt$7`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $8.
     */
    internal val lambda_105: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1509859860, false,
        `ComposableSingletons$AuxiliaryScreensKt$8`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $9.
     */
    internal val lambda_106: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1692301571, false,
        `ComposableSingletons$AuxiliaryScreensKt$9`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $10.
     */
    internal val lambda_107: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -377957032, false,
        `ComposableSingletons$AuxiliaryScreensKt$10`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $11.
     */
    internal val lambda_108: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1475668519, false,
        `ComposableSingletons$AuxiliaryScreensKt$11`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $12. lambda_11 then takes $13.
     */
    internal val lambda_109: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -474927408, false,
        `ComposableSingletons$AuxiliaryScreensKt$12`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Block $14, which skips $13 because lambda_11 sorts between lambda_109 and lambda_110.
     */
    internal val lambda_110: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1362964945, false,
        `ComposableSingletons$AuxiliaryScreensKt$14`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $15.
     */
    internal val lambda_111: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2043964814, false,
        `ComposableSingletons$AuxiliaryScreensKt$15`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $16.
     */
    internal val lambda_112: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1961425965, false,
        `ComposableSingletons$AuxiliaryScreensKt$16`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $17.
     */
    internal val lambda_113: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1778984254, false,
        `ComposableSingletons$AuxiliaryScreensKt$17`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $18.
     */
    internal val lambda_114: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1201638503, false,
        `ComposableSingletons$AuxiliaryScreensKt$18`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $19.
     */
    internal val lambda_115: Function2<Composer, Int, Unit> = composableLambdaInstance(
        651987048, false,
        `ComposableSingletons$AuxiliaryScreensKt$19`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $20.
     */
    internal val lambda_116: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1298608879, false,
        `ComposableSingletons$AuxiliaryScreensKt$20`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $21.
     */
    internal val lambda_117: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2108320880, false,
        `ComposableSingletons$AuxiliaryScreensKt$21`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $22.
     */
    internal val lambda_118: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1137744494, false,
        `ComposableSingletons$AuxiliaryScreensKt$22`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $23. lambda_12 then takes $24.
     */
    internal val lambda_119: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        955302783, false,
        `ComposableSingletons$AuxiliaryScreensKt$23`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Block $25, which skips $24 because lambda_12 sorts before lambda_120.
     */
    internal val lambda_120: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2025319974, false,
        `ComposableSingletons$AuxiliaryScreensKt$25`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $26.
     */
    internal val lambda_121: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1004988577, false,
        `ComposableSingletons$AuxiliaryScreensKt$26`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $27.
     */
    internal val lambda_122: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1068102428, false,
        `ComposableSingletons$AuxiliaryScreensKt$27`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $28.
     */
    internal val lambda_123: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1866139123, false,
        `ComposableSingletons$AuxiliaryScreensKt$28`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $29.
     */
    internal val lambda_124: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -338853128, false,
        `ComposableSingletons$AuxiliaryScreensKt$29`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $30.
     */
    internal val lambda_125: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1288964105, false,
        `ComposableSingletons$AuxiliaryScreensKt$30`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $31.
     */
    internal val lambda_126: Function2<Composer, Int, Unit> = composableLambdaInstance(
        950032512, false,
        `ComposableSingletons$AuxiliaryScreensKt$31`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $32.
     */
    internal val lambda_127: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -809327359, false,
        `ComposableSingletons$AuxiliaryScreensKt$32`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $33.
     */
    internal val lambda_128: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1726280066, false,
        `ComposableSingletons$AuxiliaryScreensKt$33`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $34. lambda_13 then takes $35.
     */
    internal val lambda_129: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -209641792, false,
        `ComposableSingletons$AuxiliaryScreensKt$34`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content from block $36, which skips $35 because lambda_13 sorts before lambda_130.
     */
    internal val lambda_130: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1891783899, false,
        `ComposableSingletons$AuxiliaryScreensKt$36`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $37.
     */
    internal val lambda_131: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1042457652, false,
        `ComposableSingletons$AuxiliaryScreensKt$37`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $38.
     */
    internal val lambda_132: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1162534599, false,
        `ComposableSingletons$AuxiliaryScreensKt$38`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $39.
     */
    internal val lambda_133: Function2<Composer, Int, Unit> = composableLambdaInstance(
        465282634, false,
        `ComposableSingletons$AuxiliaryScreensKt$39`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $40.
     */
    internal val lambda_134: Function2<Composer, Int, Unit> = composableLambdaInstance(
        126351041, false,
        `ComposableSingletons$AuxiliaryScreensKt$40`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $41.
     */
    internal val lambda_135: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1633008830, false,
        `ComposableSingletons$AuxiliaryScreensKt$41`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $42.
     */
    internal val lambda_136: Function2<Composer, Int, Unit> = composableLambdaInstance(
        902598595, false,
        `ComposableSingletons$AuxiliaryScreensKt$42`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $43.
     */
    internal val lambda_137: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -977030804, false,
        `ComposableSingletons$AuxiliaryScreensKt$43`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $44.
     */
    internal val lambda_138: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1723507671, false,
        `ComposableSingletons$AuxiliaryScreensKt$44`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $45. lambda_14 then takes $46.
     */
    internal val lambda_139: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        875650673, false,
        `ComposableSingletons$AuxiliaryScreensKt$45`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Block $47, which skips $46 because lambda_14 sorts before lambda_140.
     */
    internal val lambda_140: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -905511738, false,
        `ComposableSingletons$AuxiliaryScreensKt$47`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $48.
     */
    internal val lambda_141: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1937556841, false,
        `ComposableSingletons$AuxiliaryScreensKt$48`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $49.
     */
    internal val lambda_142: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -637322359, false,
        `ComposableSingletons$AuxiliaryScreensKt$49`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $50.
     */
    internal val lambda_143: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1923941457, false,
        `ComposableSingletons$AuxiliaryScreensKt$50`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $51.
     */
    internal val lambda_144: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1837278852, false,
        `ComposableSingletons$AuxiliaryScreensKt$51`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $52.
     */
    internal val lambda_145: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1383604307, false,
        `ComposableSingletons$AuxiliaryScreensKt$52`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $53.
     */
    internal val lambda_146: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1345984418, false,
        `ComposableSingletons$AuxiliaryScreensKt$53`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content, block $54.
     */
    internal val lambda_147: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1677635251, false,
        `ComposableSingletons$AuxiliaryScreensKt$54`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $55.
     */
    internal val lambda_148: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1891747491, false,
        `ComposableSingletons$AuxiliaryScreensKt$55`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $56. lambda_15 then takes $57.
     */
    internal val lambda_149: Function2<Composer, Int, Unit> = composableLambdaInstance(
        28551262, false,
        `ComposableSingletons$AuxiliaryScreensKt$56`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content from block $58, which skips $57 because lambda_15 sorts before lambda_150.
     */
    internal val lambda_150: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1956835451, false,
        `ComposableSingletons$AuxiliaryScreensKt$58`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row content, block $59.
     */
    internal val lambda_151: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1637607188, false,
        `ComposableSingletons$AuxiliaryScreensKt$59`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No-receiver block $60.
     */
    internal val lambda_152: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2120614809, false,
        `ComposableSingletons$AuxiliaryScreensKt$60`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $61.
     */
    internal val lambda_153: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1338432042, false,
        `ComposableSingletons$AuxiliaryScreensKt$61`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * No-receiver block $62, the last field set up when the object initializes. The JVM runs that
     * initialization once, even with concurrent first readers, and an exception in any INSTANCE
     * here fails it for every field.
     */
    internal val lambda_154: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1394154207, false,
        `ComposableSingletons$AuxiliaryScreensKt$62`.INSTANCE
    ) as Function2<Composer, Int, Unit>
}
