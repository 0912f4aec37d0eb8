package promo

import androidx.lifecycle.ViewModel

class PromoViewModel : ViewModel()
