package bigint;

/* Montgomery context for one odd modulus of nlen words */
final class ModContext {
    BigInt modulus;
    BigInt rSquared;
    BigInt scratch;
    BigInt product;
    int nPrime;
    int nlen;
}
