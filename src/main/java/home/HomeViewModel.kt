package home

import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel()
