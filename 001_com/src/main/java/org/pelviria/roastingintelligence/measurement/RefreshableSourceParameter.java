package org.pelviria.roastingintelligence.measurement;

import java.util.Collection;

/**
 * A parameter whose options can be queried again, e.g. by scanning serial ports or the network.
 */
public abstract class RefreshableSourceParameter extends SourceParameter {

    protected RefreshableSourceParameter(final String name, final String value, final String displayName,
            final String[] options) {
        super(name, String.class, value, displayName, options);
    }

    /**
     * Queries the options anew; the other parameters of the factory (with their current values)
     * may narrow the query.
     *
     * @return the options found
     */
    public abstract String[] refresh(Collection<SourceParameter> parameters);
}
