package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.net.TCPMasterConnection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.RefreshableSourceParameter;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.Messages;

import com.pelviria.util.model.Unit;

/**
 * The driver of the roaster PLC reached by Modbus TCP. Its parameters are the PLC's host name or
 * address, the port, the Modbus unit (slave) id and the word order of its 32-bit values.
 */
public class GiesenPlcSourceFactory implements MeasurementSourceFactory {
    private static final Log _log = LogFactory.getLog(GiesenPlcSourceFactory.class);

    static final String HOST = "host";
    static final String PORT = "port";
    static final String UNIT_ID = "unitId";
    static final String BIG_ENDIAN = "bigEndian";

    private static final int DEFAULT_PORT = 502;
    private static final int SCAN_TIMEOUT = 500;
    private static final int MAX_UNIT_ID = 16;
    private static final String[] TYPES = { "PLC" };

    private String _host;
    private int _port = DEFAULT_PORT;
    private int _unitId = 1;
    private boolean _bigEndian = true;
    private InetAddress _address;

    /**
     * Takes host, port, unit id and word order; the host must resolve.
     *
     * @throws UnknownHostException if the host is missing or unknown
     */
    @Override
    public void setup(final Set<SourceParameter> parameters) throws UnknownHostException {
        for (SourceParameter parameter : parameters) {
            String value = parameter.getValue();
            if (HOST.equals(parameter.getName())) {
                _host = StringUtils.trimToNull(value);
            } else if (PORT.equals(parameter.getName()) && value != null) {
                _port = Integer.parseInt(value);
            } else if (UNIT_ID.equals(parameter.getName()) && value != null) {
                _unitId = Integer.parseInt(value);
            } else if (BIG_ENDIAN.equals(parameter.getName()) && value != null) {
                _bigEndian = Boolean.parseBoolean(value);
            }
        }
        if (_host == null) {
            throw new UnknownHostException(Messages.m_("Unknown host!"));
        }
        try {
            _address = InetAddress.getByName(_host);
        } catch (UnknownHostException ex) {
            throw new UnknownHostException(Messages.m_("Unknown host: {0}", _host));
        }
        _log.info(String.format("PLC at %s:%d, unit %d", _address.getHostAddress(), _port, _unitId));
    }

    /**
     * Problems of the setup are thrown, never warned about.
     */
    @Override
    public Collection<String> getSetupWarnings() {
        return Collections.emptyList();
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>();
        parameters.add(new SourceParameter(HOST, String.class, _host, Messages.m_("Hostname/IP address"), null));
        parameters.add(new SourceParameter(PORT, Integer.class, String.valueOf(_port), Messages.m_("Port"), null));
        parameters.add(new UnitIdParameter(String.valueOf(_unitId)));
        parameters.add(new SourceParameter(BIG_ENDIAN, Boolean.class, String.valueOf(_bigEndian),
                Messages.m_("Big-Endian word order (32-bit)"), null));
        return parameters;
    }

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public String[] getTypes() {
        return TYPES.clone();
    }

    @Override
    public Unit getUnit(final String measurement) {
        return GiesenPlcSource.UNITS.get(measurement);
    }

    /**
     * A control replays the curve of the value it sets, e.g. gasControl the gas curve.
     */
    @Override
    public String getAlias(final String measurement) {
        if (GiesenPlcSource.CONTROL_REGISTERS.containsKey(measurement)) {
            return measurement.substring(0, measurement.length() - GiesenPlcSource.CONTROL.length());
        }
        return measurement;
    }

    /**
     * Connects to the PLC; while it cannot be reached the source is not ready, and the hub
     * replaces it by a new one once the PLC answers.
     */
    @Override
    public MeasurementSource createSource() {
        return new GiesenPlcSource(this, _address, _port, _unitId, _bigEndian);
    }

    /**
     * The unit id, chosen among the units that answer at the host and port of the other parameters.
     */
    private static final class UnitIdParameter extends RefreshableSourceParameter {

        UnitIdParameter(final String value) {
            super(UNIT_ID, value, Messages.m_("Slave Id"), new String[] { value });
        }

        /**
         * Asks units 1 to 16 for the version register over one connection; the options are the
         * units that answer and the current value, which stays selectable while the PLC is away.
         */
        @Override
        public String[] refresh(final Collection<SourceParameter> parameters) {
            Set<Integer> unitIds = new TreeSet<>();
            if (getValue() != null) {
                unitIds.add(Integer.valueOf(getValue()));
            }
            GiesenPlcSourceFactory plc = new GiesenPlcSourceFactory();
            TCPMasterConnection connection = null;
            try {
                plc.setup(new HashSet<>(parameters));
                connection = new TCPMasterConnection(plc._address);
                connection.setPort(plc._port);
                connection.setTimeout(SCAN_TIMEOUT);
                connection.connect();
                for (int unitId = 1; unitId <= MAX_UNIT_ID; unitId++) {
                    ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(GiesenPlcSource.VERSION_REGISTER, 1);
                    request.setUnitID(unitId);
                    ModbusTCPTransaction transaction = new ModbusTCPTransaction(connection);
                    transaction.setRetries(1);
                    transaction.setRequest(request);
                    try {
                        transaction.execute();
                        unitIds.add(unitId);
                    } catch (ModbusException ex) {
                        _log.debug("No answer from unit " + unitId + ": " + ex);
                    }
                }
            } catch (Exception ex) {
                _log.warn("Cannot ask the PLC for its unit ids: " + ex);
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
            return unitIds.stream().map(String::valueOf).toArray(String[]::new);
        }
    }
}
