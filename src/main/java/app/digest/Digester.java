/*
 * REFUSES ON PURPOSE. This class stands where the message digest used by CryptUtil.decode would be.
 * That digest only serves to decode the key material hidden in the app's resources, which is not to
 * be decoded here, so every operation throws UnsupportedOperationException. FreeAdManager catches
 * the failure and keeps ads and the purchase offer hidden.
 */
package app.digest;

public final class Digester {
    private Digester() {
    }

    /**
     * Always throws: no digest is computed here.
     */
    public static byte[] digest(byte[] message) {
        throw new UnsupportedOperationException("Digester refuses on purpose: the hidden key is not decoded");
    }
}
