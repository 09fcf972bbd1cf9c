/*
 * Holds one contact's display name, login, index and status fields.
 */
package unnamed;

public final class Peer {

    public String displayName;

    public String login;

    public int index;

    public int status;
}
