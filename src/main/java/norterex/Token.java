/*
 * Wraps a piece of text and returns it from toString. Without equals or hashCode overrides, two
 * tokens with the same text are distinct under Object equality.
 */
package norterex;

public class Token {
    // Fields =================================================================

    private final String text;

    // Setup ==================================================================

    public Token(String text) {
        this.text = text;
    }

    // Object =================================================================

    @Override
    public String toString() {
        return text;
    }
}
