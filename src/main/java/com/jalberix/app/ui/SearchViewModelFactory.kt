/*
 * Supplies a new SearchViewModel to ViewModelProvider on every create call, whatever class is
 * requested.
 */
package com.jalberix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SearchViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SearchViewModel() as T
    }
}
