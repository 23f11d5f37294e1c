package collection

typealias CompactSet<E> = android.util.ArraySet<E>
