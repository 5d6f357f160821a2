/*
 * Part of the host stand-in: Robolectric's WifiManager with the system's answer to a listener for
 * the approval of the app's Wi-Fi network suggestions, which the system gives at once when the
 * listener is added: pending while the app has suggestions, unknown when it has none.
 */
package dartside

import android.net.wifi.WifiManager
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiManager

@Implements(WifiManager::class)
class WifiApprovalShadow : ShadowWifiManager() {
	@Implementation
	protected fun addSuggestionUserApprovalStatusListener(executor: Executor, listener: WifiManager.SuggestionUserApprovalStatusListener) {
		val status = if (networkSuggestions.isEmpty()) WifiManager.STATUS_SUGGESTION_APPROVAL_UNKNOWN else WifiManager.STATUS_SUGGESTION_APPROVAL_PENDING
		executor.execute { listener.onUserApprovalStatusChange(status) }
	}

	@Implementation
	protected fun removeSuggestionUserApprovalStatusListener(listener: WifiManager.SuggestionUserApprovalStatusListener) = Unit
}
