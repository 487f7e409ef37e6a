/*
 * Gives each piece of fixed new-stocktake screen content one shared composable lambda instance.
 * Each instance is built once, when the object is first accessed, so callers pass the same object
 * on every recomposition instead of a new lambda. Each entry wraps a top-level composable value
 * from this package under its own integer key, with tracking turned off. Each entry is then cast
 * to the plain function type the runtime calls. For plain content that type takes a Composer and
 * an Int. For labels with a RowScope receiver, the scope comes first.
 */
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
     * All fifteen entries use different keys. With tracked = false, the instance does not record
     * recompose scopes, which suits a block whose content never changes. The cast works because
     * composableLambdaInstance returns a ComposableLambda, which implements these function types.
     */
    internal val newStocktakeTitleText: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 412378225,
            tracked = false,
            block = NewStocktakeTitleText,
        ) as Function2<Composer, Int, Unit>

    /**
     * BackIcon is read while this object is being initialized. Because it is a top-level val in
     * another file, the JVM initializes that file's class first, so the value is already set here.
     */
    internal val backIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1340392690,
            tracked = false,
            block = BackIcon,
        ) as Function2<Composer, Int, Unit>

    internal val createStocktakeIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -319869565,
            tracked = false,
            block = CreateStocktakeIcon,
        ) as Function2<Composer, Int, Unit>

    internal val nameLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1111798581,
            tracked = false,
            block = NameLabel,
        ) as Function2<Composer, Int, Unit>

    internal val locationLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1610671376,
            tracked = false,
            block = LocationLabel,
        ) as Function2<Composer, Int, Unit>

    internal val staffNamesLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1262422695,
            tracked = false,
            block = StaffNamesLabel,
        ) as Function2<Composer, Int, Unit>

    internal val pluLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1226853245,
            tracked = false,
            block = PluLabel,
        ) as Function2<Composer, Int, Unit>

    internal val optionalCommentLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1159331064,
            tracked = false,
            block = OptionalCommentLabel,
        ) as Function2<Composer, Int, Unit>

    /**
     * The receiver becomes the first argument at runtime, so the call order is scope, Composer,
     * Int. That is why this entry has a different type from the Function2 entries above.
     */
    internal val okButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -77010983,
            tracked = false,
            block = OkButtonLabel,
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val createStocktakeErrorText: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 2071125106,
            tracked = false,
            block = CreateStocktakeErrorText,
        ) as Function2<Composer, Int, Unit>

    internal val emptyContent: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1121423987,
            tracked = false,
            block = EmptyContent,
        ) as Function2<Composer, Int, Unit>

    internal val creatingStocktakeText: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 795958161,
            tracked = false,
            block = CreatingStocktakeText,
        ) as Function2<Composer, Int, Unit>

    /**
     * Also RowScope-receiving, hence Function3 like okButtonLabel.
     */
    internal val refreshButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1326833528,
            tracked = false,
            block = RefreshButtonLabel,
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val selectOpenStocktakeHeading: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1697631669,
            tracked = false,
            block = SelectOpenStocktakeHeading,
        ) as Function2<Composer, Int, Unit>

    internal val tapToChoosePlaceholder: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1393774134,
            tracked = false,
            block = TapToChoosePlaceholder,
        ) as Function2<Composer, Int, Unit>
}
