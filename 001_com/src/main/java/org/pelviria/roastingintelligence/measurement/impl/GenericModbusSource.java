/*
 * Polls a set of Modbus register targets over a transaction supplied by a subclass and turns each
 * reading into a double keyed by the target's name. getValues builds one transaction per call. For
 * each configured target it issues either an input-register or a holding-register read, sized by
 * the target's Storage. It then decodes the returned words through that Storage using the
 * source-wide byte order. A failed Modbus read for one target is logged and skipped, while any
 * other exception closes this source and yields an empty map.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.procimg.InputRegister;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Storage;

public abstract class GenericModbusSource extends AbstractMeasurementSource {
    private static final Log _log = LogFactory.getLog(GenericModbusSource.class);

    /**
     * Targets are read in this collection's iteration order, which the LinkedHashMap built in
     * getValues keeps in its result.
     */
    private final Collection<ModbusConfig> _targets;
    /**
     * Handed to Storage.extract for every target, so all multi-register values from this source
     * are assembled with the same order.
     */
    private final boolean _bigEndian;

    public GenericModbusSource(MeasurementSourceFactory factory, Collection<ModbusConfig> targets, boolean bigEndian) {
        super(factory);
        _targets = targets;
        _bigEndian = bigEndian;
    }

    /**
     * Channels are ignored here; what gets read comes only from the targets given to the
     * constructor.
     */
    @Override
    public void configure(final Collection<Channel> channels) {
        // N/A
    }

    /**
     * Copies each register's raw value into an int array, lets the target's Storage combine those
     * words into one int, then has the same Storage decode that int into the double.
     */
    private double getDoubleValue(final InputRegister[] registers, final ModbusConfig target) {
        int[] registerValues = new int[registers.length];
        for(int i = 0; i < registerValues.length; i++) {
            registerValues[i] = registers[i].getValue();
        }

        int value = target.getStorage().extract(registerValues, _bigEndian);
        return target.getStorage().decode(value);
    }

    private double getDoubleValue(final ReadInputRegistersResponse response, final ModbusConfig target) {
        return getDoubleValue(response.getRegisters(), target);
    }

    private double getDoubleValue(final ReadMultipleRegistersResponse response, final ModbusConfig target) {
        return getDoubleValue(response.getRegisters(), target);
    }

    /**
     * Runs a full poll of every target to answer for one channel, so each call costs one round of
     * Modbus requests. It returns null when the source is not ready, the name is unknown, or that
     * target's read failed.
     */
    @Override
    public Double getValue(final String channelName) {
        return getValues().get(channelName);
    }

    /**
     * Called once per getValues poll, and the one transaction it returns is reused for every
     * target's request in turn.
     */
    protected abstract ModbusTransaction createModbusTransaction();

    @Override
    public Map<String, Double> getValues() {
        // A source that is not ready answers with an empty map and sends nothing on the bus.
        if(!isReady()) {
            return Collections.emptyMap();
        } else {
            try {
                ModbusTransaction transaction = createModbusTransaction();

                Map<String, Double> temperatureValues = new LinkedHashMap<>();

                for(ModbusConfig target : _targets) {
                    // Set up request (function code 4 reads input registers, anything else holding registers)
                    ModbusRequest request;
                    if(target.getFunction() == 4) {
                        request = new ReadInputRegistersRequest(target.getRegister(), target.getStorage().getRegisterCount());
                    } else {
                        request = new ReadMultipleRegistersRequest(target.getRegister(), target.getStorage().getRegisterCount());
                    }
                    // Each target carries its own unit ID, so one transaction can address several
                    // devices in a single poll.
                    request.setUnitID(target.getUnitId());
                    transaction.setRequest(request);

                    // Execute and process modbus request
                    try {
                        transaction.execute();
                        // The response cast must match the request type chosen above, so the same
                        // function-code test is repeated here.
                        if(target.getFunction() == 4) {
                            final ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
                            temperatureValues.put(target.getName(), getDoubleValue(response, target));
                        } else {
                            final ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
                            temperatureValues.put(target.getName(), getDoubleValue(response, target));
                        }
                    } catch (ModbusException ex) {
                        // Only this target is skipped; if it times out, it is simply absent from
                        // the map, and later targets are still read.
                        _log.error("Error executing Modbus transaction for " + target.getName() + ": " + ex);
                    }
                }

                return temperatureValues;
            } catch (Exception ex) {
                // Any other failure, such as the transaction not being created, closes this source
                // quietly and discards any values already collected.
                _log.error("Error processing Modbus request", ex);
                IOUtils.closeQuietly(this);
                return Collections.emptyMap();
            }
        }
    }

    /**
     * Holds per-target settings: the result key, the starting register, and defaults of unit 1,
     * function 3 and INTEGER storage until the setters change them.
     */
    public static class ModbusConfig {
        private final String _name;
        private int _unitId = 1;
        private int _function = 3;
        private final int _register;
        /**
         * Its register count sets how many registers each request reads.
         */
        private Storage _storage = Storage.INTEGER;

        public ModbusConfig(final String name, final int register) {
            _name = name;
            _register = register;
        }

        public String getName() {
            return _name;
        }

        public int getUnitId() {
            return _unitId;
        }

        public void setUnitId(final int unitId) {
            _unitId = unitId;
        }

        public int getFunction() {
            return _function;
        }

        public void setFunction(final int function) {
            _function = function;
        }

        public int getRegister() {
            return _register;
        }

        public Storage getStorage() {
            return _storage;
        }

        public void setStorage(final Storage storage) {
            _storage = storage;
        }
    }
}
