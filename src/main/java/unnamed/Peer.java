package unnamed;

/**
 * Plain holder with public fields and no behaviour.
 */
public final class Peer {

    public String address;

    public String name;

    public int port;

    public int flags;
}
