/*
 * REFUSES ON PURPOSE. This class stands where the secp256k1 curve point (the public key checked by
 * CryptUtil.decode) would be. The hidden key is not to be decoded here: reading a key from bytes and
 * every point operation throw UnsupportedOperationException. Only the coordinate constructor stores
 * its arguments, so Secp256k1Params and INFINITY still load.
 */
package app.ecdsa;

public final class PublicKeyParams {
    /**
     * The point at infinity, stored without coordinates.
     */
    public static final PublicKeyParams INFINITY = new PublicKeyParams(null, null);

    private final FieldElement x;
    private final FieldElement y;

    public PublicKeyParams(FieldElement x, FieldElement y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Always throws: no key is read from bytes here.
     */
    public PublicKeyParams(byte[] encoded) {
        throw refused();
    }

    public PublicKeyParams identity() {
        throw refused();
    }

    public PublicKeyParams add(PublicKeyParams other) {
        throw refused();
    }

    public PublicKeyParams doublePoint() {
        throw refused();
    }

    public boolean isOnCurve() {
        throw refused();
    }

    public FieldElement getX() {
        throw refused();
    }

    private static UnsupportedOperationException refused() {
        return new UnsupportedOperationException("PublicKeyParams refuses on purpose: the hidden key is not decoded");
    }
}
