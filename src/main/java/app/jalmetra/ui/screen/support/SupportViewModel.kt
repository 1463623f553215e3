package app.jalmetra.ui.screen.support

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/** The support chat's state holder. */
@HiltViewModel
class SupportViewModel @Inject constructor() : ViewModel()
