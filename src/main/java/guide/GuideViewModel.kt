package guide

import androidx.lifecycle.ViewModel

class GuideViewModel : ViewModel()
