// Stand-in for com.starmicronics.stario.StarIOPortException of Star Micronics' StarIO Android SDK (a vendor jar no
// registry serves). Thrown when a port cannot be found, opened or written.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
    public StarIOPortException(String message) {
        super(message);
    }
}
