/*
 * Tests Modbus polling by GenericModbusSource and the PLC source against a jamod slave on the
 * loopback address. One process image with input and holding registers is set up for all tests,
 * and the slave listens on a port that was found free. Each source gets its own TCP master
 * connection, and its transactions run over that connection. Every source is recorded and closed
 * after each test, which frees the slave's handler threads, and the tests cover reading several
 * targets, 32-bit word orders, shutdown on an unexpected error, PLC writes and the unit-id scan.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.net.TCPMasterConnection;
import net.wimpi.modbus.procimg.SimpleInputRegister;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.RefreshableSourceParameter;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusSource.ModbusConfig;
import org.pelviria.roastingintelligence.util.Storage;

/**
 * Modbus polling against jamod's slave on 127.0.0.1, through a TCP transaction as the PLC source
 * makes it. The slave serves each connection on one thread of its small pool until the connection
 * is closed, so every test closes what it opens.
 */
class GenericModbusSourceTest {
    /**
     * Shared by all tests; it is started in startSlave and stopped in stopSlave.
     */
    private static ModbusTCPListener _listener;
    /**
     * Found by binding a server socket to port 0 and closing it again before the listener uses the
     * port.
     */
    private static int _port;
    /**
     * Every source a test creates, closed in closeSources so that no connection keeps a slave
     * thread busy.
     */
    private final List<GenericModbusSource> _sources = new ArrayList<>();

