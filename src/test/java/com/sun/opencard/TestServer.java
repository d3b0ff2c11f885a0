package com.sun.opencard;

import com.sun.opencard.utils.OCFUtils;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/**
 * The one server setup that all tests share: a property file in a temporary
 * folder, with two readers whose card files lie beside it.
 */
public class TestServer {
    public static File dir;
    public static File propertyFile;

    public static synchronized void load() throws Exception {
        if (dir != null)
            return;
        dir = Files.createTempDirectory("ocf").toFile();
        propertyFile = new File(dir, "opencard.properties");
        try (FileWriter w = new FileWriter(propertyFile)) {
            w.write("ocf.server.port=0\n"
                + "OpenCard.services=com.sun.opencard.service.ibutton.IButtonServiceFactory"
                + " com.sun.opencard.service.cyberflex.CyberFlexServiceFactory"
                + " com.sun.opencard.service.payflex.PayFlexServiceFactory\n"
                + "OpenCard.terminals=Reader1|:0|*|" + cardFile("Reader1")
                + " Reader2|:1|0,100|" + cardFile("Reader2") + "\n"
                + "ocf.server.IButton.ATR=3B8A00A000000062030401\n"
                + "ocf.server.CyberFlex.ATR=3B16960041000101\n"
                + "ocf.server.PayFlex.ATR=3B6900005A00000000000001\n"
                + "ocf.client.default.defaultreader=Reader2\n");
        }
        OCFUtils.load(propertyFile.getPath());
    }

    public static File cardFile(String reader) {
        return new File(dir, reader + ".card");
    }
}
