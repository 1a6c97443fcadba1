/*
 * Registers, during construction, a content observer on the given URI including its descendants,
 * and a local broadcast receiver when the filter has at least one action. A content change only
 * sets contentChanged and broadcasts go to onBroadcastReceived, so subclasses decide what to
 * reload. Values reach observers through deliverResult, which also keeps the last one in data.
 * onCleared unregisters both listeners.
 */
package androidx.lifecycle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate

/**
 * App-owned ViewModel that watches a content URI and a local broadcast filter and publishes its
 * data through [result].
 */
abstract class ObservedViewModel<T>(private val observedUri: Uri?) : ViewModel() {
    /**
     * Taken at construction, so the Application object must already exist when a model is created.
     */
    private val context: Context = ApplicationDelegate.getContext()
    private val result = MutableLiveData<T>()

    /** Observers receive every delivered value. */
    val liveData: LiveData<T> get() = result

    var data: T? = null
        private set

    /** When true, every load request reloads, whether or not the content changed. */
    open var enableReloadWhenContentChanged = false

    var contentChanged = false

    /**
     * Read from the init block, which runs before any subclass initialisers, so an override must
     * not depend on the subclass's own fields.
     */
    protected open val broadcastIntentFilter: IntentFilter
        get() = IntentFilter()

    /**
     * The handler on the main looper makes onChange run on the main thread.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = onContentChanged()
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = onBroadcastReceived(context, intent)
    }

    init {
        observedUri?.let { context.contentResolver.registerContentObserver(it, true, observer) }
        broadcastIntentFilter.takeIf { it.countActions() > 0 }?.let {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, it)
        }
    }

    protected open fun onBroadcastReceived(context: Context?, intent: Intent?) {}

    open fun onContentChanged() {
        contentChanged = true
    }

    open fun deliverResult(data: T) {
        this.data = data
        // Setting LiveData.value has to happen on the main thread.
        result.value = data
    }

    override fun onCleared() {
        if (observedUri != null) context.contentResolver.unregisterContentObserver(observer)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }
}
