// Stand-in for rememberLauncherForActivityResult and its launcher from androidx.activity:activity-compose
// (served as an AAR only). It was written from this project's caller, FilePicker_android.kt. launch
// starts the contract's intent for a result from LocalActivity, which must be a FragmentActivity (the
// stand-in hands its results back here); the result goes to the latest onResult.
package androidx.activity.compose

import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicInteger

private val nextRequestCode = AtomicInteger(0x7A00)

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: FragmentActivity,
    private val requestCode: Int,
    private val contract: ActivityResultContract<I, O>,
) {
    @Suppress("DEPRECATION")
    fun launch(input: I) {
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalActivity.current as? FragmentActivity
        ?: error("rememberLauncherForActivityResult needs a FragmentActivity")
    val currentOnResult = rememberUpdatedState(onResult)
    val requestCode = remember { nextRequestCode.getAndIncrement() and 0xFFFF }
    DisposableEffect(activity, requestCode, contract) {
        activity.resultCallbacks[requestCode] = { resultCode, data ->
            currentOnResult.value(contract.parseResult(resultCode, data))
        }
        onDispose { activity.resultCallbacks.remove(requestCode) }
    }
    return remember(activity, requestCode, contract) { ManagedActivityResultLauncher(activity, requestCode, contract) }
}
