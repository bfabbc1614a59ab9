package norvivex.notifications.org.tempuri;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * The face-recognition SOAP service as the chat calls it: the client that wsimport generates from
 * wsdl/Service1.wsdl ({@link Service1Client}), reached at the address that the server config
 * {@code fr_ip} gives (host and port).
 */
public class Service1 {

    private static volatile URL wsdlLocation;

    /** Sets the service's host and port; its WSDL is read from there. */
    public static void SET_WSDL_LOCATION(String address) {
        try {
            wsdlLocation = URI.create("http://" + address + "/Service1.svc?wsdl").toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(address, e);
        }
    }

    public IService1 getBasicHttpBindingIService1() {
        return new Service1Client(wsdlLocation).getBasicHttpBindingIService1();
    }
}
