package app.melmera

import androidx.lifecycle.ViewModel

class MelmeraViewModel : ViewModel()
