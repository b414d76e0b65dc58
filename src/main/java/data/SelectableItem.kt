package data

/**
 * An item that lists can select, by its id.
 */
interface SelectableItem {
    var id: Long
}
