package io.weldaria.sdk.utils

import io.weldaria.sdk.utils.enums.HorizontalUI
import io.weldaria.sdk.utils.enums.VerticalUI

/** Where the install sheet sits on screens 600dp and wider. */
data class UIConfiguration(
    val horizontalUi: HorizontalUI = HorizontalUI.DEFAULT,
    val verticalUi: VerticalUI = VerticalUI.DEFAULT
)
