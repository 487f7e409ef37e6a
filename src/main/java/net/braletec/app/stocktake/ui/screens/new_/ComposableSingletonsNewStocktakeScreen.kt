package net.braletec.app.stocktake.ui.screens.new_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/**
 * Shared, keyed composable lambdas used by the new-stocktake screen.
 */
internal object ComposableSingletonsNewStocktakeScreen {
    /**
     * Each key must stay unique within this object, since Compose uses it to identify the lambda
     * across recompositions. tracked = false because the blocks capture no state, so they never
     * need to recompose on their own.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 412378225,
            tracked = false,
            block = NewStocktakeScreenLambda1,
        ) as Function2<Composer, Int, Unit>

    /**
     * Numbering here does not follow the NewStocktakeScreenLambda numbers: lambda_2 wraps
     * Lambda15, so look up the block, not the suffix.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1340392690,
            tracked = false,
            block = NewStocktakeScreenLambda15,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -319869565,
            tracked = false,
            block = NewStocktakeScreenLambda9,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1111798581,
            tracked = false,
            block = NewStocktakeScreenLambda10,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1610671376,
            tracked = false,
            block = NewStocktakeScreenLambda11,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1262422695,
            tracked = false,
            block = NewStocktakeScreenLambda6,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1226853245,
            tracked = false,
            block = NewStocktakeScreenLambda7,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1159331064,
            tracked = false,
            block = NewStocktakeScreenLambda8,
        ) as Function2<Composer, Int, Unit>

    /**
     * Function3 rather than Function2 because the block has a RowScope receiver; casting it to
     * Function2 would fail at call time.
     */
    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -77010983,
            tracked = false,
            block = NewStocktakeScreenLambda13,
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_10: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 2071125106,
            tracked = false,
            block = NewStocktakeScreenLambda2,
        ) as Function2<Composer, Int, Unit>

    /**
     * Wraps the empty block, so whatever slot receives this renders nothing.
     */
    internal val lambda_11: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1121423987,
            tracked = false,
            block = NewStocktakeScreenLambda3,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 795958161,
            tracked = false,
            block = NewStocktakeScreenLambda4,
        ) as Function2<Composer, Int, Unit>

    /**
     * Also RowScope-receiving, hence Function3 like lambda_9.
     */
    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1326833528,
            tracked = false,
            block = NewStocktakeScreenLambda5,
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_14: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1697631669,
            tracked = false,
            block = NewStocktakeScreenLambda12,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_15: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1393774134,
            tracked = false,
            block = NewStocktakeScreenLambda14,
        ) as Function2<Composer, Int, Unit>
}
