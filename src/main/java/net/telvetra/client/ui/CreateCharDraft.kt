package net.telvetra.client.ui

/** Returned by [CreateCharPanelView.snapshot]. */
data class CreateCharDraft(
    val slot: Int,
    val name: String,
    val sex: Int,
    val hairStyle: Int,
    val hairColor: Int,
    val direction: Int,
    val loading: Boolean,
    val jobId: Int = 0,
    val str: Int = 5,
    val agi: Int = 5,
    val vit: Int = 5,
    val intStat: Int = 5,
    val dex: Int = 5,
    val luk: Int = 5,
)
