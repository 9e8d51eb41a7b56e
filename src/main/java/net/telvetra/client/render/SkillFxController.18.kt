package net.telvetra.client.render

import android.graphics.Bitmap

class SkillFxController(
) {
    /**
     * Draw data for one lock-on: float position, size, brightness, Y rotation and bitmap. Unlike
     * LockOn, it has no start time, duration or cell fields.
     */
    data class LockOnDecal(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val size: Float,
        val brightness: Float,
        val rotationY: Float,
        val bitmap: Bitmap,
    )

    /** 프라임 차지 버스트 — 시작 ms / 지속 ms / 틴트 RGB / 선택적 위치(hasPos). */
    private data class PrimeChargeBurst(
        val id: Long,
        val aid: Long,
        val startMs: Long,
        val durationMs: Long,
        val tintR: Float,
        val tintG: Float,
        val tintB: Float,
        val x: Float,
        val y: Float,
        val z: Float,
        val hasPos: Boolean,
    )

    /** 락온 — 캐스터·타겟 id 기준, 또는 셀 좌표 기준 타일 락온. */
    private data class LockOn(
        val id: Long,
        val targetId: Long,
        val casterId: Long,
        val startMs: Long,
        val durationMs: Long,
        val cellX: Int = Int.MIN_VALUE, // MIN_VALUE = 타일 락온 아님
        val cellY: Int = Int.MIN_VALUE,
        val sizeCells: Float = 0f, // 타일 락온 크기(칸)
        val magicTarget: Boolean = false, // true=마법 타겟
    )

    /** 캐스터에게 걸릴 대기 중 이펙트 id 목록. */
    private data class PendingOnCaster(
        val ids: List<Int>,
        val quake: Boolean = false,
    )

    /**
     * One effect id paired with one cell. The coordinates have no defaults, so unlike LockOn there
     * is no Int.MIN_VALUE "not a tile" case.
     */
    private data class PendingGround(
        val effectId: Int,
        val cellX: Int,
        val cellY: Int,
    )
}
