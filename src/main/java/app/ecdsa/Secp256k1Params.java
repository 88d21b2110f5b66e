/*
 * Holds the secp256k1 constants as static fields behind a singleton; EcdsaVerifier reads the order
 * and generator through it. instance is created before the fields below are initialized, which
 * works only because the constructor reads none of them and the getters read them at call time.
 */
package app.ecdsa;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Parameters of the secp256k1 elliptic curve: field prime, coefficient b,
 * generator point and group order.
 */
public final class Secp256k1Params {
    public static final Secp256k1Params instance = new Secp256k1Params();

    static {
        new SecureRandom();
    }

    private static final BigInteger prime = new BigInteger(
            "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F",
            16
    );

    /**
     * b in y^2 = x^3 + b, which is 7 for this curve.
     */
    private static final FieldElement curveB = new FieldElement(BigInteger.valueOf(7L));

    private static final FieldElement basePointX = new FieldElement(new BigInteger(
            "79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798",
            16
    ));

    private static final FieldElement basePointY = new FieldElement(new BigInteger(
            "483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8",
            16
    ));

    /**
     * Must stay below basePointX and basePointY: static fields initialize top to bottom, and a
     * generator declared earlier would be built from null coordinates.
     */
    private static final PublicKeyParams generator = new PublicKeyParams(basePointX, basePointY);

    private static final BigInteger order = new BigInteger(
            "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141",
            16
    );

    private Secp256k1Params() {
    }

    public BigInteger getPrime() {
        return prime;
    }

    public FieldElement getCurveB() {
        return curveB;
    }

    public PublicKeyParams getGenerator() {
        return generator;
    }

    public BigInteger getOrder() {
        return order;
    }
}
