package unnamed;

/**
 * Gson model of a V2Ray server conf: the server's address and port, e.g.
 * {"address":"1.2.3.4","port":443,...}. Other fields of the conf are ignored.
 */
public class V2rayConfig {
    public String address;
    public int port;
}
