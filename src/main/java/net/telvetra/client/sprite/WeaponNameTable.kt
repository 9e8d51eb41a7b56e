package net.telvetra.client.sprite

/**
 * 무기 view id → 스프라이트 파일명 접미사.
 *
 * 테이블에 있는 view id 는 표의 접미사를 쓰고, 없으면 양수 view id 에 한해 "_" + 숫자를 붙인다.
 * 예) view 54 → "_1460", view 47 → "_프리스트의검".
 */
object WeaponNameTable {

    /**
     * Keys 0–30 follow the WeaponType constants. 24 has no entry, so suffix(24) falls back to
     * "_24". Some types share a suffix (8 and 9, 10 and 23, 20 and 21), so a suffix cannot be
     * mapped back to one type. From 31 on, the suffix number is not the key: 31 gives "_1207", not
     * "_31".
     */
    val TABLE: Map<Int, String> = mapOf(
        0 to "",            // 맨손
        1 to "_단검",        2 to "_검",          3 to "_양손검",      4 to "_창",
        5 to "_양손창",      6 to "_도끼",         7 to "_양손도끼",     8 to "_클럽",
        9 to "_클럽",        10 to "_롯드",        11 to "_활",         12 to "_너클",
        13 to "_악기",       14 to "_채찍",        15 to "_책",          16 to "_카타르_카타르",
        17 to "_권총",       18 to "_라이플",      19 to "_기관총",      20 to "_샷건",
        21 to "_샷건",       22 to "_수리검",      23 to "_롯드",

        // 복합 무기(25~30)
        25 to "_단검_단검",   26 to "_검_검",       27 to "_도끼_도끼",
        28 to "_단검_검",    29 to "_단검_도끼",    30 to "_검_도끼",

        // 31~98: 접미사 = "_<번호>"
        31 to "_1207", 32 to "_1216", 33 to "_1219", 34 to "_1238",
        35 to "_1239", 36 to "_1240",
        37 to "_1144", 38 to "_13049", 39 to "_1119", 40 to "_1122",
        41 to "_1123", 42 to "_1126", 43 to "_1142", 44 to "_1143",
        45 to "_13412", 46 to "_13413", 47 to "_프리스트의검",
        48 to "_1116", 49 to "_1154", 50 to "_1160", 51 to "_1185",
        52 to "_1410", 53 to "_1457", 54 to "_1460", 55 to "_1463",
        56 to "_1466", 57 to "_1468", 58 to "_1354", 59 to "_1357",
        60 to "_1363", 61 to "_1366", 62 to "_1504", 63 to "_1516",
        64 to "_1519", 65 to "_1522", 66 to "_1524", 67 to "_1529", 68 to "_1531",
        69 to "_1610", 70 to "_1613", 71 to "_1614", 72 to "_1615", 73 to "_1710",
        74 to "_1713", 75 to "_1714", 76 to "_1718", 77 to "_1720", 78 to "_1801",
        79 to "_1803", 80 to "_1805", 81 to "_1807", 82 to "_1809", 83 to "_1811",
        84 to "_1813", 85 to "_1814",
        86 to "_1956", 87 to "_1958", 88 to "_1960",
        89 to "_1550", 90 to "_1553", 91 to "_1554", 92 to "_1555", 93 to "_1556",
        94 to "_1557", 95 to "_1558",
        96 to "_1472", 97 to "_1473",
        98 to "_16039",
        99 to "_강아지풀_갈색", 100 to "_강아지풀_녹색", 101 to "_캔디케인롯드", 102 to "_강아지풀_메탈",
    )

    /** view id → 파일명 접미사. 테이블에 없으면 양수 view id 는 숫자를 그대로 붙이고, 그 외는 빈 접미사. */
    fun suffix(viewId: Int): String =
        TABLE[viewId] ?: if (viewId > 0) "_$viewId" else ""
}
