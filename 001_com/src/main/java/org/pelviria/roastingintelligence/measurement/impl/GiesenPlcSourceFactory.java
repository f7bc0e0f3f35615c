package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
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
        parameters.add(new SourceParameter(UNIT_ID, Integer.class, String.valueOf(_unitId), Messages.m_("Slave Id"), null));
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
}
