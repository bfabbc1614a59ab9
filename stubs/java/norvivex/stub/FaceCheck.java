// Stand-in for the face-recognition SOAP service (stubs/): not part of the console. The stand-in
// dispatcher server starts it on a free loopback port and gives that address as the server config fr_ip.
package norvivex.stub;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import com.sun.net.httpserver.HttpServer;

import norvivex.notifications.org.tempuri.IService1;

/**
 * {@code MobileCheckImage(base64)} at {@code /Service1.svc} (WSDL at {@code ?wsdl}): reads the image
 * and answers, ';'-separated, two text rows (its size and the region marked) and the image with a
 * frame drawn around its middle, base64; an image it cannot read gets the error text of the real
 * service.
 */
@WebService(endpointInterface = "norvivex.notifications.org.tempuri.IService1", serviceName = "Service1",
        portName = "BasicHttpBinding_IService1", targetNamespace = "http://tempuri.org/",
        wsdlLocation = "wsdl/Service1.wsdl")
public class FaceCheck implements IService1 {
    private HttpServer http;
    private Endpoint endpoint;

    /** Starts the service and sets the server config fr_ip to its address. */
    static FaceCheck start(StubServer server) throws IOException {
        FaceCheck service = new FaceCheck();
        service.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        service.endpoint = Endpoint.create(service);
        service.endpoint.publish(service.http.createContext("/Service1.svc"));
        service.http.start();
        server.data.settings.put("fr_ip", "127.0.0.1:" + service.http.getAddress().getPort());
        return service;
    }

    void stop() {
        endpoint.stop();
        http.stop(0);
    }

    @Override
    public String mobileCheckImage(String image) {
        BufferedImage picture;
        try {
            picture = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image)));
        } catch (IOException | IllegalArgumentException e) {
            picture = null;
        }
        if (picture == null) {
            return "A generic error occurred in GDI+.";
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = result.createGraphics();
        graphics.drawImage(picture, 0, 0, null);
        graphics.setColor(Color.GREEN);
        graphics.setStroke(new BasicStroke(Math.max(2, width / 100f)));
        graphics.drawRect(width / 4, height / 4, width / 2, height / 2);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(result, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return String.format("Image %dx%d;Region %d,%d %dx%d;%s", width, height, width / 4, height / 4,
                width / 2, height / 2, Base64.getEncoder().encodeToString(out.toByteArray()));
    }
}