    @BeforeAll
    static void startSlave() throws Exception {
        // The input registers hold 215 at 0 and 0 at 1, then 100000 as 0x0001, 0x86a0 at 2-3 and
        // in reverse order at 4-5 (1 * 65536 + 34464 = 100000).
        SimpleProcessImage image = new SimpleProcessImage();
        // 215; 100000 as 32-bit, high word first, then low word first
        for (int value : new int[] { 215, 0, 0x0001, 0x86a0, 0x86a0, 0x0001 }) {
            image.addInputRegister(new SimpleInputRegister(value));
        }
        // The loop is inclusive so the version register itself exists; every holding register is 0
        // except 1234 at register 5, which reads as 123.4 with DECIMAL_1, and 312 at the version
        // register.
        for (int i = 0; i <= GiesenPlcSource.VERSION_REGISTER; i++) {
            image.addRegister(new SimpleRegister(i == 5 ? 1234 : i == GiesenPlcSource.VERSION_REGISTER ? 312 : 0));
        }
        // The coupler's process image is set before the listener starts, so the slave serves these
        // registers from its first request.
        ModbusCoupler.getReference().setProcessImage(image);
        try (ServerSocket socket = new ServerSocket(0)) {
            _port = socket.getLocalPort();
        }
        // Three handler threads, and each connection holds one until it is closed, so at most
        // three connections are served at a time.
        _listener = new ModbusTCPListener(3, InetAddress.getLoopbackAddress());
        _listener.setPort(_port);
        _listener.start();
        // Tries to connect up to 50 times, 50 ms apart (about 2.5 s), because the listener may not
        // accept yet when start returns; if no attempt succeeds the method returns without an
        // error.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), _port)) {
                return;
            } catch (IOException ex) {
                Thread.sleep(50);
            }
        }
    }

    @AfterAll
    static void stopSlave() {
        _listener.stop();
    }

    @AfterEach
    void closeSources() {
        _sources.forEach(IOUtils::closeQuietly);
    }

    /**
     * Function 4 reads input registers and function 3 reads holding registers (Modbus function
     * codes); the storage sets how the raw words are decoded.
     */
    private static ModbusConfig target(final String name, final int function, final int register, final Storage storage) {
        ModbusConfig target = new ModbusConfig(name, register);
        target.setFunction(function);
        target.setStorage(storage);
        return target;
    }

    /**
     * The override sends each transaction over this test's own connection; close shuts that
     * connection before the source's own close.
     */
    private GenericModbusSource source(final boolean bigEndian, final ModbusConfig... targets) throws Exception {
        TCPMasterConnection connection = new TCPMasterConnection(InetAddress.getLoopbackAddress());
        connection.setPort(_port);
        connection.connect();
        GenericModbusSource source = new GenericModbusSource(new GiesenPlcSourceFactory(), Arrays.asList(targets), bigEndian) {
            @Override
            protected ModbusTransaction createModbusTransaction() {
                return new ModbusTCPTransaction(connection);
            }

            @Override
            public void close() throws IOException {
                connection.close();
                super.close();
            }
        };
        _sources.add(source);
        return source;
    }

    @Test
    void readsInputAndHoldingRegistersLeavingOutAFailedTarget() throws Exception {
        // Register 50 lies past the holding registers, so its read fails; the expected map shows
        // that a failed target is left out while the others are still read.
        GenericModbusSource source = source(true, target("input", 4, 0, Storage.INTEGER),
                target("missing", 3, 50, Storage.INTEGER), target("holding", 3, 5, Storage.DECIMAL_1));
        assertEquals(Map.of("input", 215.0, "holding", 123.4), source.getValues());
        assertEquals(123.4, source.getValue("holding"));
    }

    @Test
    void decodes32BitValuesInBothWordOrders() throws Exception {
        // With bigEndian true, registers 2-3 are read high word first; with false, registers 4-5
        // are read low word first. Both give 100000.
        assertEquals(100000.0, source(true, target("v", 4, 2, Storage.INTEGER_32)).getValue("v"));
        assertEquals(100000.0, source(false, target("v", 4, 4, Storage.INTEGER_32)).getValue("v"));
    }

    @Test
    void otherErrorClosesTheSourceWhichThenGivesNoValues() throws Exception {
        // A target with null storage fails in a way other than a read error: getValues then
        // returns empty, the source reports not ready, and a second call is still empty.
        GenericModbusSource source = source(true, target("input", 4, 0, Storage.INTEGER), target("broken", 4, 0, null));
        assertTrue(source.getValues().isEmpty());
        assertFalse(source.isReady());
        assertTrue(source.getValues().isEmpty());
    }

    @Test
    void plcSourceWritesControlsAndReadsVersion() throws Exception {
        GiesenPlcSourceFactory factory = new GiesenPlcSourceFactory();
        Set<SourceParameter> parameters = factory.getParameters();
        // Setup with the default parameters throws UnknownHostException; the loop then points HOST
        // and PORT at the local slave.
        assertThrows(UnknownHostException.class, () -> factory.setup(parameters));
        for (SourceParameter parameter : parameters) {
            if (GiesenPlcSourceFactory.HOST.equals(parameter.getName())) {
                parameter.setValue("127.0.0.1");
            } else if (GiesenPlcSourceFactory.PORT.equals(parameter.getName())) {
                parameter.setValue(String.valueOf(_port));
            }
        }
        factory.setup(parameters);
        GiesenPlcSource source = (GiesenPlcSource) factory.createSource();
        _sources.add(source);
        // The values are written to the slave and read back: 72.4 returns as 72.0, so gas is kept
        // as a whole number, while -1 for airflow comes back unchanged.
        source.setValue("gasControl", 72.4);
        source.setValue("airflowControl", -1);
        assertEquals(72.0, source.getValue("gasControl"));
        assertEquals(-1.0, source.getValue("airflowControl"));
        assertEquals(312, source.getVersion());
    }

    /**
     * Sets every parameter with the given name to the value as a string.
     */
    private static void set(final Set<SourceParameter> parameters, final String name, final Object value) {
        parameters.stream().filter(p -> name.equals(p.getName())).forEach(p -> p.setValue(String.valueOf(value)));
    }

    @Test
    void unitIdUpdateListsAnsweringUnitsAndKeepsTheValue() throws Exception {
        Set<SourceParameter> parameters = new GiesenPlcSourceFactory().getParameters();
        RefreshableSourceParameter unitId = (RefreshableSourceParameter) parameters.stream()
                .filter(p -> GiesenPlcSourceFactory.UNIT_ID.equals(p.getName())).findFirst().get();
        // The port was free a moment ago and has no listener now, so a connection to it fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        set(parameters, GiesenPlcSourceFactory.HOST, "127.0.0.1");
        set(parameters, GiesenPlcSourceFactory.UNIT_ID, 20);
        set(parameters, GiesenPlcSourceFactory.PORT, closedPort);
        // With no slave to answer, the refresh lists only the configured unit id 20.
        assertArrayEquals(new String[] { "20" }, unitId.refresh(parameters));
        set(parameters, GiesenPlcSourceFactory.PORT, _port);
        // Against the slave the scan lists units 1 to 16 and still keeps the configured 20 at the
        // end.
        assertArrayEquals(new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15",
            "16", "20" }, unitId.refresh(parameters));
    }
}
