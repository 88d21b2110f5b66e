package app.ecdsa;

import java.math.BigInteger;

/**
 * Immutable ECDSA signature {@code (r, s)} over secp256k1.
 */
public final class EcdsaSignature {
    private final BigInteger r;
    private final BigInteger s;

    /**
     * Creates a signature from explicit {@code r} and {@code s} BigIntegers.
     *
     * @param r the {@code r} component.
     * @param s the {@code s} component.
     */
    public EcdsaSignature(BigInteger r, BigInteger s) {
        this.r = r;
        this.s = s;
    }

    public BigInteger getR() {
        return r;
    }

    public BigInteger getS() {
        return s;
    }

    /**
     * Performs range checks on r and s.
     *
     * @return true if {@code 0 < r < n} and {@code 0 < s < n}.
     */
    public boolean isValid() {
        // Zero is excluded because s must be invertible mod n, and modInverse of zero throws.
        BigInteger order = Secp256k1Params.instance.getOrder();
        return r.compareTo(BigInteger.ZERO) > 0 && r.compareTo(order) < 0
                && s.compareTo(BigInteger.ZERO) > 0 && s.compareTo(order) < 0;
    }

    @Override
    public String toString() {
        // Prints both components in decimal.
        return "[" + r + ", " + s + "]";
    }
}
