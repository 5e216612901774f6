package bigint;

/* Fixed set of temporaries; items below inUse are borrowed */
final class BigIntPool {
    BigInt[] items;
    int capacity;
    int inUse;
}
