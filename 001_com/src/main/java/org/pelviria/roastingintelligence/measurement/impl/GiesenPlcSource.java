package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.net.TCPMasterConnection;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Storage;

import com.pelviria.util.model.Unit;

/**
 * The roaster PLC over Modbus TCP. Input registers (function 4) hold the temperatures as 32-bit
 * floats from register 0 (bean, environment, exhaust, ambient) and the actual gas, airflow and
 * drum speed in percent with one decimal from register 8. Holding registers (function 3) 0 to 2
 * are the gas, airflow and drum speed controls in whole percent (-1 = the PLC's auto mode);
 * they are read back and written. Holding register 10 holds the software version (312 = 3.12).
 * Versions before {@link #NON_LEGACY_VERSION} have no floating-point support.
 */
public class GiesenPlcSource extends GenericModbusSource implements MeasurementReaderWriter {
    private static final Log _log = LogFactory.getLog(GiesenPlcSource.class);

    public static final Version NON_LEGACY_VERSION = new Version("3.0");

    static final String CONTROL = "Control";
    static final int VERSION_REGISTER = 10;
    static final Map<String, Unit> UNITS = new LinkedHashMap<>();
    static final Map<String, Integer> CONTROL_REGISTERS = new LinkedHashMap<>();

    private static final String[] TEMPERATURES = { "beanTemperature", "environmentTemperature", "exhaustTemperature",
            "ambientTemperature" };
    private static final String[] ACTUATORS = { "gas", "airflow", "drumSpeed" };
    private static final int ACTUATOR_REGISTER = 8;
    private static final int MIN_CONTROL = 0;
    private static final int MAX_CONTROL = 100;

    static {
        for (String name : TEMPERATURES) {
            UNITS.put(name, Unit.CELSIUS);
        }
        for (int i = 0; i < ACTUATORS.length; i++) {
            UNITS.put(ACTUATORS[i], Unit.PERCENT);
            UNITS.put(ACTUATORS[i] + CONTROL, Unit.PERCENT);
            CONTROL_REGISTERS.put(ACTUATORS[i] + CONTROL, i);
        }
    }

    private final TCPMasterConnection _connection;
    private final int _unitId;

    /**
     * Connects to the PLC; a PLC that cannot be reached leaves the source not ready.
     */
    public GiesenPlcSource(final GiesenPlcSourceFactory factory, final InetAddress address, final int port,
            final int unitId, final boolean bigEndian) {
        super(factory, createTargets(unitId), bigEndian);
        _unitId = unitId;
        _connection = new TCPMasterConnection(address);
        _connection.setPort(port);
        try {
            _connection.connect();
        } catch (Exception ex) {
            _log.warn("Cannot connect to PLC at " + address + ":" + port + ": " + ex);
            IOUtils.closeQuietly(this);
        }
    }

    private static Collection<ModbusConfig> createTargets(final int unitId) {
        List<ModbusConfig> targets = new ArrayList<>();
        for (int i = 0; i < TEMPERATURES.length; i++) {
            ModbusConfig target = new ModbusConfig(TEMPERATURES[i], 2 * i);
            target.setFunction(4);
            target.setStorage(Storage.FLOAT_32);
            targets.add(target);
        }
        for (int i = 0; i < ACTUATORS.length; i++) {
            ModbusConfig target = new ModbusConfig(ACTUATORS[i], ACTUATOR_REGISTER + i);
            target.setFunction(4);
            target.setStorage(Storage.DECIMAL_1);
            targets.add(target);
        }
        for (Map.Entry<String, Integer> control : CONTROL_REGISTERS.entrySet()) {
            targets.add(new ModbusConfig(control.getKey(), control.getValue()));
        }
        for (ModbusConfig target : targets) {
            target.setUnitId(unitId);
        }
        return targets;
    }

    @Override
    protected ModbusTransaction createModbusTransaction() {
        return new ModbusTCPTransaction(_connection);
    }

    /**
     * Polls the PLC; polls, writes and version reads share the connection one at a time. When no
     * register at all could be read the PLC is taken as lost and the source is closed.
     */
    @Override
    public synchronized Map<String, Double> getValues() {
        Map<String, Double> values = super.getValues();
        if (values.isEmpty() && isReady()) {
            _log.warn("No answer from PLC at " + _connection.getAddress() + ":" + _connection.getPort());
            IOUtils.closeQuietly(this);
        }
        return values;
    }

    /**
     * The PLC's software version as one number with two minor digits (312 = 3.12).
     */
    public synchronized int getVersion() throws ModbusException {
        ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(VERSION_REGISTER, 1);
        request.setUnitID(_unitId);
        ModbusTransaction transaction = createModbusTransaction();
        transaction.setRequest(request);
        transaction.execute();
        return ((ReadMultipleRegistersResponse) transaction.getResponse()).getRegisterValue(0);
    }

    @Override
    public Number getMinValue(final String measurement) {
        return MIN_CONTROL;
    }

    @Override
    public Number getMaxValue(final String measurement) {
        return MAX_CONTROL;
    }

    /**
     * Writes a control's holding register, rounded to whole percent; -1 hands the control to the
     * PLC's auto mode. A failed write is logged.
     */
    @Override
    public synchronized void setValue(final String measurement, final double value) {
        WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(CONTROL_REGISTERS.get(measurement),
                new SimpleRegister((int) Math.round(value)));
        request.setUnitID(_unitId);
        ModbusTransaction transaction = createModbusTransaction();
        transaction.setRequest(request);
        try {
            transaction.execute();
        } catch (ModbusException ex) {
            _log.error("Error writing " + measurement + " = " + value + " to PLC: " + ex);
        }
    }

    @Override
    public Collection<String> getConfiguredChannels() {
        return Collections.unmodifiableSet(CONTROL_REGISTERS.keySet());
    }

    @Override
    public boolean supportsAutoMode(final String measurement) {
        return CONTROL_REGISTERS.containsKey(measurement);
    }

    @Override
    public void close() throws IOException {
        _connection.close();
        super.close();
    }
}
