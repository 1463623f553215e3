/*
 * The two sort choices for community theme listings, POPULAR and NEW.
 */
package app.jalmetra.theme

enum class CommunitySort {
    POPULAR,
    NEW,
}
