package com.jalberix.app

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalberix.app.ui.AnySearchApp
import com.jalberix.app.ui.SearchViewModel
import com.jalberix.app.ui.SearchViewModelFactory

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val viewModel: SearchViewModel = viewModel(factory = SearchViewModelFactory())
                // Every event, error or notice, reaches the user as a toast.
                LaunchedEffect(viewModel) {
                    viewModel.events.collect { event ->
                        val message = when (event) {
                            is SearchViewModel.UiEvent.ShowError -> event.message
                            is SearchViewModel.UiEvent.ShowToast -> event.message
                        }
                        Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                    }
                }
                AnySearchApp(viewModel)
            }
        }
    }
}
