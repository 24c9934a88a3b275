/*
 * Stand-in for the client's gateway, which can't be had here. It answers the gateway's binary
 * protocol (see Host.post) from a folder instead of the web: a url's path names a file under
 * FOLDER/www/ (the host is left aside). Markup events come from the JDK's SAX parser. A POST to a
 * path ending in /cgi-bin/extension.rb is the update service: it answers from the newest code and
 * resource files under FOLDER/update/.
 *
 * Start: java stubs/Gateway.java PORT [FOLDER], FOLDER being stubs by default.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.Adler32;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Gateway {
    interface Write {
        void to(DataOutputStream out) throws IOException;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 1 ? args[1] : "stubs");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            in.readByte();
            int options = in.readByte();
            String url = in.readUTF(), data = in.readUTF();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            String path;
            try {
                path = URI.create(url).getPath();
            } catch (IllegalArgumentException e) {
                path = "";
            }
            File file = new File(new File(root, "www"), path == null ? "" : path);
            out.writeByte(1);
            if (path != null && path.endsWith("/cgi-bin/extension.rb")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                update(new DataOutputStream(body), new File(root, "update"), data);
                head(out, 200, url, "OK", "content-type", "application/octet-stream", "content-length", "" + body.size());
                out.writeByte(0);
                body.writeTo(out);
            } else if (!file.isFile()) {
                head(out, 404, url, "Not Found");
                if (options == 1) {
                    out.writeByte(6);
                    out.writeUTF("Not Found: " + path);
                } else {
                    out.writeByte(0);
                }
            } else {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                head(out, 200, url, "OK", "content-type", type != null ? type : "application/octet-stream",
                        "content-length", "" + file.length());
                if (options == 1) {
                    events(out, file);
                } else {
                    out.writeByte(0);
                    out.write(Files.readAllBytes(file.toPath()));
                }
            }
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        server.start();
        System.out.println("Gateway stand-in on port " + args[0] + ", serving " + root);
    }

    static void head(DataOutputStream out, int status, String url, String message, String... headers) throws IOException {
        out.writeShort(status);
        out.writeUTF(url);
        out.writeUTF(message);
        out.writeShort(headers.length / 2);
        for (String text : headers) {
            out.writeUTF(text);
        }
    }

    /** For code and for resource: int length and the bytes, -1 when the posted checksum is the file's, 0 when there is no file. */
    static void update(DataOutputStream out, File folder, String data) throws IOException {
        for (String kind : new String[] { "code", "resource" }) {
            File[] files = folder.listFiles((dir, name) -> name.startsWith(kind));
            File newest = files == null ? null
                    : Arrays.stream(files).max(Comparator.comparingLong(File::lastModified)).orElse(null);
            if (newest == null) {
                out.writeInt(0);
                continue;
            }
            byte[] content = Files.readAllBytes(newest.toPath());
            Adler32 checksum = new Adler32();
            checksum.update(content);
            if (("&" + data + "&").contains("&" + kind + "=" + Long.toHexString(checksum.getValue()) + "&")) {
                out.writeInt(-1);
            } else {
                out.writeInt(content.length);
                out.write(content);
            }
        }
    }

    /** The file's markup as events: 1 start, 2 element, 3 text, 4 element end, 5 end, 6 error. */
    static void events(DataOutputStream out, File file) throws IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.newSAXParser().parse(file, new DefaultHandler() {
                void put(Write write) throws SAXException {
                    try {
                        write.to(out);
                    } catch (IOException e) {
                        throw new SAXException(e);
                    }
                }

                public void startDocument() throws SAXException {
                    put(o -> o.writeByte(1));
                }

                public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
                    put(o -> {
                        o.writeByte(2);
                        o.writeUTF(name);
                        o.writeShort(attributes.getLength());
                        for (int i = 0; i < attributes.getLength(); i++) {
                            o.writeUTF(attributes.getQName(i));
                            o.writeUTF(attributes.getValue(i));
                        }
                    });
                }

                public void characters(char[] text, int start, int length) throws SAXException {
                    String chunk = new String(text, start, length);
                    if (!chunk.isBlank()) {
                        put(o -> {
                            o.writeByte(3);
                            o.writeUTF(chunk);
                        });
                    }
                }

                public void endElement(String uri, String localName, String name) throws SAXException {
                    put(o -> o.writeByte(4));
                }

                public void endDocument() throws SAXException {
                    put(o -> o.writeByte(5));
                }
            });
        } catch (SAXException e) {
            out.writeByte(6);
            out.writeUTF(String.valueOf(e.getMessage()));
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException(e);
        }
    }
}
