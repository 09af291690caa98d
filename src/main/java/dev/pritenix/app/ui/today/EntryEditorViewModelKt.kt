@file:JvmName("EntryEditorViewModelKt")

package dev.pritenix.app.ui.today

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Hand-rolled factory that hands out the provided view model. */
fun entryEditorVmFactory(provider: () -> EntryEditorViewModel): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        // Every request gets the provider's EntryEditorViewModel, so asking for another class
        // fails where used.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = provider() as T
    }
