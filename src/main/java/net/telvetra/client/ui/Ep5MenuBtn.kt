package net.telvetra.client.ui

/** Menu button with its normal, hover and optional disabled sprite names. */
internal data class Ep5MenuBtn(
    val id: String,
    val normal: String,
    val hover: String,
    val disabled: String? = null,
)

/** Menu button placed at a grid cell. */
internal data class Ep5MenuBtnPlaced(val row: Int, val col: Int, val btn: Ep5MenuBtn)
