/*
 * REFUSES ON PURPOSE. This class stands where the secp256k1 field arithmetic used to check the
 * hidden key would be. That key is not to be decoded here: the constructor only stores its value,
 * so Secp256k1Params still loads, and every operation throws UnsupportedOperationException.
 */
package app.ecdsa;

import java.math.BigInteger;

public final class FieldElement {
    private final BigInteger value;

    public FieldElement(BigInteger value) {
        this.value = value;
    }

    /**
     * Always throws: no field arithmetic is done here.
     */
    public BigInteger toBigInteger() {
        throw new UnsupportedOperationException("FieldElement refuses on purpose: the hidden key is not decoded");
    }
}
