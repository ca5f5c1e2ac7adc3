/*
 * Pairs an int with a byte array so that equality and hashing compare the int and the array
 * contents rather than the array reference.
 */
package com.google.android.gms.b;

import java.util.Arrays;

final class gi {

    int a;
    byte[] b;

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof gi)) {
            return false;
        }
        gi other = (gi) o;
        return a == other.a && Arrays.equals(b, other.b);
    }

    @Override
    public final int hashCode() {
        // With a equal to 0 and a null b the hash is 527 * 31 = 16337, because
        // Arrays.hashCode(null) returns 0.
        return (a + 527) * 31 + Arrays.hashCode(b);
    }
}
