/*
 * Checks that a MyBusError caught as a PlainError keeps its variant and that its toString gives
 * only the message.
 */
package com.brirolor.errors;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyBusErrorTest {

    @Test
    public void caughtAsPlainErrorKeepsVariantAndPrintsMessageAlone() {
        try {
            throw new MyBusError("balance too low", 42);
        } catch (PlainError e) {
            // The cast works because the caught object is the MyBusError thrown just above.
            assertEquals(42, ((MyBusError) e).getVariant());
            assertEquals("balance too low", e.toString());
        }
    }
}
