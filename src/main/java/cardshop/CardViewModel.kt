package cardshop

import androidx.lifecycle.ViewModel

class CardViewModel : ViewModel()
