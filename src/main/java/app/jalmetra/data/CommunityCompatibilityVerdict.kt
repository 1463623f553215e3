package app.jalmetra.data

/**
 * What the community's reports say about a game on this kind of device. [sortPriority] orders
 * the library's compatibility sort: the more likely to work, the earlier.
 */
enum class CommunityCompatibilityVerdict(val sortPriority: Int) {
    WORKS(0),
    SHOULD_WORK(1),
    MAY_WORK(2),
    MIXED(3),
    UNKNOWN(4),
    WONT_WORK(5),
}
