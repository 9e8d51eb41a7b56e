/*
 * Resolves an item ID to the overlay effect IDs drawn for it, using one fixed lookup table that is
 * built when the object is first accessed and never changed afterwards. The table is a read-only
 * map from item ID to a single effect ID. Many item IDs share the same effect value, and item IDs
 * missing from the table have no effect at all. effectIds is the only public entry point: it reads
 * the map and wraps the result in a list, so callers always get a list with zero or one element,
 * never null. Nothing is written after initialisation, so calls need no particular order.
 */
package net.telvetra.client.sprite

/**
 * Maps item IDs to overlay effect IDs.
 */
object ItemEffectRepository {

    /** Item ID → effect ID. */
    private val byItemId: Map<Int, Int> = mapOf(
        501 to 204, 502 to 205, 503 to 206, 504 to 207, 505 to 208, 506 to 209,
        507 to 204, 508 to 206, 509 to 207, 510 to 208, 511 to 209,
        512 to 204, 513 to 204,
        514 to 208,
        515 to 204, 516 to 204,

        517 to 210, 518 to 210, 519 to 210, 520 to 210, 521 to 210,
        522 to 210, 523 to 210, 525 to 210, 526 to 210,
        528 to 210, 529 to 210, 530 to 210, 531 to 210, 532 to 210,
        533 to 211, 534 to 210, 535 to 210, 536 to 210, 537 to 210,
        538 to 210, 539 to 210, 540 to 210, 541 to 210, 542 to 210,
        543 to 210, 544 to 210,
        548 to 210, 550 to 210, 551 to 210, 552 to 210, 553 to 210,
        554 to 210, 555 to 210, 556 to 210,

        545 to 204, 546 to 206, 547 to 207,
        549 to 204,
        557 to 204,
        558 to 363, 559 to 363, 560 to 363, 561 to 363,
        562 to 204, 563 to 204, 564 to 204, 565 to 204, 566 to 204,
        567 to 204, 568 to 204, 569 to 204, 570 to 204,
        571 to 204, 572 to 204,
        573 to 363,
        574 to 204, 575 to 204, 576 to 204, 577 to 204, 578 to 204,
        579 to 204, 580 to 204, 581 to 204,
        582 to 205, 583 to 204, 584 to 204, 585 to 204, 586 to 204,
        587 to 204, 588 to 204, 589 to 204, 590 to 204, 591 to 204,
        592 to 204, 593 to 204, 594 to 204, 595 to 204, 596 to 204,
        597 to 204, 598 to 204,
        599 to 205,
        607 to 204, 608 to 204,
        663 to 204,
        669 to 204,
        680 to 204,
        685 to 204,

        11500 to 206, 11501 to 207, 11502 to 208,
        11503 to 207, 11504 to 208,
        11505 to 204, 11506 to 205,
        11507 to 204, 11508 to 204, 11509 to 204, 11510 to 204,
        11511 to 204, 11512 to 204, 11513 to 204, 11514 to 204,
        11515 to 204, 11516 to 204, 11517 to 204, 11518 to 208,
        11519 to 204, 11520 to 204, 11521 to 204, 11522 to 204,
        11523 to 206, 11524 to 207, 11525 to 204,
        11526 to 204, 11527 to 204, 11528 to 204, 11529 to 204,
        11530 to 204, 11531 to 204, 11532 to 204, 11533 to 204,
        11534 to 204, 11535 to 363,
        11536 to 204, 11537 to 204,
        11538 to 204, 11539 to 204, 11540 to 204, 11541 to 204,
        11542 to 204, 11543 to 204, 11544 to 204, 11545 to 204,
        11546 to 204, 11547 to 204, 11548 to 207, 11549 to 208,
        11550 to 204, 11551 to 204, 11552 to 204, 11553 to 204,
        11554 to 204, 11555 to 204,
        11557 to 207,
        11558 to 207,
        11565 to 207, 11566 to 206,
        11567 to 204, 11568 to 204, 11569 to 205,
        11570 to 204, 11571 to 209, 11572 to 208,
        11573 to 207, 11574 to 206,
        11577 to 204, 11578 to 204,
        11580 to 204, 11581 to 204, 11582 to 204,
        11583 to 363, 11584 to 363, 11585 to 363, 11586 to 363, 11587 to 363,
        11588 to 204, 11589 to 204, 11590 to 204,
        11592 to 204, 11593 to 208, 11594 to 206, 11595 to 209,
        11596 to 204, 11597 to 204, 11598 to 204, 11599 to 204,
        11600 to 204, 11602 to 204,
        11605 to 204,
        11701 to 204, 11702 to 204, 11703 to 204, 11704 to 204,
        11705 to 204, 11706 to 204, 11707 to 204, 11708 to 204,
        11709 to 204, 11710 to 204, 11711 to 204, 11712 to 204,
        11713 to 204,

        12021 to 204, 12022 to 204,
        12041 to 593, 12042 to 593, 12043 to 593, 12044 to 593, 12045 to 593,
        12046 to 204, 12047 to 204, 12048 to 204,
        12049 to 594, 12050 to 594,
        12051 to 204, 12052 to 204, 12053 to 204,
        12054 to 595, 12055 to 595,
        12056 to 204, 12057 to 204, 12058 to 204,
        12059 to 596, 12060 to 596,
        12061 to 204,
        12062 to 363,
        12063 to 204,
        12064 to 597, 12065 to 597,
        12066 to 204, 12067 to 204, 12068 to 204,
        12069 to 598, 12070 to 598,
        12071 to 593, 12072 to 593, 12073 to 593, 12074 to 593, 12075 to 593,
        12076 to 594, 12077 to 594, 12078 to 594, 12079 to 594, 12080 to 594,
        12081 to 595, 12082 to 595, 12083 to 595, 12084 to 595, 12085 to 595,
        12086 to 596, 12087 to 596, 12088 to 596, 12089 to 596, 12090 to 596,
        12091 to 597, 12092 to 597, 12093 to 597, 12094 to 597, 12095 to 597,
        12096 to 598, 12097 to 598, 12098 to 598, 12099 to 598, 12100 to 598,
        12101 to 204, 12102 to 204, 12131 to 204, 12133 to 204,
        12188 to 204, 12192 to 204, 12195 to 204, 12196 to 204,
        12197 to 204, 12202 to 204, 12203 to 204, 12204 to 204,
        12205 to 204, 12206 to 204, 12207 to 204,

        12226 to 204, 12227 to 204, 12228 to 204, 12229 to 204, 12230 to 204,
        12231 to 204, 12233 to 204, 12234 to 204, 12245 to 204, 12257 to 204,
        12271 to 204, 12274 to 204, 12275 to 204, 12292 to 204, 12293 to 204, 12322 to 363,
        12331 to 204, 12332 to 204, 12335 to 204, 12336 to 204, 12337 to 204,

        12428 to 207,
        12436 to 204,

        12601 to 204,
        12624 to 204,
        12704 to 204, 12709 to 204, 12711 to 204,
        12717 to 204, 12718 to 204, 12719 to 204,
        12720 to 204, 12721 to 204, 12722 to 204, 12723 to 204, 12724 to 204,
        12734 to 204, 12735 to 204, 12736 to 204, 12737 to 204, 12738 to 204,

        14522 to 204, 14523 to 204, 14524 to 204,
        14551 to 204, 14552 to 204, 14553 to 204,
        14554 to 594, 14555 to 594, 14556 to 594,
        14557 to 595, 14558 to 595, 14559 to 595,
        14560 to 596, 14561 to 596, 14562 to 596,
        14563 to 597, 14564 to 597, 14565 to 597,
        14566 to 598, 14567 to 598, 14568 to 598,
        14575 to 204, 14576 to 204, 14577 to 204, 14578 to 204,
        14579 to 204, 14580 to 204,
        14672 to 204, 14673 to 204,

        22555 to 363, 22556 to 363, 22557 to 363,
        22567 to 204, 22568 to 204,
        22624 to 204, 22657 to 204, 22659 to 204, 22658 to 204, 22686 to 204,
        22770 to 204, 22771 to 204, 22772 to 204, 22773 to 204,
        22774 to 204, 22775 to 204, 22776 to 204,
        22985 to 204,

        645 to 218,
        656 to 219,
        657 to 220,

        12016 to 519,
        12017 to 210,

        12028 to 576, 12030 to 577, 12031 to 579, 12033 to 580,

        12118 to 491, 12119 to 491, 12120 to 491, 12121 to 491,

        12184 to 210,
        12185 to 210,

        12241 to 218, 12242 to 219, 12243 to 220,
        12298 to 210,

        12299 to 491,

        12404 to 210,

        12422 to 210, 12423 to 210,

        12424 to 210, 12425 to 210,

        12426 to 210, 12427 to 210,

        12459 to 210, 12460 to 210, 12461 to 210, 12462 to 210,
        12463 to 210, 12464 to 210, 12465 to 210,

        12515 to 210, 12516 to 210, 12517 to 210, 12518 to 210,
        12519 to 210, 12520 to 210, 12521 to 210,

        12529 to 210, 12531 to 210,

        12648 to 210,

        12676 to 210,
        12679 to 210, 12680 to 210,
        12683 to 210, 12684 to 210,

        12774 to 210,

        12831 to 210,

        14534 to 210, 14535 to 210,

        14537 to 210,
        14541 to 210, 14542 to 210, 14543 to 210, 14544 to 210,
        14600 to 210,
        14614 to 210,
        16254 to 210,
        16481 to 210,

        17263 to 218, 17264 to 219, 17265 to 220,

        22542 to 218, 22543 to 220, 22544 to 219,
        22545 to 519,
        22546 to 210,

        12018 to 508,

        12326 to 709,

        12788 to 612,

        14546 to 682, 14547 to 683, 14548 to 684, 14549 to 685, 14550 to 686,

        662 to 507,
        12262 to 507,
    )

    /**
     * Returns the effect ID for the given item ID as a single-element list, or an empty list.
     */
    fun effectIds(itemId: Int): List<Int> {
        // The lookup compares keys by Int equality, so any Int not listed as a key yields null
        // rather than an error, including zero, negative values and gaps between listed ranges.
        // For example, 501 is a key and returns 204, while 524 sits between the listed 523 and
        // 525, is absent, and returns null here. When mapOf receives the same key twice it keeps
        // only the last value. So adding an item ID that already appears elsewhere in the table
        // would silently replace the earlier effect rather than add a second one.
        val one = byItemId[itemId]
        // Wraps a hit in a one-element list and turns a miss into an empty list, so callers can
        // iterate the result without null checks and treat "no effect" as an empty loop. In the
        // two cases, itemId 501 gives one = 204 and the call returns [204], while itemId 524 gives
        // one = null and the call returns []. The list never holds more than one element, because
        // the map stores exactly one effect per item ID. Returning several overlays for one item
        // would need the table's value type to change, not just this line.
        return if (one != null) listOf(one) else emptyList()
    }
}
