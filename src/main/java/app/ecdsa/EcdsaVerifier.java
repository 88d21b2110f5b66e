package app.ecdsa;

import java.math.BigInteger;

/**
 * Verifies secp256k1 ECDSA signatures.
 *
 * <ol>
 *     <li>z = leftmost 256 bits of the message hash, interpreted as a BigInteger.</li>
 *     <li>u1 = z * s^-1 mod n</li>
 *     <li>u2 = r * s^-1 mod n</li>
 *     <li>(x1, y1) = u1 * G + u2 * Q</li>
 *     <li>valid iff r == x1 mod n</li>
 * </ol>
 *
 * <p>{@code G} is the generator point of secp256k1 and {@code Q} the public key.</p>
 */
public final class EcdsaVerifier {

    /**
     * Shared instance.
     */
    public static final EcdsaVerifier instance = new EcdsaVerifier();

    private EcdsaVerifier() {
    }

    /**
     * Derives {@code z} from the message hash: the leftmost 256 bits of
     * {@code hash} are interpreted as a non-negative integer.
     */
    private BigInteger hashToInteger(byte[] hash) {
        // For example, a 64-byte hash is 512 bits and is shifted right by 256. Hashes of 256 bits
        // or fewer are used whole.
        int hashBitLength = hash.length * 8;
        BigInteger z = new BigInteger(1, hash);

        if (256 < hashBitLength) {
            return z.shiftRight(hashBitLength - 256);
        }

        return z;
    }

    /**
     * Shamir's trick for: result = u1 * G + u2 * point.
     *
     * <p>Iterates over the bits of max(u1, u2), doubling the running sum and
     * then adding {@code G}, {@code point} or {@code G+point} depending on the
     * corresponding bits.</p>
     */
    private PublicKeyParams doubleScalarMul(BigInteger u1, PublicKeyParams point, BigInteger u2) {
        // Precomputing G+point means each bit costs one doubling and at most one addition.
        int maxBitLen = Math.max(u1.bitLength(), u2.bitLength());
        Secp256k1Params curve = Secp256k1Params.instance;
        PublicKeyParams gPlusPoint = curve.getGenerator().add(point);

        // If both scalars are zero, the loop never runs and the identity is returned.
        PublicKeyParams result = PublicKeyParams.INFINITY.identity();
        for (int i = maxBitLen - 1; i >= 0; i--) {
            result = result.doublePoint();

            boolean bit1 = u1.testBit(i);
            boolean bit2 = u2.testBit(i);
            if (bit1) {
                if (bit2) {
                    result = result.add(gPlusPoint);
                } else {
                    result = result.add(curve.getGenerator());
                }
            } else if (bit2) {
                result = result.add(point);
            }
        }

        return result;
    }

    /**
     * Verifies that {@code signature} was produced by the private key matching
     * {@code publicKey} over {@code hash}.
     *
     * @param hash      digest of the signed data.
     * @param signature (r, s) pair.
     * @param publicKey the public key Q.
     * @return true if the signature is mathematically valid.
     */
    public boolean verify(byte[] hash, EcdsaSignature signature, PublicKeyParams publicKey) {
        // The off-curve check comes first, so no arithmetic is done on an invalid key.
        if (!publicKey.isOnCurve()) {
            return false;
        }

        // This must run before modInverse. An s of zero would throw ArithmeticException instead of
        // returning false.
        if (!signature.isValid()) {
            return false;
        }

        BigInteger z = hashToInteger(hash);

        BigInteger s1 = signature.getS();
        Secp256k1Params curve = Secp256k1Params.instance;
        BigInteger n = curve.getOrder();
        BigInteger w = s1.modInverse(n);
        // z may be at least n, so the product is reduced mod n.
        BigInteger u1 = z.multiply(w).mod(n);
        BigInteger u2 = signature.getR().multiply(w).mod(n);

        PublicKeyParams point = doubleScalarMul(u1, publicKey, u2);

        // The x coordinate lies below p, which is larger than n, so it must be reduced before
        // comparing with r.
        BigInteger v = point.getX().toBigInteger().mod(n);

        return signature.getR().equals(v);
    }
}
