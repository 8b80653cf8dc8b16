package unnamed;

/**
 * A screen waiting to be shown. The MIDlet holds one but never makes one, so it stays null.
 */
public final class PendingScreen {
}
