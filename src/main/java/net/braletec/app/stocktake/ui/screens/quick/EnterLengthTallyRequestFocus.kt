/*
 * Moves focus to whichever field the requester is attached to, such as CustomValueField.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.requestFocus(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
